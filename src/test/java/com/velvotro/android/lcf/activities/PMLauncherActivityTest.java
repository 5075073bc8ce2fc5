/*
 * Drives the app from its launcher against a publisher server that is started before each test and
 * stopped after it. The tests check which screens a first run and a later run pass through.
 * AppStart.launch returns the activity reached, and AppStart.path gives the chain of activities
 * taken. The "lcfPreferences" file shows what activation stored. A server that refuses activation
 * must leave the app on the activation screen, with its error dialog shown and the initialized
 * flag still unset.
 */
package com.velvotro.android.lcf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.velvotro.android.AppTestSupport;
import com.velvotro.android.lcf.AppStart;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.PMDashBoardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.publisher.PublisherServer;

/**
 * The app's start from its launcher: activation on the first run, the splash afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class PMLauncherActivityTest {

	private PublisherServer server;
	private SharedPreferences settings;

	@Before
	public void startServer() throws Exception {
		server = AppTestSupport.startServer(RuntimeEnvironment.getApplication());
		// Mode 0 is Context.MODE_PRIVATE; this is the app's own preferences file, so the tests can
		// read the flags that activation writes.
		settings = RuntimeEnvironment.getApplication().getSharedPreferences("lcfPreferences", 0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void theFirstRunActivatesAndShowsTheServersSections() throws Exception {
		Activity shown = AppStart.launch(30);

		// The path names every activity the start went through, so an extra or a skipped screen
		// changes the string.
		assertEquals("PMLauncherActivity -> PMAppActivationActivity -> PMDashBoardActivity", AppStart.path());
		assertTrue(settings.getBoolean("appInitialized", false));
		assertEquals("[News, Sports, Premium, Markets, Scores, Local]",
				AppStart.texts(shown.findViewById(R.id.tab_sections_layout), android.widget.Button.class).toString());
		assertTrue(AppStart.titles(shown.findViewById(R.id.content_layout)).contains("City council approves the new harbour bridge"));
	}

	@Test
	public void aLaterRunGoesFromTheSplashToTheDashboardWithoutActivation() throws Exception {
		AppStart.launch(30);
		// The hash stored by the first run is kept, so the second run can be shown to leave it
		// unchanged, as it would not if activation ran again.
		String hash = settings.getString("subHash", null);

		Activity shown = AppStart.launch(30);

		assertEquals("PMLauncherActivity -> PMDashBoardActivity", AppStart.path());
		assertTrue(shown instanceof PMDashBoardActivity);
		assertEquals(hash, settings.getString("subHash", null));
	}

	@Test
	public void activationAgainstARefusingServerShowsTheErrorAndLeavesTheAppUninitialized() throws Exception {
		// With 503 the activation request fails, so the start must stop on the activation screen
		// and wait for the user instead of moving on.
		server.refuseWith(503);

		Activity shown = AppStart.launch(30);

		assertTrue(shown instanceof PMAppActivationActivity);
		assertTrue(AppStart.waitsForUser());
		assertEquals("Activation Error", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(settings.getBoolean("appInitialized", false));
	}
}
