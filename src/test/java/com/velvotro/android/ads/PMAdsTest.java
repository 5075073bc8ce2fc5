/*
 * Checks the app's own ads end to end against the publisher server of the fixture. After launch,
 * the first visible ad image in the dashboard is located, and its banner is clicked to drive the
 * popup's buttons. The offline ads table is then read to see which ad ids the app kept. Each test
 * gets its own copy of the served content. It is edited before launch or before a broadcast, so
 * the server hands out a different set of ads. The "RefreshAdslcf" and "DeleteExpiredlcf"
 * broadcasts then run the sync and the expiry, and AppStart.settle lets their threads finish
 * before the table is read.
 */
package com.velvotro.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.velvotro.android.WithPublisherServer;
import com.velvotro.android.ads.entry.PMGetAds;
import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.AppStart;
import com.velvotro.android.lcf.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;


/**
 * The app's own ads: banners in the lists, their popup, the ads sync and expiry.
 */
@RunWith(RobolectricTestRunner.class)
public class PMAdsTest extends WithPublisherServer {

	/** The first banner shown in the dashboard's list. */
	private View banner() {
		// Takes the parent of the first visible ad image under content_layout. If no ad is
		// visible, find returns null and this throws a NullPointerException.
		return (View) find(dashboard.findViewById(R.id.content_layout)).getParent();
	}

	/**
	 * Searches depth first, parent before children. It returns the first view with id ad_image
	 * that is VISIBLE, so hidden ad slots with the same id are passed over. It returns null when
	 * nothing matches.
	 */
	private static ImageView find(View v) {
		if (v.getId() == R.id.ad_image && v.getVisibility() == View.VISIBLE) {
			return (ImageView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ImageView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Reads every row that the AllOfflineAdvertisements query returns and keeps each row's _id as
	 * text. Because the result is a set, the tests compare ids without regard to order or repeats.
	 */
	private Set<String> storedAds() {
		Set<String> ids = new HashSet<String>();
		for (Object row : new com.velvotro.android.data.PMAdsDBAdapter(app, app.getString(R.sqlquery.AllOfflineAdvertisements)).open().getAllOfflineAds()) {
			ids.add(String.valueOf(((java.util.Hashtable) row).get("_id")));
		}
		return ids;
	}

	/**
	 * Writes each line as it is given, "key=value", into ads/<id>.properties of the served
	 * content, and copies 401.png as the new ad's image. This works even after a test deletes
	 * 401.properties, since only the properties file is removed.
	 */
	private void writeAd(String id, String... lines) throws Exception {
		Files.write(new File(content, "ads/" + id + ".properties").toPath(), Arrays.asList(lines));
		Files.copy(new File(content, "ads/401.png").toPath(), new File(content, "ads/" + id + ".png").toPath());
	}

	@Test
	public void aListShowsTheServersAdAndRecordsItsImpression() throws Exception {
		launch();

		ImageView image = find(dashboard.findViewById(R.id.content_layout));
		assertNotNull(image);
		assertNotNull(image.getDrawable());
		// Saves the store's events to analytics_file in the app's files directory, which the next
		// line reads back as UTF-8 text.
		PMAnalyticsStore.instance().saveAnalytics(app);
		String events = new String(Files.readAllBytes(new File(app.getFilesDir(), "analytics_file").toPath()), StandardCharsets.UTF_8);
		assertTrue(events.contains("\"event\":\"adImpression\"") && events.contains("\"adID\":\"401\""));
	}

	@Test
	public void theBannerPopupMailsDetailsOpensTheSiteAndRefersAFriend() throws Exception {
		launch();
		banner().performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals("Fresh bread every morning on the harbour front.",
				((android.widget.TextView) popup.findViewById(R.id.textDescription)).getText().toString());
		// The sample ad 401 must show no call button in its popup.
		assertEquals(View.GONE, popup.findViewById(R.id.btn_call).getVisibility());

		popup.findViewById(R.id.btn_vistWeb).performClick();
		Intent site = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://harbourbakery.example/", site.getDataString());

		// The popup is reopened before each button, so every check works on a fresh dialog taken
		// from getLatestDialog.
		banner().performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_referFriend).performClick();
		// The referral is started as a wrapper intent, and the mail itself travels in its
		// EXTRA_INTENT extra.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("A bakery you will like", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Have a look at Harbour Bakery"));

		banner().performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_emailDetails).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.email)).setText("reader@mail.example");
		ask.findViewById(R.id.btn_emailDone).performClick();
		// The email request reaches the server off the main thread, so waitFor polls it for up to
		// ten seconds before the first request is read.
		AppStart.waitFor(() -> !server.emailRequests().isEmpty());
		assertEquals("401", server.emailRequests().get(0).get("ad_id"));
		assertEquals("reader@mail.example", server.emailRequests().get(0).get("email_address"));
	}

	@Test
	public void theAdsSyncReplacesTheAdsWithTheServersNewOnes() throws Exception {
		launch();
		assertEquals(new HashSet<String>(Arrays.asList("401")), storedAds());
		// The sync must be scheduled as an alarm whose intent has the action RefreshAdslcf. The
		// loop ORs over every scheduled alarm, so any one match is enough.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		boolean adsAlarm = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			adsAlarm |= "RefreshAdslcf".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
		}
		assertTrue(adsAlarm);

		// With 401 gone from the served content and 402 added, sending the alarm's own broadcast
		// runs the sync at once. The stored set must go from {401} to {402}: the old ads are
		// replaced, not merged.
		new File(content, "ads/401.properties").delete();
		writeAd("402", "company=Valley Books", "description=Used books.", "position=top", "online=no");
		app.sendBroadcast(new Intent("RefreshAdslcf"));
		AppStart.settle();

		assertEquals(new HashSet<String>(Arrays.asList("402")), storedAds());
	}

	@Test
	public void anExpiredAdLeavesThePoolAndALiveOneStays() throws Exception {
		writeAd("403", "company=Old Sale", "description=Ended.", "position=top,bottom", "online=no", "expires=1000");
		launch();
		// Ad 403 is stored at launch despite its expiry value, and it only leaves the table once
		// DeleteExpiredlcf runs.
		assertEquals(new HashSet<String>(Arrays.asList("401", "403")), storedAds());

		app.sendBroadcast(new Intent("DeleteExpiredlcf"));
		AppStart.settle();

		assertEquals(new HashSet<String>(Arrays.asList("401")), storedAds());
		// After the expiry, asking for an ad for section 1 must still return 401, the ad that
		// stays.
		assertEquals(401, new PMGetAds(app, PMIDCollections.sqlCollection).getAd(false, true, 1, false).get_id());
	}

	@Test
	public void anAdForOtherSectionsIsNotPickedHere() throws Exception {
		// Ad 404 is limited to sections 21 and 22, and 401 is removed, so 404 is the only ad
		// stored. Section 21 gets it, while section 1 gets null rather than an ad meant for
		// another section.
		writeAd("404", "company=Ski Shop", "description=Skis.", "position=top", "online=no", "inSectionIds=21,22");
		new File(content, "ads/401.properties").delete();
		launch();

		PMGetAds ads = new PMGetAds(app, PMIDCollections.sqlCollection);
		assertEquals(404, ads.getAd(false, true, 21, false).get_id());
		assertEquals(null, ads.getAd(false, true, 1, false));
	}
}
