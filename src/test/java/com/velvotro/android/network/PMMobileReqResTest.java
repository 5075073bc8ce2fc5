/*
 * Drives PMMobileReqRes directly against PublisherServer, with no screens involved. Before each
 * test, setup copies the sample content, starts the server and seeds the sync points. It then
 * activates "device-1" through the core activation request and stores the returned
 * subscription_hash in lcfPreferences as subHash. After each test the server stops. Most tests run
 * refresh and read the core and editorial databases back, and one feeds XML straight to
 * PMResponsesParser.
 */
package com.velvotro.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvotro.android.AppTestSupport;
import com.velvotro.android.data.PMCoreModelsDBAdapter;
import com.velvotro.android.data.PMEditorialModelsDBAdapter;
import com.velvotro.android.data.parsers.PMResponsesParser;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.R;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import stubs.publisher.PublisherServer;

/**
 * The app's requests to the publisher's server, through PMMobileReqRes and the models parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class PMMobileReqResTest {

	private Context context;
	private File content;
	private PublisherServer server;

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		content = AppTestSupport.copyOfSampleContent();
		server = AppTestSupport.startServer(context, content);
		AppTestSupport.seedSyncPoints(context);
		// The singleton is created with the context and the id collection before the static
		// mobileReq call below.
		PMMobileReqRes.instance(context, PMIDCollections.sqlCollection);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("publication_shortname", "lcf"));
		form.add(new BasicNameValuePair("device_id", "device-1"));
		// Module "core", request "activation". The hash is read from the first response's map.
		String hash = (String) PMMobileReqRes.mobileReq(form, "core", "activation", "0").get(0).get("subscription_hash");
		// commit writes the preference synchronously, so it is in place before any refresh reads
		// it.
		context.getSharedPreferences("lcfPreferences", 0).edit().putString("subHash", hash).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private ArrayList<Hashtable> topSections() {
		// The adapter is closed in finally even when the query throws. A null result means no top
		// sections, which the refused-sync test relies on.
		PMCoreModelsDBAdapter core = new PMCoreModelsDBAdapter(context).open();
		try {
			return core.fetchModelsArray(context.getString(R.sqlquery.EnableTopParentSectionsFLAT), new String[] {}, "Top");
		} finally {
			core.close();
		}
	}

	@Test
	public void theBaseUpdateStoresTheServersSectionsAndArticles() throws Exception {
		// refresh reports whether the sync succeeded.
		boolean synced = PMMobileReqRes.instance(context, PMIDCollections.sqlCollection)
				.refresh(context, context.getString(R.sqlquery.SelectSyncPointFlat), PMIDCollections.sqlCollection);

		assertTrue(synced);
		ArrayList<Hashtable> top = topSections();
		assertEquals("News", top.get(0).get("sectionName"));
		assertEquals(6, top.size());
		PMEditorialModelsDBAdapter editorial = new PMEditorialModelsDBAdapter(context).open();
		ArrayList<Hashtable> stubs = editorial.fetchModelsArray(context.getString(R.sqlquery.ArticleStubsBySection),
				new String[] { "1" }, "Stubs");
		editorial.close();
		assertEquals(2, stubs.size());
		// Each row maps a table name to its row. Images sit in an ArrayList of such maps under
		// "images".
		Hashtable stub = (Hashtable) stubs.get(0).get("editorial::articleStub");
		assertEquals("Snow expected across the region this weekend", stub.get("title"));
		Hashtable older = (Hashtable) stubs.get(1).get("editorial::articleStub");
		Hashtable image = (Hashtable) ((Hashtable) ((ArrayList) older.get("images")).get(0)).get("editorial::imageStub");
		assertEquals("The planned harbour bridge", image.get("caption"));
	}

	@Test
	public void aSyncKeepsTextWholeWhereCharactersCrossTheReadBuffer() throws Exception {
		// three bytes a character: of any three reads in a row, at least two end inside one
		StringBuilder summary = new StringBuilder();
		// 1500 euro signs make 4500 UTF-8 bytes.
		while (summary.length() < 1500) {
			summary.append('\u20ac');
		}
		// The charset is given explicitly, so the file holds UTF-8 whatever the platform default
		// is.
		Files.write(new File(content, "articles/120.properties").toPath(), Arrays.asList("title=Prices",
				"summary=" + summary, "publishTime=1765472400", "sectionIDs=1", "priority=0"), StandardCharsets.UTF_8);

		PMMobileReqRes.instance(context, PMIDCollections.sqlCollection)
				.refresh(context, context.getString(R.sqlquery.SelectSyncPointFlat), PMIDCollections.sqlCollection);

		assertEquals(Arrays.asList(summary.toString()), AppTestSupport.query(context, AppTestSupport.EDITORIAL_DB,
				"SELECT summary FROM 'editorial::articleStub' WHERE _id = 120"));
	}

	@Test
	public void aResponseWithAnElementOfNoKnownMeaningKeepsItsKeys() throws Exception {
		PMResponsesParser parser = new PMResponsesParser();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The parser is registered as a namespace-aware SAX content handler.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(parser);
		// The note element has no known meaning. The key's name and value attributes must still
		// land in the response map.
		reader.parse(new InputSource(new StringReader("<mobilereq><responses><response><key name=\"symbol\" value=\"ACME\"/>"
				+ "<note>delayed</note></response></responses></mobilereq>")));

		assertEquals("ACME", parser.getResponses().get(0).get("symbol"));
	}

	@Test
	public void aRefusedSyncGivesUpAndStoresNothing() throws Exception {
		server.refuseWith(503);

		boolean synced = PMMobileReqRes.instance(context, PMIDCollections.sqlCollection)
				.refresh(context, context.getString(R.sqlquery.SelectSyncPointFlat), PMIDCollections.sqlCollection);

		assertFalse(synced);
		// A null result shows that the refused sync wrote no sections.
		assertNull(topSections());
	}
}
