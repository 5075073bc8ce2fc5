package com.velvotro.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.AppStart;
import com.velvotro.android.lcf.core.data.PMModelsParser;

import java.io.File;
import java.lang.reflect.Field;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import stubs.publisher.PublisherServer;

/**
 * What the tests share: the publisher's server of stubs/ with its sample content, the setting that
 * points the app at it, and a reset of the app's singletons, which Robolectric keeps between tests.
 */
public class AppTestSupport {

	public static final File SAMPLE_CONTENT = new File("stubs/publisher/content");

	/**
	 * Each pair is a class and a static field that resetSingletons sets to null. A renamed field
	 * makes every test fail with NoSuchFieldException. A singleton missing here carries its state
	 * from one test into the next.
	 */
	private static final String[][] SINGLETONS = {
			{ "com.velvotro.android.config.PMConfig", "_instance" },
			{ "com.velvotro.android.network.PMMobileReqRes", "_instance" },
			{ "com.velvotro.android.client.dataaccess.PMDataAccess", "_instance" },
			{ "com.velvotro.android.client.dataaccess.PMDataAccessService", "_instance" },
			{ "com.velvotro.android.auth.PMPaidContent", "_instance" },
			{ "com.velvotro.android.lcf.activities.core.PMEditorialListAdView", "mBoundDataService" } };

	/** Starts the server on a free loopback port and points the app at it. */
	public static PublisherServer startServer(Context context) throws Exception {
		return startServer(context, SAMPLE_CONTENT);
	}

	/** The same, serving the content of the given folder. */
	public static PublisherServer startServer(Context context, File content) throws Exception {
		// Reset before the server starts, so no singleton keeps the previous test's server
		// address.
		resetSingletons();
		// Port 0 takes a free port. A fresh temporary folder gives each server its own state.
		PublisherServer server = new PublisherServer(content, 0,
				Files.createTempDirectory("publisher-state").toFile()).start();
		// commit() writes synchronously, so the override is stored before the app reads it.
		// PM.getBaseURL and getDynamicUrl then point at this server.
		context.getSharedPreferences("lcfPreferences", 0).edit().putString("baseURLOverride", server.baseUrl()).commit();
		return server;
	}

	/** A copy of the sample content that a test may change. */
	public static File copyOfSampleContent() throws Exception {
		final Path copy = Files.createTempDirectory("publisher-content");
		Files.walkFileTree(SAMPLE_CONTENT.toPath(), new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// Each folder is created before the files inside it are copied.
				Files.createDirectories(copy.resolve(SAMPLE_CONTENT.toPath().relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.copy(file, copy.resolve(SAMPLE_CONTENT.toPath().relativize(file).toString()));
				return FileVisitResult.CONTINUE;
			}
		});
		return copy.toFile();
	}

	public static final String CORE_DB = "universal_db.sqlite";
	public static final String EDITORIAL_DB = "editorial_db.sqlite";

	/** The first column of the rows that the query finds in one of the app's databases. */
	public static List<String> query(Context context, String database, String sql, String... args) {
		// Opened read-only and closed before returning. The database must already exist, or
		// openDatabase throws. A NULL column is returned as null.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(database).getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, args);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		db.close();
		return values;
	}

	/**
	 * Asserts a column of the article's stub, which the app writes from threads of its own: the value
	 * is read again, for up to ten seconds, until it is the expected one.
	 */
	public static void assertArticleStub(String expected, Context context, String column, String articleId)
			throws Exception {
		// column is put into the SQL text, so it must be a column name chosen by the test.
		String sql = "SELECT " + column + " FROM 'editorial::articleStub' WHERE _id = ?";
		AppStart.waitFor(() -> query(context, EDITORIAL_DB, sql, articleId).contains(expected));
		// Read again after waiting, so a timeout still fails with the actual value in the message.
		List<String> values = query(context, EDITORIAL_DB, sql, articleId);
		// No row is reported as null.
		assertEquals(expected, values.isEmpty() ? null : values.get(0));
	}

	/** The device has no mobile network, and Wi-Fi is connected. */
	public static void useWiFiAlone(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null NetworkInfo means the device has no mobile network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	public static void resetSingletons() throws Exception {
		for (String[] s : SINGLETONS) {
			Field f = Class.forName(s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			// The fields are static, so the target object is null.
			f.set(null, null);
		}
	}

	/** The first-run seed of the sync points, as activation parses it. */
	public static void seedSyncPoints(Context context) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(new PMModelsParser(context, false, null));
		reader.parse(new InputSource(context.getResources().openRawResource(R.raw.sync_points)));
	}
}
