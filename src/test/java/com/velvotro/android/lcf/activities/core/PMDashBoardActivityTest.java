/*
 * Launches the dashboard on the sample content of the publisher server and drives it with taps,
 * key presses and menu clicks. The tests then read back tab rows, list titles, started intents,
 * toasts and stored article flags. Private helpers turn the screen into plain data: tabRows gives
 * one label list per tab depth, list gives the titles in the content layout, row climbs from a
 * title to its list row, and menu fills an options menu as the framework would. Some tests rewrite
 * the content files, and the app sees that change only after a launch, a refresh or a rebuild
 * followed by AppStart.settle.
 */
package com.velvotro.android.lcf.activities.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.velvotro.android.AppTestSupport;
import com.velvotro.android.WithPublisherServer;
import com.velvotro.android.editorial.activities.PMAboutActivity;
import com.velvotro.android.editorial.activities.PMArticleActivity;
import com.velvotro.android.lcf.AppStart;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.editorial.PMBookmarkedActivity;
import com.velvotro.android.lcf.tools.PMVideoPlayer;
import com.velvotro.android.lcf.views.PMArticleList;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;


/**
 * The jobs a user reaches from the dashboard, on the sample content of the publisher's server.
 */
@RunWith(RobolectricTestRunner.class)
public class PMDashBoardActivityTest extends WithPublisherServer {

	/**
	 * The promo test marks this device as paid on the server and then expects the protected
	 * section to open, so it must match the identity the app reports.
	 */
	private static final String DEVICE = "358240051111110";

	/** The tab rows, one list of labels per depth. */
	private List<List<String>> tabRows() {
		// Each child of the tab layout is one row of buttons, top level first. Opening a subtab
		// level adds a row, and choosing a tab higher up drops the rows below it.
		LinearLayout rows = (LinearLayout) dashboard.findViewById(R.id.tab_sections_layout);
		List<List<String>> out = new ArrayList<List<String>>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Only Button labels are read, so other views inside a row do not show up in the
			// result.
			out.add(AppStart.texts(rows.getChildAt(i), Button.class));
		}
		return out;
	}

	private static List<String> list(Activity a) {
		return AppStart.titles(a.findViewById(R.id.content_layout));
	}

	private void tap(String label) throws Exception {
		// The tab is found by its label across all rows. AppStart.settle runs before any caller
		// reads the screen, so the section's list has been loaded.
		AppStart.find(dashboard.findViewById(R.id.tab_sections_layout), Button.class, label).performClick();
		AppStart.settle();
	}

	/** The list row that shows the title, as laid out on screen. */
	private static View row(Activity a, String title) {
		TextView text = AppStart.find(a.findViewById(R.id.content_layout), TextView.class, title);
		// A missing title fails here with its name, rather than as a null pointer in the loop
		// below.
		assertNotNull("no row " + title, text);
		View row = text;
		// Climbs parents until it reaches the direct child of the ListView, because the tests
		// click, focus and hide the whole row, not the title text nested inside it.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	/** Moves the focus to the view; Robolectric's activities report it only when told. */
	private static void focus(Activity a, View v) {
		// Focus has to be taken, or the focused-item menu entries checked later would not refer to
		// this row.
		assertTrue(v.requestFocusFromTouch());
		shadowOf(a).setCurrentFocus(v);
	}

	private static Menu menu(Activity a) {
		// The options menu is filled by create and then prepare, in that order, so the items and
		// their visibility match what the user would see at that moment.
		Menu menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	private Intent nextStarted() {
		// Each call takes the next intent off the application's queue of started activities, so
		// intents are read in the order they were started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is reported as connected with the given type; the video test switches
		// between Wi-Fi and mobile with this.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void theTabsSwitchSectionsThroughNestedSubtabsAndBack() throws Exception {
		launch();
		// The top row must stay the same through every tap below; only the rows under it change.
		List<String> top = Arrays.asList("News", "Sports", "Premium", "Markets", "Scores", "Local");

		tap("Sports");
		assertEquals(Arrays.asList(top, Arrays.asList("Hockey", "Soccer", "Racing")), tabRows());
		assertEquals(Arrays.asList("Home side wins in overtime"), list(dashboard));

		tap("Racing");
		assertEquals(Arrays.asList(top, Arrays.asList("Hockey", "Soccer", "Racing"), Arrays.asList("Horses", "Cars")), tabRows());
		assertEquals(Arrays.asList("Long shot takes the derby"), list(dashboard));

		// Soccer is a sibling of Racing, so the Racing subtabs row goes away and two rows remain.
		tap("Soccer");
		assertEquals(2, tabRows().size());
		assertEquals(Arrays.asList("Cup final set for Saturday"), list(dashboard));

		// Choosing a top-level tab drops every subtab row and shows the News stubs again.
		tap("News");
		assertEquals(Arrays.asList(top), tabRows());
		assertEquals(Arrays.asList("City council approves the new harbour bridge",
				"Snow expected across the region this weekend", "Bridge vote in two minutes"), list(dashboard));
	}

	@Test
	public void aSubtabSectionWithNoSubsectionOnStillOpens() throws Exception {
		// Sections 231 and 232 are switched off by rewriting enabled=1 to enabled=0 in their files
		// before launch, so the app reads the changed content.
		for (String id : new String[] { "231", "232" }) {
			File section = new File(content, "sections/" + id + ".properties");
			Files.write(section.toPath(), new String(Files.readAllBytes(section.toPath()), StandardCharsets.UTF_8)
					.replace("enabled=1", "enabled=0").getBytes(StandardCharsets.UTF_8));
		}
		launch();

		tap("Sports");
		tap("Racing");
		// Only the second row is checked: Racing still opens, and the sibling labels stay in
		// place.
		assertEquals(Arrays.asList("Hockey", "Soccer", "Racing"), tabRows().get(1));
	}

	@Test
	public void aProtectedSectionShowsItsPromoUntilTheDeviceHasPaid() throws Exception {
		launch();
		tap("Premium");
		// The promo web view is the first child of the first child of the content layout, so this
		// cast relies on that layout.
		WebView promo = (WebView) ((ViewGroup) ((ViewGroup) dashboard.findViewById(R.id.content_layout)).getChildAt(0)).getChildAt(0);
		assertEquals("http://apps.samplehost.example/promo/premium.html", shadowOf(promo).getLastLoadedUrl());

		// Marking the device paid takes effect only after a refresh, a settle and a new launch;
		// Premium then lists its article instead of the promo.
		server.markPaid(DEVICE);
		dashboard.refresh();
		AppStart.settle();
		launch();
		tap("Premium");
		assertEquals(Arrays.asList("Inside the budget: what it means for you"), list(dashboard));
	}

	@Test
	public void aSectionHeaderOpensTheSectionsMoreScreen() throws Exception {
		launch();
		tap("Local");
		// Entries in brackets are the City and Region headers, each followed by its own stubs.
		assertEquals(Arrays.asList("[City]", "Library opens late on Thursdays", "[Region]", "New bus line links three towns"), list(dashboard));

		row(dashboard, "City").performClick();
		// startNext turns the intent started by the header click into the running activity, which
		// lists only the City header and its stub.
		Activity more = AppStart.startNext();

		assertTrue(more instanceof PMSectionActivity);
		assertEquals(Arrays.asList("[City]", "Library opens late on Thursdays"), list(more));
	}

	@Test
	public void aListGivenItsOwnStubsShowsThemUnderItsOwnHeader() throws Exception {
		launch();
		// The stubs come from the same named query the app uses, with its parameters as they
		// stand; the new list then shows them under the given header instead of a section's.
		ArrayList<Hashtable> stubs = dashboard.fetchEditorialModelsArray(dashboard.getText(R.sqlquery.UndeletedArticleStubsBySectionWithCP).toString(),
				new String[] { "1", "1", "1", "-1" }, "UndeletedArticleStubsBySection");
		PMArticleList saved = new PMArticleList(dashboard);
		saved.setArticlesCustomHeader(stubs, "Saved");
		AppStart.settle();

		assertEquals("Saved", ((TextView) saved.findViewById(R.id.header_text)).getText().toString());
		assertTrue(AppStart.find(saved, TextView.class, "City council approves the new harbour bridge") != null);
	}

	@Test
	public void theBackKeyLeavesTheDashboard() throws Exception {
		launch();
		// Both halves of the back key press are sent, and after them the dashboard must be
		// finishing.
		dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertTrue(dashboard.isFinishing());
	}

	@Test
	public void tappingAStubOpensItsArticleShownAsRead() throws Exception {
		launch();
		View row = row(dashboard, "Snow expected across the region this weekend");
		row.performClick();

		Intent article = nextStarted();
		assertEquals(PMArticleActivity.class.getName(), article.getComponent().getClassName());
		// The stub's article id travels in the articleId extra; the default of 0 would make a
		// missing extra fail the assertion.
		assertEquals(102, article.getIntExtra("articleId", 0));
		TextView title = row.findViewById(R.id.article_title);
		// After the click, the title's default text colour must be this value, which marks the
		// stub as read.
		assertEquals(0xFF727272, title.getTextColors().getDefaultColor());
	}

	@Test
	public void aVideoStubPlaysTheQualityOfTheNetworkAfterItsNotice() throws Exception {
		launch();
		// The network type is set before the click, so the Wi-Fi quality is chosen.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		row(dashboard, "Bridge vote in two minutes").performClick();
		AppStart.idle();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		((CheckBox) notice.findViewById(R.id.doNotShow)).setChecked(true);
		notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppStart.idle();
		Intent video = nextStarted();
		assertEquals(PMVideoPlayer.class.getName(), video.getComponent().getClassName());
		assertEquals("http://apps.samplehost.example/video/301_high.mp4", video.getStringExtra("videoURL"));

		setNetwork(ConnectivityManager.TYPE_MOBILE);
		row(dashboard, "Bridge vote in two minutes").performClick();
		// On a mobile network the same stub plays the low-quality file.
		assertEquals("http://apps.samplehost.example/video/301_low.mp4", nextStarted().getStringExtra("videoURL"));
	}

	@Test
	public void theMenuOffersEveryItemAndRefreshBringsNewArticles() throws Exception {
		launch();
		Menu menu = menu(dashboard);
		// Each of these item ids must exist after create and prepare; the clicks below use 10008,
		// 10005 and 10009.
		for (int id : new int[] { 10000, 10001, 10002, 10005, 10008, 10009, 10012 }) {
			assertNotNull("menu item " + id, menu.findItem(id));
		}

		// A new article file is written straight into the server content for section 1, so it can
		// reach the list only through the refresh item.
		Files.write(new File(content, "articles/110.properties").toPath(), Arrays.asList("title=Harbour ferry returns",
				"summary=Boats run again from Monday.", "publishTime=1765472400", "sectionIDs=1", "priority=0"));
		shadowOf(dashboard).clickMenuItem(10008);
		AppStart.settle();
		AppStart.settle();
		assertTrue(list(dashboard).contains("Harbour ferry returns"));

		shadowOf(dashboard).clickMenuItem(10005);
		Intent chooser = nextStarted();
		// The feedback mail comes wrapped in a chooser, so the mail intent is read from the
		// chooser's EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@samplehost.example,support@samplehost.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Feedback on the news app", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		SharedPreferences settings = app.getSharedPreferences("lcfPreferences", 0);
		// Item 10009 flips autoUpdateContent. Each read defaults to the opposite of the expected
		// value, so only a value actually stored passes.
		shadowOf(dashboard).clickMenuItem(10009);
		assertFalse(settings.getBoolean("autoUpdateContent", true));
		shadowOf(dashboard).clickMenuItem(10009);
		assertTrue(settings.getBoolean("autoUpdateContent", false));
	}

	@Test
	public void bookmarksListTheBookmarkedStubsUntilOneIsRemoved() throws Exception {
		launch();
		shadowOf(dashboard).clickMenuItem(10001);
		Activity bookmarks = AppStart.startNext();
		// The first text on the empty bookmarks screen is skipped; the second must be the
		// empty-list message.
		assertEquals(Arrays.asList("You have no bookmarked articles."), AppStart.texts(bookmarks.findViewById(R.id.content_layout), TextView.class).subList(1, 2));

		// Setting _bookmarked to 1 on stub 101 in the store makes the stub appear the next time
		// the bookmarks screen opens.
		dashboard.updateEditorialModel(101, "editorial::articleStub", "_bookmarked", "1");
		AppStart.settle();
		shadowOf(dashboard).clickMenuItem(10001);
		bookmarks = AppStart.startNext();
		assertTrue(bookmarks instanceof PMBookmarkedActivity);
		assertEquals(Arrays.asList("City council approves the new harbour bridge"), list(bookmarks));

		View row = row(bookmarks, "City council approves the new harbour bridge");
		focus(bookmarks, row);
		// The row is focused first, so item 10010 is checked and clicked with this stub focused.
		assertTrue(menu(bookmarks).findItem(10010).isVisible());
		shadowOf(bookmarks).clickMenuItem(10010);
		AppStart.settle();

		// Removal hides the row in place and sets the stored _bookmarked flag back to 0.
		assertEquals(View.GONE, row.getVisibility());
		AppTestSupport.assertArticleStub("0", app, "_bookmarked", "101");
		assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sectionSettingsChangeWhichSectionsTheDashboardShows() throws Exception {
		launch();
		shadowOf(dashboard).clickMenuItem(10002);
		Activity settings = AppStart.startNext();
		// Rows are found by their label, and the checkbox is taken from the label's parent: check1
		// for a section, subsection_checkbox for a subsection.
		CheckBox local = (CheckBox) ((ViewGroup) AppStart.find(settings.findViewById(R.id.sections_settings_container), TextView.class, "Local").getParent()).findViewById(R.id.check1);
		CheckBox region = (CheckBox) ((ViewGroup) AppStart.find(settings.findViewById(R.id.sections_settings_container), TextView.class, "Region").getParent()).findViewById(R.id.subsection_checkbox);
		assertFalse(region.isEnabled());

		local.performClick();
		// Unticking Local asks for confirmation. Only after the positive button and the result
		// code 4 are passed back does the dashboard drop the Local tab.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settings.finish();
		AppStart.returnResult(settings, dashboard, 4);
		AppStart.settle();

		assertEquals(Arrays.asList("News", "Sports", "Premium", "Markets", "Scores"), tabRows().get(0));
	}

	@Test
	public void aRequiredSubsectionsRowAndADismissedChoiceLeaveTheBoxesAsTheyWere() throws Exception {
		launch();
		shadowOf(dashboard).clickMenuItem(10002);
		Activity settings = AppStart.startNext();
		ViewGroup container = settings.findViewById(R.id.sections_settings_container);
		ViewGroup regionRow = (ViewGroup) AppStart.find(container, TextView.class, "Region").getParent();
		CheckBox local = (CheckBox) ((ViewGroup) AppStart.find(container, TextView.class, "Local").getParent()).findViewById(R.id.check1);

		// Clicking the Region row must leave its subsection box ticked.
		regionRow.performClick();
		assertTrue(((CheckBox) regionRow.findViewById(R.id.subsection_checkbox)).isChecked());

		local.performClick();
		ShadowAlertDialog.getLatestAlertDialog().cancel(); // the back key
		AppStart.idle();
		// Cancelling the dialog must keep Local ticked, as it was before the click.
		assertTrue(local.isChecked());
	}

	@Test
	public void deletingTheFocusedStubHidesItAndKeepsItOutOfTheList() throws Exception {
		launch();
		View row = row(dashboard, "City council approves the new harbour bridge");
		focus(dashboard, row);
		// Item 10007 is checked with this row focused, and the click below acts on that stub.
		assertTrue(menu(dashboard).findItem(10007).isVisible());

		shadowOf(dashboard).clickMenuItem(10007);

		assertEquals(View.GONE, row.getVisibility());
		assertEquals("Article deleted", ShadowToast.getTextOfLatestToast());
		// The stub stays in the store with _userDeleted set to 1, so a rebuild of the sections
		// still leaves it out of the list.
		AppTestSupport.assertArticleStub("1", app, "_userDeleted", "101");
		dashboard.rebuildContentSections();
		AppStart.settle();
		assertFalse(list(dashboard).contains("City council approves the new harbour bridge"));
	}

	@Test
	public void aboutShowsThePageThatActivationCopiedThroughTheLocalFilesProvider() throws Exception {
		launch();
		shadowOf(dashboard).clickMenuItem(10000);
		Activity about = AppStart.startNext();

		assertTrue(about instanceof PMAboutActivity);
		String url = shadowOf((WebView) about.findViewById(R.id.about_page_content)).getLastLoadedUrl();
		// The about page is served through this content provider authority. Reading it back
		// through the resolver must give the page that activation copied.
		assertEquals("content://com.velvotro.lcf.localfiles/about.html", url);
		InputStream page = app.getContentResolver().openInputStream(android.net.Uri.parse(url));
		assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>LCF News</h2>"));
		((PMAboutActivity) about).setBusyLoad(true);
	}
}
