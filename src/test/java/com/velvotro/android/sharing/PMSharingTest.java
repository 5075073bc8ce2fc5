/*
 * Exercises the Twitter and Delicious share buttons, the article discussion screen and
 * AuthorizationClient, each against a local service started in the test. TwitterStandIn runs
 * around every test, and a plain Activity hosts the share buttons and the authorization views.
 * share fills the popup a button opens and posts it, and each test then reads what the service
 * recorded. The authorization test switches the active network between mobile and WiFi to compare
 * the two outcomes.
 */
package com.velvotro.android.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prilano.digital.authorization.AuthorizationClient;
import com.velvotro.android.editorial.activities.PMArticleDiscussionActivity;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.AppStart;
import com.velvotro.android.lcf.R;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.services.CarrierAuthStandIn;
import stubs.services.DeliciousStandIn;
import stubs.services.TwitterStandIn;

/**
 * Sharing to Twitter and Delicious, the article discussion, and the carrier authorization, each
 * against the stand-in of its outside service.
 */
@RunWith(RobolectricTestRunner.class)
public class PMSharingTest {

	private static final String LINK = "http://apps.samplehost.example/news/101";

	private Activity activity;
	private TwitterStandIn twitter;

	@Before
	public void startTwitter() throws Exception {
		twitter = TwitterStandIn.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopTwitter() {
		twitter.stop();
	}

	/** Fills the share popup of a share button and posts it. */
	private static void share(View button, String user, String comment) {
		// The click is expected to open the popup, which is then taken as the latest dialog. The
		// password is always "secret".
		button.performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.etxtUserNameShare)).setText(user);
		((EditText) popup.findViewById(R.id.etxtPasswordShare)).setText("secret");
		((EditText) popup.findViewById(R.id.etxtComment)).setText(comment);
		popup.findViewById(R.id.btnPostShare).performClick();
	}

	@Test
	public void theTwitterButtonPostsTheCommentAndLinkAsTheUsersStatus() throws Exception {
		// getTwitter returns the button view that share clicks.
		share(new PMTwitter().getTwitter(activity, PMIDCollections.sqlCollection, LINK), "reader1", "Worth a read");

		assertEquals("reader1", twitter.statuses().get(0).user);
		assertEquals("Worth a read " + LINK, twitter.statuses().get(0).text);
	}

	@Test
	public void theDeliciousButtonBookmarksTheLink() throws Exception {
		DeliciousStandIn delicious = DeliciousStandIn.start();
		// The default SSL socket factory is static and shared by the whole JVM. It is saved here
		// and restored in finally, so later tests get it back even if sharing throws.
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(delicious.trustingContext().getSocketFactory());
		try {
			// a name and password of more than 45 bytes: their Base64 text is longer than one MIME line
			share(new PMDelicious().getDelicious(activity, PMIDCollections.sqlCollection, LINK), "reader2.of.the.harbour.daily@example.org", "Bridge story");
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(before);
			delicious.stop();
		}

		assertEquals(1, delicious.bookmarks().size());
		assertEquals(LINK, delicious.bookmarks().get(0).get("url"));
		assertEquals("Bridge story", delicious.bookmarks().get(0).get("description"));
		assertEquals("reader2.of.the.harbour.daily@example.org", delicious.bookmarks().get(0).get("user"));
	}

	@Test
	public void theDiscussionListsTheStatusesThatMentionTheLink() throws Exception {
		// Three statuses are posted directly, and only two of them mention LINK.
		new Twitter("reader1", "a").setStatus("Great bridge story " + LINK);
		new Twitter("reader3", "b").setStatus("Nothing to do with it");
		new Twitter("reader4", "c").setStatus("Agreed! " + LINK);

		Intent open = new Intent(activity, PMArticleDiscussionActivity.class);
		open.putExtra("desktopLink", LINK);
		open.putExtra("ids", PMIDCollections.sqlCollection);
		Activity discussion = AppStart.start(open);
		AppStart.settle();

		ListView list = (ListView) discussion.findViewById(R.id.ListViewDiscussion);
		// Only the two statuses with the link are listed, and the last one posted comes first.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("reader4", ((TextView) first.findViewById(R.id.userName)).getText().toString());
		assertEquals("Agreed! " + LINK, ((TextView) first.findViewById(R.id.userComment)).getText().toString());
	}

	@Test
	public void theCarrierAuthorizationRefusesOnTheCarrierNetworkAndAsksForItOnWifi() throws Exception {
		CarrierAuthStandIn carrier = CarrierAuthStandIn.start();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// The active network is set to mobile.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
			assertFalse(new AuthorizationClient(activity).isAuthorized());
			// The refusal is expected in a WebView placed as the first child of the activity's
			// content view.
			WebView refusal = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(CarrierAuthStandIn.REFUSAL_PAGE, shadowOf(refusal).getLastLoadedUrl());
		} finally {
			// The service is stopped before the WiFi half, which no longer expects the refusal
			// page.
			carrier.stop();
		}

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// On WiFi the client must still report unauthorized, now showing a dialog instead of the
		// refusal page.
		assertFalse(new AuthorizationClient(activity).isAuthorized());
		AlertDialog exclusive = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exclusive.isShowing());
		// The stored flag defaults to false when absent, so this passes whether it was never
		// written or written as false.
		assertFalse(activity.getSharedPreferences("CarrierPrefsFile", 0).getBoolean("isAuthorized", false));
	}
}
