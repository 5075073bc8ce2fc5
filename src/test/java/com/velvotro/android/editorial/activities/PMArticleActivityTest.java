/*
 * Tests reading an article opened from the dashboard, with the publisher server behind it. Each
 * test launches the app in @Before. open() asks the dashboard for an article and starts the
 * activity it requests, letting it settle. The page is read as the last HTML loaded into the
 * page_content WebView, and stored bodies are counted in the editorial database by raw SQL.
 * server.refuseWith(503) makes the server fail requests, which covers offline reading and the
 * network error path.
 */
package com.velvotro.android.editorial.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.velvotro.android.AppTestSupport;
import com.velvotro.android.WithPublisherServer;
import com.velvotro.android.lcf.AppStart;
import com.velvotro.android.lcf.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;


/**
 * Reading an article opened from the dashboard's list.
 */
@RunWith(RobolectricTestRunner.class)
public class PMArticleActivityTest extends WithPublisherServer {

	@Before
	public void openDashboard() throws Exception {
		launch();
	}

	private PMArticleActivity open(int articleId, String section) throws Exception {
		dashboard.openArticle(articleId, section, false);
		// startNext starts the activity the dashboard requested last and settles, so the body
		// fetch has finished before the page is read.
		return (PMArticleActivity) AppStart.startNext();
	}

	private static String page(PMArticleActivity article) {
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) article.findViewById(R.id.page_content)).getLastLoadDataWithBaseURL();
		// Returns null when nothing was loaded, which the network error test relies on.
		return loaded == null ? null : loaded.data;
	}

	private int storedBodies(String articleId) {
		return Integer.parseInt(AppTestSupport.query(app, AppTestSupport.EDITORIAL_DB,
				"SELECT count(*) FROM 'editorial::articleBody' WHERE articleStubID = ?", articleId).get(0));
	}

	@Test
	public void aBodyFetchedOnDemandShowsWithItsImageAndIsStored() throws Exception {
		// The body is not stored before the article is first opened.
		assertEquals(0, storedBodies("101"));

		PMArticleActivity article = open(101, "1");

		String html = page(article);
		assertTrue(html.contains("This is the full story of article 101"));
		assertTrue(html.contains("City council approves the new harbour bridge"));
		assertTrue(html.contains("content://com.velvotro.lcf.localfiles/imageStub_m_201.jpg"));
		assertTrue(new File(app.getFilesDir(), "imageStub_m_201.jpg").length() > 0);
		assertEquals(1, storedBodies("101"));
		// The stub of article 101 must now have _read set to "1".
		AppTestSupport.assertArticleStub("1", app, "_read", "101");
	}

	@Test
	public void aStoredBodyOpensWithTheServerDown() throws Exception {
		// The first open stores the body, and finish closes that activity before the server is
		// made to refuse.
		open(102, "1").finish();
		server.refuseWith(503);

		PMArticleActivity article = open(102, "1");

		assertTrue(page(article).contains("This is the full story of article 102"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Passes when no alert is up, or when the latest one is hidden or only a progress dialog.
		assertTrue(dialog == null || !dialog.isShowing() || dialog instanceof android.app.ProgressDialog);
	}

	@Test
	public void withNoBodyAndTheServerDownTheNetworkErrorShows() throws Exception {
		server.refuseWith(503);

		// Article 103 has no stored body, so with the server refusing there is nothing to show,
		// and nothing is stored.
		PMArticleActivity article = open(103, "21");

		assertEquals("Network error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(page(article));
		assertEquals(0, storedBodies("103"));
	}

	@Test
	public void anAccentedBodyIsDecodedWhole() throws Exception {
		// Each é takes two bytes in UTF-8, so the file is 3 + 1400 + 4 = 1407 bytes. Decoding each
		// read separately would break any é split across two reads; contains(body) requires all
		// 700 to arrive intact.
		StringBuilder body = new StringBuilder("<p>");
		for (int i = 0; i < 700; i++) {
			body.append("é");
		}
		body.append("</p>");
		Files.write(new File(content, "articles/104.html").toPath(), body.toString().getBytes(StandardCharsets.UTF_8));

		assertTrue(page(open(104, "22")).contains(body));
	}

	@Test
	public void theBookmarkTurnsOnThenOff() throws Exception {
		PMArticleActivity article = open(105, "3");

		// The same menu item, id 10006, is clicked twice, and the bookmark flag must go from 1
		// back to 0, with a toast each time.
		shadowOf(article).clickMenuItem(10006);
		AppStart.settle();
		AppTestSupport.assertArticleStub("1", app, "_bookmarked", "105");
		assertEquals("Article bookmarked", ShadowToast.getTextOfLatestToast());
		// Bookmarking sets RESULT_OK on the article activity.
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(article).getResultCode());

		shadowOf(article).clickMenuItem(10006);
		AppStart.settle();
		AppTestSupport.assertArticleStub("0", app, "_bookmarked", "105");
		assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendToFriendMailsTheTitleLinkedToTheDesktopPage() throws Exception {
		PMArticleActivity article = open(101, "1");

		shadowOf(article).clickMenuItem(10004);

		// The mail travels inside the started wrapper intent's EXTRA_INTENT. Its text is Spanned,
		// and the first URLSpan links to the article's page on the sample host.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("LCF News -- City council approves the new harbour bridge", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		android.text.Spanned text = (android.text.Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		android.text.style.URLSpan[] links = text.getSpans(0, text.length(), android.text.style.URLSpan.class);
		assertEquals("http://apps.samplehost.example/news/101", links[0].getURL());
	}

	@Test
	public void aPlainLinkAsksBeforeLeavingTheApp() throws Exception {
		PMArticleActivity article = open(101, "1");
		WebView page = (WebView) article.findViewById(R.id.page_content);

		// The WebView client is called directly, and until the user answers the alert no activity
		// is started.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://elsewhere.example/story");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave the application and open this link?", shadowOf(ask).getTitle().toString());
		assertFalse(shadowOf(app).getNextStartedActivity() != null);

		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle runs what the positive button posted to the main looper, after which the
		// ACTION_VIEW intent for the link is started.
		AppStart.idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://elsewhere.example/story", view.getDataString());
	}
}
