/*
 * Exercises the finance, flex and editorial database adapters directly, with no app or server
 * running. Each test opens its adapter writable, stores models or data, and closes it at the end.
 * Results are checked through the adapter's own reads or through AppTestSupport.query, which runs
 * raw SQL on the named database file.
 */
package com.velvotro.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.velvotro.android.AppTestSupport;
import com.velvotro.android.lcf.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The editorial, finance and flex databases: how synced models are stored and pruned.
 */
@RunWith(RobolectricTestRunner.class)
public class PMModelAdaptersTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Properties alternate key and value, as in "sectionID", "4".
	 */
	private static PMModel model(String name, int id, String... properties) {
		return new PMModel(name, id, "100", "0", new ArrayList<String>(Arrays.asList(properties)));
	}

	@Test
	public void aStockInTwoFinanceSectionsKeepsARowInEach() {
		Hashtable<String, Integer> sql = new Hashtable<String, Integer>();
		// Only the FINANCE_ITEMS key is mapped, to the FinancialItemsBySection resource used for
		// reading below.
		sql.put("FINANCE_ITEMS", R.sqlquery.FinancialItemsBySection);
		PMFinancialModelsDBAdapter db = new PMFinancialModelsDBAdapter(context, sql).openWritable();
		// financialData is a pipe-separated table: a header line naming the columns, then one line
		// per stock.
		String data = "id|symbol|exchange|companyName|price\n1001|ACME|NYSE|Acme Corporation|41.20";
		db.addModel(model("finance::financials", 4, "sectionID", "4", "financialName", "Markets", "financialData", data));
		db.addModel(model("finance::financials", 9, "sectionID", "9", "financialName", "Watch", "financialData", data));
		// Re-adds section 4 with the price changed to 42.00. This must update section 4's row and
		// leave section 9's at 41.20.
		db.addModel(model("finance::financials", 4, "sectionID", "4", "financialName", "Markets", "financialData",
				data.replace("41.20", "42.00")));

		String bySection = context.getString(R.sqlquery.FinancialItemsBySection);
		// The price is read back as a number turned into text, so 42.00 comes back as "42" and
		// 41.20 as "41.2".
		assertEquals("42", db.fetchModelsArray(bySection, new String[] { "4" }, "Items").get(0).get("price"));
		assertEquals("41.2", db.fetchModelsArray(bySection, new String[] { "9" }, "Items").get(0).get("price"));
		// Each section keeps exactly one financials row, even though section 4 was added twice.
		assertEquals(Arrays.asList("4", "9"), AppTestSupport.query(context, PMFinancialModelsDBAdapter.FINANCIAL_DATABASE_NAME,
				"SELECT sectionID FROM 'finance::financials' ORDER BY sectionID"));
		db.close();
	}

	@Test
	public void aFlexDataKeyWithAnUnderscoreUpdatesOnlyItsOwnRow() throws Exception {
		PMDynamicModelsDBAdapter db = new PMDynamicModelsDBAdapter(context).openWritable();
		Hashtable<String, String> first = new Hashtable<String, String>();
		first.put("homeXscore", "{\"v\": \"9\"}");
		db.addDynamicDataModel(first, "scores");
		Hashtable<String, String> second = new Hashtable<String, String>();
		second.put("home_score", "{\"v\": \"7\"}");
		db.addDynamicDataModel(second, "scores");

		assertEquals("9", db.getDataModelSingle("homeXscore").getString("v"));
		assertEquals("7", db.getDataModelSingle("home_score").getString("v"));
		db.close();
	}

	/**
	 * deleteImage must remove the file recorded by addImage immediately, with no later cleanup
	 * pass needed.
	 */
	@Test
	public void deletingAFlexPagesImagesRemovesTheirFilesAtOnce() throws Exception {
		File logo = new File(context.getFilesDir(), "harbour.png");
		Files.write(logo.toPath(), new byte[] { 1, 2, 3 });
		PMDynamicModelsDBAdapter db = new PMDynamicModelsDBAdapter(context).openWritable();
		db.addImage("scores", logo.getPath());

		db.deleteImage("scores");

		assertFalse(logo.exists());
		db.close();
	}

	@Test
	public void pruningWithNoEditorialSectionsDropsTheStubsThatNoSectionLists() {
		PMEditorialModelsDBAdapter db = new PMEditorialModelsDBAdapter(context).openWritable();
		db.addModel(model("editorial::articleStub", 101, "title", "Bridge", "publishTime", "1765440000", "sectionIDs", "1"));

		assertFalse(db.deleteExpiredModels(context.getString(R.sqlquery.ExpiredModelsFlat)));
		assertEquals(Arrays.asList(), AppTestSupport.query(context, AppTestSupport.EDITORIAL_DB,
				"SELECT _id FROM 'editorial::articleStub'"));
		db.close();
	}
}
