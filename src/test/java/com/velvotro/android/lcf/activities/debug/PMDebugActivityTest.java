/*
 * Starts the publisher server and a service that records mails, launches the app to its dashboard,
 * and reaches the support tools by sending key codes straight to the dashboard. Typing polarx
 * opens the debug screen, whose buttons show state info, open the video player, mail the logs or
 * set a new short name. Typing loglog123 mails the logs without opening a screen. The crash report
 * file is deleted before and after each test, so each test sees only the crash it causes itself.
 */
package com.velvotro.android.lcf.activities.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.velvotro.android.AppTestSupport;
import com.velvotro.android.lcf.AppStart;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.PMLauncherActivity;
import com.velvotro.android.lcf.activities.core.PMDashBoardActivity;
import com.velvotro.android.network.PMMobileReqRes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.publisher.PublisherServer;
import stubs.services.MailLogStandIn;

/**
 * The app's support tools: the hidden debug screen, the mailed logs and the crash report.
 */
@RunWith(RobolectricTestRunner.class)
public class PMDebugActivityTest {

	/**
	 * The crash report is expected at this fixed path. The uncaught exception test reads it, and
	 * the mail test writes an earlier crash into it.
	 */
	private static final File CRASH_REPORT = new File("/sdcard/filename.polar");

	private PublisherServer server;
	private MailLogStandIn mailLog;
	private PMDashBoardActivity dashboard;

	@Before
	public void startApp() throws Exception {
		// The directory is created first so that the report file can be written into it.
		new File("/sdcard").mkdirs();
		CRASH_REPORT.delete();
		server = AppTestSupport.startServer(RuntimeEnvironment.getApplication());
		mailLog = MailLogStandIn.start();
		// Every test types into, or opens screens from, this dashboard.
		dashboard = (PMDashBoardActivity) AppStart.launch(30);
	}

	@After
	public void stopServers() {
		mailLog.stop();
		server.stop();
		CRASH_REPORT.delete();
	}

	private void type(String keys) {
		for (char c : keys.toCharArray()) {
			// Letters are taken as lower case and mapped by their offset from KEYCODE_A, digits by
			// their offset from KEYCODE_0: 'p' gives KEYCODE_A + 15, and '3' gives KEYCODE_0 + 3.
			int code = Character.isDigit(c) ? KeyEvent.KEYCODE_0 + (c - '0') : KeyEvent.KEYCODE_A + (c - 'a');
			// Only key-down events are sent, straight to onKeyDown, so the dashboard sees the
			// typed sequence one key at a time.
			dashboard.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		}
	}

	private PMDebugActivity openDebugScreen() throws Exception {
		type("polarx");
		return (PMDebugActivity) AppStart.startNext();
	}

	private static void answer(String text) throws Exception {
		// The latest dialog is the one asking for an address or a name; its email field takes the
		// answer, and the done button submits it.
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.email)).setText(text);
		ask.findViewById(R.id.btn_emailDone).performClick();
		// Settling lets the work started by the done button run before the caller waits or
		// asserts.
		AppStart.settle();
	}

	@Test
	public void typingPolarxOpensTheDebugScreenWhoseStateInfoShowsTheServerAndShortName() throws Exception {
		PMDebugActivity debug = openDebugScreen();

		debug.findViewById(R.id.StateInfo).performClick();

		String info = ((TextView) debug.findViewById(R.id.infoContainer)).getText().toString();
		assertTrue(info.contains("Current server : " + server.baseUrl()));
		assertTrue(info.contains("Current shortname : lcf"));
		// Only the label is checked for the space, since its value depends on the machine running
		// the test.
		assertTrue(info.contains("Available space : "));
	}

	@Test
	public void theVideoButtonOpensThePlayerWhichSaysThereIsNoVideo() throws Exception {
		PMDebugActivity debug = openDebugScreen();

		debug.findViewById(R.id.Video).performClick();
		Activity player = AppStart.startNext();

		// Started from the debug screen with no video, the player shows a Network error dialog.
		assertEquals("Network error", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(player instanceof com.velvotro.android.lcf.tools.PMVideoPlayer);
	}

	@Test
	public void emailLogMailsTheLogAndTheCrashReport() throws Exception {
		Files.write(CRASH_REPORT.toPath(), "java.lang.IllegalStateException: earlier crash".getBytes(StandardCharsets.UTF_8));
		PMDebugActivity debug = openDebugScreen();

		debug.findViewById(R.id.emailLog).performClick();
		answer("support@mail.example");
		// Two mails are expected, the log first and the crash report second; the wait ends once
		// both have been recorded.
		AppStart.waitFor(() -> mailLog.mails().size() == 2);

		assertEquals(2, mailLog.mails().size());
		Map<String, String> log = mailLog.mails().get(0);
		assertEquals("support@mail.example", log.get("address"));
		assertEquals("debugLog.html", log.get("attachment_file_name"));
		// The log is mailed as an HTML page.
		assertTrue(log.get("log").contains("<div class=\"wrapper\">"));
		assertTrue(mailLog.mails().get(1).get("log").contains("earlier crash"));
	}

	@Test
	public void loglog123MailsTheLogsToTheDebugAddress() throws Exception {
		type("loglog123");
		AppStart.waitFor(() -> "Debug email sent".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("Debug email sent", ShadowToast.getTextOfLatestToast());
		assertEquals("debug@samplehost.example", mailLog.mails().get(0).get("address"));
	}

	@Test
	public void aNewShortNameLeadsToAFreshActivationUnderIt() throws Exception {
		PMDebugActivity debug = openDebugScreen();

		debug.findViewById(R.id.ShortName).performClick();
		answer("newname");
		AppStart.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // its last step
		// Setting the name kills the process and schedules an alarm whose intent starts
		// PMLauncherActivity; the loop below searches all scheduled alarms for it.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		boolean restart = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) debug.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent start = shadowOf(alarm.operation).getSavedIntent();
			restart |= start.getComponent() != null && PMLauncherActivity.class.getName().equals(start.getComponent().getClassName());
		}
		assertTrue(restart);
		AppTestSupport.resetSingletons(); // the restart of the app's process

		AppStart.launch(30);
		assertEquals("PMLauncherActivity -> PMAppActivationActivity -> PMDashBoardActivity", AppStart.path());
		// The newest registration on the server and the device info must both start with the new
		// name.
		assertTrue(server.registrations().get(server.registrations().size() - 1).startsWith("newname|"));
		assertTrue(PMMobileReqRes.mDeviceInfo.startsWith("newname/"));
	}

	@Test
	public void theSavedLogKeepsEveryLine() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The log is saved once before the two lines and once after them, and the file must then
		// hold both lines.
		com.velvotro.android.config.PMLog.saveDebugLog(app, "debug_service_file");
		com.velvotro.android.config.PMLog.v("first line of the log");
		com.velvotro.android.config.PMLog.v("second line of the log");

		com.velvotro.android.config.PMLog.saveDebugLog(app, "debug_service_file");

		String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "debug_service_file").toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("first line of the log") && saved.contains("second line of the log"));
	}

	@Test
	public void anUncaughtExceptionLeavesItsStackTraceInTheCrashReport() throws Exception {
		// The exception is thrown on a worker thread and never caught. join waits for the thread
		// to end, and the report must then hold the message and a stack frame from this test
		// class.
		Thread crashing = new Thread() {
			public void run() {
				throw new IllegalStateException("boom from a worker");
			}
		};
		crashing.start();
		crashing.join();

		String report = new String(Files.readAllBytes(CRASH_REPORT.toPath()), StandardCharsets.UTF_8);
		assertTrue(report.contains("java.lang.IllegalStateException: boom from a worker"));
		assertTrue(report.contains("at com.velvotro.android.lcf.activities.debug.PMDebugActivityTest"));
	}
}
