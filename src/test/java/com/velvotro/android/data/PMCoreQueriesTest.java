/*
 * Checks that the SQL held in the R.sqlquery resources reads back what
 * PMCoreModelsDBAdapter.addModel stores. The database is opened writable before each test and
 * closed after it. Section models are stored through addSection, and fetchModelsArray runs the
 * resource queries with their arguments. The last test instead fills the database by parsing the
 * raw sync_points XML with PMModelsParser, then looks the seeded row up with the same kind of
 * query.
 */
package com.velvotro.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.core.data.PMModelsParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The core database with the SQL that the packaged resources hold.
 */
@RunWith(RobolectricTestRunner.class)
public class PMCoreQueriesTest {

	private Context context;
	private PMCoreModelsDBAdapter db;

	@Before
	public void openDatabase() {
		context = RuntimeEnvironment.getApplication();
		db = new PMCoreModelsDBAdapter(context).openWritable();
	}

	@After
	public void closeDatabase() {
		db.close();
	}

	/**
	 * Properties are passed as one flat list of alternating keys and values: sectionName, parent,
	 * ordinal, enabled, viewType, providerName. A parent of 0 marks a top section in the data
	 * below.
	 */
	private void addSection(int id, String name, int parent, int ordinal, int enabled) {
		PMModel model = new PMModel("core::section", id, "100", "0");
		model.setModelPropArr(new ArrayList<String>(Arrays.asList("sectionName", name, "parent",
				String.valueOf(parent), "ordinal", String.valueOf(ordinal), "enabled", String.valueOf(enabled),
				"viewType", "view1", "providerName", "editorial")));
		db.addModel(model);
	}

	/**
	 * Returns an empty list when given null, since fetchModelsArray returns null when no row
	 * matches, as the last assertion of the second test shows.
	 */
	private ArrayList<String> names(ArrayList<Hashtable> rows) {
		ArrayList<String> names = new ArrayList<String>();
		if (rows != null) {
			for (Hashtable row : rows) {
				names.add((String) row.get("sectionName"));
			}
		}
		return names;
	}

	@Test
	public void aStoredSectionIsReadBackByItsIdWithTheResourceSql() {
		addSection(7, "News", 0, 1, 1);

		ArrayList<Hashtable> rows = db.fetchModelsArray(context.getString(R.sqlquery.SectionByIdFLAT),
				new String[] { "7" }, "SectionById");

		assertEquals(Arrays.asList("News"), names(rows));
		// Columns come back as strings, so section 7 reads back as "7".
		assertEquals("7", rows.get(0).get("sectionID"));
		assertEquals("view1", rows.get(0).get("viewType"));
	}

	@Test
	public void theDashboardSeesEnabledTopSectionsInOrderAndTheSubsectionsOfAParent() {
		addSection(1, "Sports", 0, 2, 1);
		addSection(2, "News", 0, 1, 1);
		addSection(3, "Hidden", 0, 0, 0);
		addSection(4, "Hockey", 1, 2, 1);
		addSection(5, "Soccer", 1, 1, 1);
		addSection(6, "Curling", 1, 3, 0);

		// Top sections, those with parent 0, are Sports (ordinal 2), News (1) and disabled Hidden
		// (0). The enabled query sorted by ordinal gives News, Sports; the unfiltered one gives
		// Hidden, News, Sports. The children of section 1 are Soccer (1), Hockey (2) and disabled
		// Curling (3), so the enabled query drops Curling.
		assertEquals(Arrays.asList("News", "Sports"), names(db.fetchModelsArray(
				context.getString(R.sqlquery.EnableTopParentSectionsFLAT), new String[] {}, "Top")));
		assertEquals(Arrays.asList("Hidden", "News", "Sports"), names(db.fetchModelsArray(
				context.getString(R.sqlquery.TopParentSectionsFLAT), new String[] {}, "All")));
		assertEquals(Arrays.asList("Soccer", "Hockey"), names(db.fetchModelsArray(
				context.getString(R.sqlquery.EnabledSubsectionsOfSectionFLAT), new String[] { "1" }, "Sub")));
		assertEquals(Arrays.asList("Soccer", "Hockey", "Curling"), names(db.fetchModelsArray(
				context.getString(R.sqlquery.SubsectionsOfSectionFLAT), new String[] { "1" }, "AllSub")));
		// Section 2 has no subsections, and the query yields null rather than an empty list.
		assertNull(db.fetchModelsArray(context.getString(R.sqlquery.EnabledSubsectionsOfSectionFLAT),
				new String[] { "2" }, "None"));
	}

	@Test
	public void theFirstRunSeedGivesTheSyncPointsThatTheAppAsksFor() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		// PMModelsParser stores the models it reads into the database, which is why the query
		// below finds the seeded sync point.
		reader.setContentHandler(new PMModelsParser(context, false, null));
		reader.parse(new InputSource(context.getResources().openRawResource(R.raw.sync_points)));

		ArrayList<Hashtable> rows = db.fetchModelsArray(context.getString(R.sqlquery.SelectSyncPointFlat),
				new String[] { "onFirstRun", "core/initial" }, "SyncPoint");

		assertEquals(1, rows.size());
		assertEquals("1", rows.get(0).get("id"));
		assertEquals("core_initial", rows.get(0).get("_query"));
		// Parsing also writes syncPoint_3 into the lcfPreferences shared preferences; mode 0 is
		// Context.MODE_PRIVATE.
		assertEquals("900", context.getSharedPreferences("lcfPreferences", 0).getString("syncPoint_3", null));
	}
}
