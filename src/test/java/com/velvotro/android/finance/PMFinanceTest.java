/*
 * Covers the "Markets" finance section of the sample. Before each test the app is launched, the
 * Markets tab is clicked, and the test settles. The list is read in two ways: rows() builds every
 * adapter item, including those off screen, while stockRow() takes the rows laid out on screen,
 * which receive clicks. Searches go through the stock_lookup field, by button or by the Enter key.
 * A sync is driven by editing the served companies.txt and sending the "RefreshFinancelcf"
 * broadcast, then settling before the footer, list or database is checked.
 */
package com.velvotro.android.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvotro.android.AppTestSupport;
import com.velvotro.android.WithPublisherServer;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.finance.activities.PMFinanceActivity;
import com.velvotro.android.lcf.AppStart;
import com.velvotro.android.lcf.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;


/**
 * The finance section of the sample ("Markets"): its stocks, search, details, add and remove,
 * and the finance sync.
 */
@RunWith(RobolectricTestRunner.class)
public class PMFinanceTest extends WithPublisherServer {

	@Before
	public void openMarkets() throws Exception {
		launch();
		AppStart.settle();
		AppStart.find(dashboard.findViewById(R.id.tab_sections_layout), TextView.class, "Markets").performClick();
		AppStart.settle();
	}

	private ListView list() {
		// The empty text makes find return the first ListView under content_layout, whatever it
		// shows.
		return AppStart.find(dashboard.findViewById(R.id.content_layout), ListView.class, "");
	}

	/** Each row of the list as its texts, for stock rows "SYMBOL price net percent". */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListView list = list();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each item is built with a null convertView, so items off screen are included. Items
			// without a symbol view are skipped.
			View row = list.getAdapter().getView(i, null, list);
			TextView symbol = row == null ? null : (TextView) row.findViewById(R.id.symbol);
			if (symbol != null) {
				rows.add(symbol.getText() + " " + ((TextView) row.findViewById(R.id.price)).getText() + " "
						+ ((TextView) row.findViewById(R.id.netChange)).getText() + " " + ((TextView) row.findViewById(R.id.percentChange)).getText());
			}
		}
		return rows;
	}

	/** The row of the list, as laid out on screen, that shows the stock. */
	private View stockRow(String symbol) {
		// Only views laid out in the list count, so a stock scrolled out of view cannot be found.
		// That throws an AssertionError naming the symbol.
		for (int i = 0; i < list().getChildCount(); i++) {
			TextView shown = (TextView) list().getChildAt(i).findViewById(R.id.symbol);
			if (shown != null && shown.getText().toString().equals(symbol)) {
				return list().getChildAt(i);
			}
		}
		throw new AssertionError("no row " + symbol);
	}

	private String footer() {
		for (String text : AppStart.texts(dashboard.findViewById(R.id.content_layout), TextView.class)) {
			// The footer is the first TextView under content_layout whose text starts with "Last
			// Refreshed: ". The method returns null when there is none.
			if (text.startsWith("Last Refreshed: ")) {
				return text;
			}
		}
		return null;
	}

	private void search(String term, boolean withButton) throws Exception {
		EditText field = (EditText) dashboard.findViewById(R.id.stock_lookup);
		field.setText(term);
		if (withButton) {
			dashboard.findViewById(R.id.btn_lookup).performClick();
		} else {
			// The Enter key path submits the same search as the button, without clicking it.
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		}
		AppStart.settle();
	}

	private static String page(Activity details) {
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) details.findViewById(R.id.page_content)).getLastLoadDataWithBaseURL();
		// Returns "" instead of null, so the contains checks fail plainly when no page was loaded.
		return loaded == null ? "" : loaded.data;
	}

	@Test
	public void theFinanceSectionListsTheServersStocksWithTheFooter() throws Exception {
		assertEquals("[ACME 41.2 0.85 2.11%, GLOBX 17.05 -0.42 -2.40%]", rows().toString());
		assertTrue(footer().endsWith("Data is delayed by at least 15 mins"));
		// A negative net change (GLOBX, -0.42) is drawn in 0xFFFF3333, and a positive one (ACME,
		// 0.85) in 0xFF66CC66.
		assertEquals(0xFFFF3333, ((TextView) stockRow("GLOBX").findViewById(R.id.netChange)).getCurrentTextColor());
		assertEquals(0xFF66CC66, ((TextView) stockRow("ACME").findViewById(R.id.netChange)).getCurrentTextColor());
	}

	@Test
	public void aSearchWithSeveralMatchesOffersThemAndOpensTheChosenOnesDetails() throws Exception {
		// "in" matches two companies, so a chooser dialog lists both. Picking Globex opens
		// PMFinanceActivity for GLOBX.
		search("in", true);
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertEquals("Select a company", shadowOf(chooser).getTitle().toString());
		ViewGroup companies = (ViewGroup) chooser.findViewById(R.id.Stockcontainer);
		assertEquals(2, companies.getChildCount());

		AppStart.find(companies, TextView.class, "Globex Inc.").performClick();
		AppStart.settle();
		Activity details = AppStart.startNext();

		assertTrue(details instanceof PMFinanceActivity);
		assertTrue(page(details).contains("GLOBX"));
		assertTrue(page(details).contains("17.05"));
		// GLOBX is already in the list, so the details button offers removal.
		assertEquals("Remove Stock", ((Button) details.findViewById(R.id.btn_stock)).getText().toString());
	}

	@Test
	public void aSearchWithoutMatchesSaysSo() throws Exception {
		// "zzz" matches no company, so only a toast is shown and no activity is started.
		search("zzz", false);

		assertEquals("No Stocks for this search term", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onWiFiAloneASearchRuns() throws Exception {
		// The same search must still run when WiFi is the only connection.
		AppTestSupport.useWiFiAlone(app);

		search("zzz", false);

		assertEquals("No Stocks for this search term", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAddedStockJoinsTheListUntilItIsRemoved() throws Exception {
		// A single match opens the details directly, with no chooser. The button reads "Add Stock"
		// because INIT is not in the list yet.
		search("Initech", false);
		Activity details = AppStart.startNext();
		Button add = (Button) details.findViewById(R.id.btn_stock);
		assertEquals("Add Stock", add.getText().toString());
		add.performClick();
		assertEquals("Stock added", ShadowToast.getTextOfLatestToast());
		AppStart.settle();
		AppStart.settle();
		assertTrue(rows().toString(), rows().contains("INIT 8.77 0.03 0.34%"));

		// A long click on the on-screen row opens the stock options dialog, whose remove button
		// takes INIT out of the list again.
		stockRow("INIT").performLongClick();
		Dialog options = ShadowDialog.getLatestDialog();
		assertEquals("Stock options", shadowOf(options).getTitle().toString());
		options.findViewById(R.id.btn_removeStock).performClick();
		assertEquals("Stock removed", ShadowToast.getTextOfLatestToast());
		AppStart.settle();
		AppStart.settle();

		assertFalse(rows().toString().contains("INIT"));
	}

	@Test
	public void aFinanceSyncBringsTheNewPriceAndTheFootersTime() throws Exception {
		Path companies = new File(content, "companies.txt").toPath();
		// Changes ACME's price fields to 45.00, 4.65 and 11.52%, and replaces a trailing "|0"
		// field with 1767225600, the value passed to getDate in the expected footer.
		Files.write(companies, new String(Files.readAllBytes(companies), StandardCharsets.UTF_8)
				.replace("|41.20|0.85|2.11%|", "|45.00|4.65|11.52%|").replace("|0\n", "|1767225600\n")
				.getBytes(StandardCharsets.UTF_8));

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("RefreshFinancelcf"));
		AppStart.settle();

		// The footer reflects the sync without a rebuild. The list shows the new price only after
		// rebuildContentSections, with 45.00 displayed as "45".
		assertEquals("Last Refreshed: " + PMStringHelper.getDate("1767225600", false) + "\nData is delayed by at least 15 mins", footer());
		dashboard.rebuildContentSections();
		AppStart.settle();
		assertTrue(rows().toString(), rows().contains("ACME 45 4.65 11.52%"));
	}

	@Test
	public void aFinanceSyncKeepsNamesWholeWhereCharactersCrossTheReadBuffer() throws Exception {
		// three bytes a character: of any three reads in a row, at least two end inside one
		StringBuilder name = new StringBuilder("Acme ");
		// "Acme " is 5 characters and the loop adds 1495 euro signs, at three UTF-8 bytes each, so
		// the name is 5 + 4485 = 4490 bytes.
		while (name.length() < 1500) {
			name.append('\u20ac');
		}
		Path companies = new File(content, "companies.txt").toPath();
		Files.write(companies, new String(Files.readAllBytes(companies), StandardCharsets.UTF_8)
				.replace("|Acme Corporation|", "|" + name + "|").getBytes(StandardCharsets.UTF_8));

		app.sendBroadcast(new Intent("RefreshFinancelcf"));
		AppStart.settle();

		// Reads the stored name straight from financial_db.sqlite, so any character broken in
		// decoding would show up as a mismatch.
		assertEquals(name.toString(), AppTestSupport.query(app, "financial_db.sqlite",
				"SELECT companyName FROM 'finance::financialItems' WHERE symbol = ?", "ACME").get(0));
	}
}
