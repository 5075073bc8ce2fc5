/*
 * Drives the app's background receivers the way the system would, by sending broadcasts to the
 * Robolectric application and then checking the results. After each broadcast the tests look at
 * the stored rows, the dashboard, the alarms queued in AlarmManager, the analytics posted to the
 * publisher server and the status-bar notice. Every test calls launch first, which starts the app
 * against the server inherited from WithPublisherServer. Some tests change the server's content
 * files or its responses before broadcasting. The private helpers read the state back: stubs and
 * section query the editorial and core databases, alarmIn reads the shadow alarm queue, and sent
 * searches the analytics posts.
 */
package com.velvotro.android.lcf.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.Button;

import com.velvotro.android.AppTestSupport;
import com.velvotro.android.WithPublisherServer;
import com.velvotro.android.lcf.AppStart;
import com.velvotro.android.lcf.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;


/**
 * The app's work without the user, driven as Android drives it: broadcasts and alarms reaching
 * the receivers that the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class PMBackgroundTest extends WithPublisherServer {

	/**
	 * Runs AppStart.settle after the inherited launch, just as broadcast does after each send, so
	 * no test inspects state before that call returns.
	 */
	@Override
	protected void launch() throws Exception {
		super.launch();
		AppStart.settle();
	}

	/**
	 * The intent carries only the action and no extras, so each receiver runs with its defaults.
	 */
	private void broadcast(String action) throws Exception {
		app.sendBroadcast(new Intent(action));
		AppStart.settle();
	}

	/**
	 * A set makes comparisons ignore row order and duplicate ids, as in the before/after check of
	 * the server-down test.
	 */
	private Set<String> stubs() {
		return new HashSet<String>(AppTestSupport.query(app, AppTestSupport.EDITORIAL_DB, "SELECT _id FROM 'editorial::articleStub'"));
	}

	/**
	 * The column name is pasted into the SQL, while the id is bound as a parameter. get(0) throws
	 * IndexOutOfBoundsException when no section has that id.
	 */
	private String section(String column, String id) {
		return AppTestSupport.query(app, AppTestSupport.CORE_DB, "SELECT " + column + " FROM 'core::section' WHERE id = ?", id).get(0);
	}

	/** How long from now until the alarm for the action fires, in ms, or -1. */
	private long alarmIn(String action) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Stays -1 when no queued PendingIntent has this action. When several do, the last one
		// listed wins. triggerAtTime is read against elapsedRealtime: an alarm at 1,000,000 with
		// the clock at 100,000 gives 900,000.
		long in = -1;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				in = alarm.triggerAtTime - SystemClock.elapsedRealtime();
			}
		}
		return in;
	}

	private void article(String id, String... lines) throws Exception {
		// The file name is the article id and each argument becomes one properties line. The next
		// editorial sync is expected to bring the article in.
		Files.write(new File(content, "articles/" + id + ".properties").toPath(), Arrays.asList(lines));
	}

	@Test
	public void theEditorialSyncStoresNewArticlesAndSetsTheNextSync() throws Exception {
		launch();
		article("111", "title=Late edition", "publishTime=1765480000", "sectionIDs=1");

		broadcast("RefreshEditoriallcf");

		assertTrue(stubs().contains("111"));
		assertTrue(AppStart.titles(dashboard.findViewById(com.velvotro.android.lcf.R.id.content_layout)).contains("Late edition"));
		// The next refresh must be more than 890,000 ms (14 min 50 s) away, which leaves room for
		// the time the test itself took.
		assertTrue(alarmIn("RefreshEditoriallcf") > 890000);
	}

	@Test
	public void theEditorialSyncWithTheServerDownKeepsTheArticlesAndRetries() throws Exception {
		launch();
		Set<String> before = stubs();
		// From here on, the server answers with HTTP status 503.
		server.refuseWith(503);

		broadcast("RefreshEditoriallcf");

		// An identical id set shows the failed sync neither deleted nor added articles.
		assertEquals(before, stubs());
		// The failure must still leave a next refresh queued at the same distance as after a
		// success.
		assertTrue(alarmIn("RefreshEditoriallcf") > 890000);
	}

	@Test
	public void analyticsEventsReachTheServerAndOfflineOnesAreKept() throws Exception {
		launch();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the mobile network info is what makes the page view recorded next count as
		// offline, which the online "0" assertion below checks.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		sendAPageViewAndTheAnalytics();

		String sent = server.analyticsEvents().toString();
		assertTrue(sent.contains("\"event\":\"activation\""));
		assertTrue(sent.contains("\"event\":\"appOpen\""));
		assertTrue(sent.contains("\"event\":\"pageView\",\"type\":\"dynamic\"") && sent.contains("\"online\":\"0\""));
		// After a successful send, the local queue file must be gone.
		assertFalse(new File(app.getFilesDir(), "analytics_file").exists());
		// The next send must be more than 21,000,000 ms (5 h 50 min) away.
		assertTrue(alarmIn("SendAnalyticslcf") > 21000000);
	}

	/** Records a page view of a flex screen, then sends the analytics and waits for the next send to be set. */
	private void sendAPageViewAndTheAnalytics() throws Exception {
		Intent pageView = new Intent("AnalyticsEvalcf");
		// The event JSON goes in as a string extra.
		pageView.putExtra("analyticsJSON", new JSONObject().put("event", "pageView").put("type", "dynamic").toString());
		// timeSpent is a wall-clock time in ms five seconds in the past, not a duration.
		pageView.putExtra("timeSpent", System.currentTimeMillis() - 5000);
		app.sendBroadcast(pageView);
		AppStart.settle();

		broadcast("SendAnalyticslcf");
		// The rescheduled send alarm is taken as the sign that the send has finished, since its
		// work may outlast the plain settle above.
		AppStart.waitFor(() -> alarmIn("SendAnalyticslcf") > 21000000);
	}

	/** The last event that the server was sent with the given event and type. */
	private JSONObject sent(String event, String type) throws Exception {
		// Every post is parsed as a JSON array of events, and a later match overwrites an earlier
		// one, so the last match wins. A null type matches any type. The result is null when
		// nothing matches, and callers dereference it directly.
		JSONObject found = null;
		for (String post : server.analyticsEvents()) {
			JSONArray events = new JSONArray(post);
			for (int i = 0; i < events.length(); i++) {
				JSONObject e = events.getJSONObject(i);
				if (event.equals(e.optString("event")) && (type == null || type.equals(e.optString("type")))) {
					found = e;
				}
			}
		}
		return found;
	}

	@Test
	public void onWiFiAloneTabsChangeAndEventsCountAsOnlineWithWholeSecondTimes() throws Exception {
		// Whole-second readings taken before and after launch bracket the appOpen timestamp. With
		// before = 100 and after = 101, only 100 or 101 pass.
		long before = System.currentTimeMillis() / 1000;
		launch();
		long after = System.currentTimeMillis() / 1000;
		AppTestSupport.useWiFiAlone(app);
		// Opening the Sports tab is what produces the "root" pageView checked below.
		AppStart.find(dashboard.findViewById(R.id.tab_sections_layout), Button.class, "Sports").performClick();
		AppStart.settle();
		sendAPageViewAndTheAnalytics();

		assertEquals("1", sent("pageView", "root").getString("online"));
		assertEquals("1", sent("pageView", "dynamic").getString("online"));
		// the seconds of the app's start, not a float's nearest value (which is up to a minute away)
		long opened = Long.parseLong(sent("appOpen", null).getString("timestamp"));
		assertTrue(opened >= before && opened <= after);
	}

	@Test
	public void expiryKeepsEachSectionsNewestArticlesAndDropsTheRestWithTheirImages() throws Exception {
		// Cutting itemsOnCover and itemsOnMore of section 1 to 1 before launch lets expiry keep a
		// single article there: 102 stays, 101 goes.
		File news = new File(content, "sections/1.properties");
		Files.write(news.toPath(), new String(Files.readAllBytes(news.toPath())).replace("itemsOnCover=5", "itemsOnCover=1")
				.replace("itemsOnMore=20", "itemsOnMore=1").getBytes());
		launch();
		assertTrue(stubs().containsAll(Arrays.asList("101", "102")));

		broadcast("DeleteExpiredlcf");

		assertFalse(stubs().contains("101"));
		assertTrue(stubs().contains("102"));
		// The query gives a list of strings, so a single count row of zero prints as "[0]".
		assertEquals("[0]", AppTestSupport.query(app, AppTestSupport.EDITORIAL_DB,
				"SELECT count(*) FROM 'editorial::imageStub' WHERE modelID = 101").toString());
	}

	@Test
	public void flexExpiryRunsFirstInItsProcess() throws Exception {
		launch();
		// Clearing the singletons makes the receiver start without the state launch built, as it
		// would in a fresh process.
		AppTestSupport.resetSingletons();

		broadcast("DynamicExpirationlcf");

		assertTrue(com.velvotro.android.client.dataaccess.PMDataAccess.instance(app, null) != null);
	}

	@Test
	public void bootSetsTheAlarmsAgain() throws Exception {
		launch();
		// All seven background actions whose alarms boot is expected to restore.
		String[] actions = { "RefreshEditoriallcf", "SendAnalyticslcf", "DeleteExpiredlcf", "PaidContentValidatelcf",
				"RefreshAdslcf", "RefreshFinancelcf", "DynamicExpirationlcf" };
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (String action : actions) {
			// The PendingIntent is built from a bare intent with request code 0 and flags 0.
			// cancel removes the queued alarms whose PendingIntent matches it.
			alarms.cancel(android.app.PendingIntent.getBroadcast(app, 0, new Intent(action), 0));
			// The action is the assertion message, so a failure names the alarm.
			assertEquals(action, -1, alarmIn(action));
		}

		broadcast(Intent.ACTION_BOOT_COMPLETED);

		for (String action : actions) {
			assertTrue(action, alarmIn(action) > 0);
		}
	}

	@Test
	public void theValidationAlarmActivatesAPaidDevicesSectionButNotAnUnpaidOnes() throws Exception {
		launch();
		// Before the device is marked paid, validation must leave section 3 inactive and keep its
		// promo URL.
		broadcast("PaidContentValidatelcf");
		assertEquals("0", section("active", "3"));
		assertEquals("http://apps.samplehost.example/promo/premium.html", section("promo_url", "3"));

		// Marks this device id as paid on the server, so the second validation finds it.
		server.markPaid("358240051111110");
		broadcast("PaidContentValidatelcf");

		assertEquals("1", section("active", "3"));
		assertEquals("carrier", section("type", "3"));
	}

	@Test
	public void aServerNoticeInASyncShowsInTheStatusBar() throws Exception {
		launch();
		// mkdirs makes the notifications directory in case the content copy has none.
		new File(content, "notifications").mkdirs();
		Files.write(new File(content, "notifications/7.properties").toPath(), Arrays.asList(
				"message=Storm warning for the coast", "url=http://apps.samplehost.example/news/storm", "acceptText=Read more"));

		broadcast("RefreshEditoriallcf");

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// 10008 is the notification id the sync is expected to post. getNotification gives null
		// when nothing was posted, and the next line then throws.
		Notification notice = shadowOf(nm).getNotification(10008);
		assertEquals("Storm warning for the coast", notice.tickerText.toString());
	}
}
