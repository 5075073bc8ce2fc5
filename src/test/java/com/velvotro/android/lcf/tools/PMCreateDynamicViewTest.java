/*
 * Covers flex screens built from the publisher's flex JSON pages. Before each test, the Scores tab
 * is opened on the dashboard. Tests either inspect that content through flex, or write a page
 * under content/flex and open it in a PMDynamicActivity through openPage. texts, collect and
 * button walk view trees depth-first to find what is shown. Further tests cover live updates,
 * image downloads cut off midway, buttons that open screens, web pages and video, and the error
 * for a missing page.
 */
package com.velvotro.android.lcf.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.velvotro.android.WithPublisherServer;
import com.velvotro.android.lcf.AppStart;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.PMDynamicActivity;
import com.velvotro.android.lcf.activities.editorial.PMExternalWeb;
import com.velvotro.android.lcf.dynamic.PMDynamicUpdateThread;
import com.velvotro.android.resources.PMResourceHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;


/**
 * Flex screens built from the publisher's flex pages: the "Scores" section of the sample.
 */
@RunWith(RobolectricTestRunner.class)
public class PMCreateDynamicViewTest extends WithPublisherServer {

	@Before
	public void openScores() throws Exception {
		launch();
		AppStart.find(dashboard.findViewById(R.id.tab_sections_layout), Button.class, "Scores").performClick();
		AppStart.settle();
	}

	private View flex() {
		return dashboard.findViewById(R.id.content_layout);
	}

	/** Puts a flex page of that name, with this layout and no data, on the publisher's server. */
	private void writePage(String name, String layout) throws Exception {
		// The layout string is inserted raw, so it must already be valid JSON. The page gets
		// version "1" and an empty data object, and is saved as flex/<name>.json.
		Files.write(new File(content, "flex/" + name + ".json").toPath(),
				("{\"properties\": {\"version\": \"1\"}, \"layout\": " + layout + ", \"data\": {}}").getBytes(StandardCharsets.UTF_8));
	}

	/** Opens the flex page of that name in a screen of its own and gives the content it shows. */
	private View openPage(String name) throws Exception {
		// The dynamicJSON extra names the page to load, and sectionId is fixed at "5".
		Intent page = new Intent(dashboard, PMDynamicActivity.class);
		page.putExtra("dynamicJSON", name);
		page.putExtra("sectionId", "5");
		Activity screen = AppStart.start(page);
		AppStart.settle();
		return screen.findViewById(R.id.content_layout);
	}

	/** The texts shown under v by views with the given id, in order. */
	private static List<String> texts(View v, int id) {
		// The walk is pre-order, parent before children, so the list follows the tree's order.
		// Buttons are TextViews too, so they count when their id matches.
		List<String> out = new ArrayList<String>();
		if (v.getId() == id && v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i), id));
			}
		}
		return out;
	}

	/** The flex button whose layout node has the given name. */
	private Button button(String name) throws Exception {
		// Matches on the name field of the JSONObject tag, not on the button's text. The first
		// match in depth-first order is returned.
		List<Button> buttons = new ArrayList<Button>();
		collect(flex(), buttons);
		for (Button b : buttons) {
			if (b.getTag() instanceof JSONObject && name.equals(((JSONObject) b.getTag()).optString("name"))) {
				return b;
			}
		}
		throw new AssertionError("no button " + name);
	}

	private static void collect(View v, List<Button> out) {
		if (v instanceof Button) {
			out.add((Button) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	@Test
	public void aFlexSectionShowsItsTabsScoreboardsTileSpacerLabelAndTable() throws Exception {
		assertTrue(AppStart.find(flex(), Button.class, "Games") != null && AppStart.find(flex(), Button.class, "Table") != null);
		assertTrue(AppStart.find(flex(), TextView.class, "Tonight's games") != null);
		// The Scores page shows two scoreboards, so each score id appears twice.
		assertEquals("[21, 21]", texts(flex(), R.id.teamAScore).toString());
		assertEquals("[17, 17]", texts(flex(), R.id.teamBScore).toString());
		assertEquals("[Ridge 3]", texts(flex(), R.id.gtLine1Left).toString());
		assertEquals("[7 pm]", texts(flex(), R.id.gtLine2Right).toString());
		assertTrue(AppStart.find(flex(), TextView.class, "Scores update every 30 seconds") != null);
		TextView spacer = (TextView) AppStart.find(flex(), TextView.class, "Tonight's games");
		ViewGroup column = (ViewGroup) spacer.getParent();
		// The fifth child of the column that holds "Tonight's games" is taken as the spacer. Its
		// max width must be half the display width: 480 px gives 240.
		TextView pad = (TextView) column.getChildAt(4);
		int width = dashboard.getWindowManager().getDefaultDisplay().getWidth();
		assertEquals(width * 50 / 100, pad.getMaxWidth());

		// Switching to the Table tab must replace the games content, which the last assertion
		// checks.
		AppStart.find(flex(), Button.class, "Table").performClick();
		AppStart.settle();
		assertTrue(AppStart.find(flex(), TextView.class, "Standings") != null);
		assertTrue(AppStart.find(flex(), TextView.class, "Valley") != null);
		assertTrue(AppStart.find(flex(), TextView.class, "Tonight's games") == null);
	}

	@Test
	public void everyEntryOfATabIsShownWhetherTheTabIsFirstOrOpenedLater() throws Exception {
		String label = "{\"type\": \"label\", \"alignment\": \"LEFT\", \"text\": \"%s\"}";
		// Each tab's sublayout holds two labels, so the checks show whether every entry is built
		// and not just the first.
		String tab = "{\"name\": \"%s\", \"shortname\": \"%s\", \"sublayout\": [" + label + ", " + label + "]}";
		writePage("twotabs", "{\"type\": \"tabs\", \"default\": 0, \"tabs\": [" + String.format(tab, "First", "first", "Kick-off", "Half time")
				+ ", " + String.format(tab, "Second", "second", "Full time", "Extra time") + "]}");

		View shown = openPage("twotabs");
		assertTrue(AppStart.find(shown, TextView.class, "Kick-off") != null && AppStart.find(shown, TextView.class, "Half time") != null);

		AppStart.find(shown, Button.class, "Second").performClick();
		AppStart.settle();
		assertTrue(AppStart.find(shown, TextView.class, "Full time") != null && AppStart.find(shown, TextView.class, "Extra time") != null);
	}

	@Test
	public void aTabWithoutEntriesIsLeftOutAndTheOtherTabsStillShow() throws Exception {
		// The second tab has no sublayout key at all. It is expected to get no button, while the
		// first tab still shows.
		writePage("notyet", "{\"type\": \"tabs\", \"default\": 0, \"tabs\": [{\"name\": \"Today\", \"shortname\": \"today\", \"sublayout\": "
				+ "[{\"type\": \"label\", \"alignment\": \"LEFT\", \"text\": \"Kick-off\"}]}, {\"name\": \"Tomorrow\", \"shortname\": \"tomorrow\"}]}");

		View shown = openPage("notyet");

		assertTrue(AppStart.find(shown, TextView.class, "Kick-off") != null);
		assertTrue(AppStart.find(shown, Button.class, "Today") != null && AppStart.find(shown, Button.class, "Tomorrow") == null);
	}

	@Test
	public void aDropdownChoiceShowsEveryEntryOfItsSublayout() throws Exception {
		String view = "{\"type\": \"view\", \"orientation\": \"VERTICAL\", \"sublayout\": [{\"type\": \"label\", \"alignment\": \"LEFT\", \"text\": \"%s\"}]}";
		// The default is given as the string "0". The single item holds two views, and both must
		// appear.
		writePage("choice", "{\"type\": \"dropdown\", \"default\": \"0\", \"items\": [{\"name\": \"East\", \"sublayout\": ["
				+ String.format(view, "Ridge") + ", " + String.format(view, "Harbour") + "]}]}");

		View shown = openPage("choice");

		assertTrue(AppStart.find(shown, TextView.class, "Ridge") != null && AppStart.find(shown, TextView.class, "Harbour") != null);
	}

	@Test
	public void aLiveUpdateShowsTheNewScore() throws Exception {
		Path page = new File(content, "flex/scores.json").toPath();
		// The scores file on disk is changed from 21 to 28 before the update thread starts, so
		// only a fetch by that thread can show 28.
		Files.write(page, new String(Files.readAllBytes(page), StandardCharsets.UTF_8)
				.replace("\"teamAScore\": \"21\"", "\"teamAScore\": \"28\"").getBytes(StandardCharsets.UTF_8));

		PMDynamicUpdateThread updates = new PMDynamicUpdateThread();
		updates.setContext(dashboard);
		updates.start();
		// Settles up to ten times and stops early once 28 shows.
		for (int i = 0; i < 10 && !texts(flex(), R.id.teamAScore).contains("28"); i++) {
			AppStart.settle();
		}
		// setDead and interrupt together stop the thread, so it does not run on after the test.
		updates.setDead(true);
		updates.interrupt();

		// get(0) is the first scoreboard. It is checked after the loop whether or not 28 appeared
		// in time.
		assertEquals("28", texts(flex(), R.id.teamAScore).get(0));
	}

	@Test
	public void aLogoWhoseDownloadIsCutOffIsFetchedWholeNextTime() throws Exception {
		byte[] logo = Files.readAllBytes(new File(content, "static/valley.png").toPath());
		// Port 0 picks any free port. The listener is bound to loopback with a backlog of 2.
		ServerSocket logos = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		Thread serving = new Thread(() -> {
			try {
				// Serves exactly two requests. The first declares the whole Content-Length but
				// sends half the bytes; the second sends the whole file.
				for (int n = 0; n < 2; n++) {
					Socket s = logos.accept();
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					// Skips the request headers up to the blank line that ends them.
					while (!request.readLine().isEmpty()) {
					}
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + logo.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.write(logo, 0, n == 0 ? logo.length / 2 : logo.length);
					out.flush();
					if (n == 0) {
						// the connection drops midway
						Thread.sleep(300);
						// A linger time of 0 makes close reset the connection instead of ending it
						// normally.
						s.setSoLinger(true, 0);
					}
					s.close();
				}
			} catch (Exception closed) {
			}
		});
		serving.start();
		String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + logos.getLocalPort() + "/valley.png";

		// The second call must leave the complete image on disk, not keep the half from the first.
		PMResourceHandler.getImage(url, dashboard, null);
		PMResourceHandler.getImage(url, dashboard, null);
		logos.close();

		File saved = new File(dashboard.getFilesDir(), url.replace(':', 'o').replace('/', 'o').toLowerCase());
		assertArrayEquals(logo, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void buttonsOpenAFlexScreenAndAWebPage() throws Exception {
		button("Standings").performClick();
		AppStart.settle();
		// The click only queues an intent; startNext starts that activity so its content can be
		// checked.
		Activity standings = AppStart.startNext();
		assertTrue(standings instanceof PMDynamicActivity);
		AppStart.settle();
		assertTrue(AppStart.find(standings.findViewById(R.id.content_layout), TextView.class, "League standings") != null);
		assertTrue(AppStart.find(standings.findViewById(R.id.content_layout), TextView.class, "Ridge") != null);

		button("Tickets").performClick();
		AppStart.settle();
		Activity web = AppStart.startNext();
		assertTrue(web instanceof PMExternalWeb);
		// A WebView has no text, so the search uses an empty string.
		assertEquals("http://apps.samplehost.example/tickets", shadowOf((WebView) AppStart.find(web.getWindow().getDecorView(), WebView.class, "")).getLastLoadedUrl());
	}

	@Test
	public void aFlexPageKeepsTextWholeWhereCharactersCrossTheReadBuffer() throws Exception {
		// three bytes a character: of any three reads in a row, at least two end inside one
		StringBuilder label = new StringBuilder();
		// 3000 euro signs make 9000 UTF-8 bytes.
		while (label.length() < 3000) {
			label.append('\u20ac');
		}
		writePage("accents", "{\"type\": \"view\", \"orientation\": \"VERTICAL\","
				+ " \"sublayout\": [{\"type\": \"label\", \"alignment\": \"LEFT\", \"text\": \"" + label + "\"}]}");

		assertTrue(AppStart.find(openPage("accents"), TextView.class, label.toString()) != null);
	}

	@Test
	public void theVideoButtonPlaysItsUrlAfterTheNotice() throws Exception {
		button("Highlights").performClick();
		AppStart.idle();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button of the notice is the one that goes on to start the player here.
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppStart.idle();

		// The shadow application records the started intent instead of launching the player.
		Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PMVideoPlayer.class.getName(), video.getComponent().getClassName());
		assertEquals("http://apps.samplehost.example/video/highlights.mp4", video.getStringExtra("videoURL"));
	}

	@Test
	public void thePlayerStopsWatchingTheBufferOnceClosed() throws Exception {
		Intent video = new Intent(dashboard, PMVideoPlayer.class);
		video.putExtra("videoURL", "http://apps.samplehost.example/video/highlights.mp4");
		ActivityController<PMVideoPlayer> player = Robolectric.buildActivity(PMVideoPlayer.class, video).setup();
		// The buffering thread is read from the private checkBuffering field.
		Thread watching = ReflectionHelpers.getField(player.get(), "checkBuffering");

		player.pause().stop().destroy();
		// Waits at most two seconds for the thread to end after destroy.
		watching.join(2000);

		assertFalse(watching.isAlive());
	}

	@Test
	public void aFlexScreenTheServerDoesNotHaveShowsTheNetworkError() throws Exception {
		// No such page exists under content/flex, so loading it is expected to fail.
		openPage("nosuchpage");

		assertEquals("Network error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
