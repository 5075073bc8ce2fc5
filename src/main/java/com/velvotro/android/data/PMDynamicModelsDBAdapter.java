package com.velvotro.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velvotro.android.config.PMLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Database access helper for the dynamic models: layout models, data models
 * and the images referenced by them.
 */
public class PMDynamicModelsDBAdapter {
	/**
	 * The table names contain "::", so every statement wraps them in single quotes. Keep that
	 * quoting whenever a new query is added.
	 */
	static private String dynamicData = "dynamic::data";
	static private String dynamicLayout = "dynamic::layout";
	static private String dynamicImages = "dynamic::images";
	static private String dynamicItems;
	static private String dynamicItemsLink;
	static private String dynamicItemTypes;

	// database creation SQL statement
	private static final String CREATE_TABLE_DYNAMIC_DATA = "CREATE TABLE '"
			+ dynamicData
			+ "' (_id TEXT PRIMARY KEY , value TEXT NOT NULL, creationTime bigint, parentURL TEXT, expired int, updateTime DATETIME DEFAULT CURRENT_TIMESTAMP)";
	private static final String CREATE_TRIGGER_DYNAMIC_DATA_UPDATE = "CREATE TRIGGER UPDATE_DATA "
			+ "BEFORE UPDATE ON '"
			+ dynamicData
			+ "' "
			+ "BEGIN"
			+ "	UPDATE '"
			+ dynamicData
			+ "' SET updateTime = datetime('now', 'localtime')"
			+ " WHERE	rowid = new.rowid;"
			+ "END";
	private static final String CREATE_TRIGGER_DYNAMIC_DATA_INSERT = "CREATE TRIGGER INSERT_DATA "
			+ "AFTER INSERT ON '"
			+ dynamicData
			+ "' "
			+ "BEGIN"
			+ "	UPDATE '"
			+ dynamicData
			+ "' SET updateTime = datetime('now', 'localtime')"
			+ " WHERE	rowid = new.rowid;"
			+ "END";

	// database creation SQL statement
	private static final String CREATE_TABLE_DYNAMIC_LAYOUT = "CREATE TABLE '"
			+ dynamicLayout
			+ "' (_id TEXT PRIMARY KEY , value TEXT NOT NULL, creationTime bigint, version int, forupdate boolean, updateTime DATETIME DEFAULT CURRENT_TIMESTAMP)";
	private static final String CREATE_TRIGGER_DYNAMIC_LAYOUT_UPDATE = "CREATE TRIGGER UPDATE_LAYOUT "
			+ "BEFORE UPDATE ON '"
			+ dynamicLayout
			+ "' "
			+ "BEGIN"
			+ "	UPDATE '"
			+ dynamicLayout
			+ "' SET updateTime = datetime('now', 'localtime')"
			+ " WHERE	rowid = new.rowid;"
			+ "END";
	private static final String CREATE_TRIGGER_DYNAMIC_LAYOUT_INSERT = "CREATE TRIGGER INSERT_LAYOUT "
			+ "AFTER INSERT ON '"
			+ dynamicLayout
			+ "' "
			+ "BEGIN"
			+ "	UPDATE '"
			+ dynamicLayout
			+ "' SET updateTime = datetime('now', 'localtime')"
			+ " WHERE	rowid = new.rowid;" + "END";

	// In dynamic case it will be needed to have a table of images
	private static final String CREATE_TABLE_DYNAMIC_IMAGES = "CREATE TABLE '"
			+ dynamicImages
			+ "' (_id TEXT NOT NULL, imagename TEXT NOT NULL PRIMARY KEY)";

	private DynamicDatabaseHelper mDynamicDbHelper;
	private SQLiteDatabase mDbDynamic;
	private boolean mDbIsOpen;
	/**
	 * The context is static, so the most recently constructed adapter's context is used by every
	 * instance's open calls.
	 */
	private static Context mCtx = null;

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public PMDynamicModelsDBAdapter(Context ctx) {
		// The constructor does not open the database. open() or openWritable() must be called
		// before any other method.
		mCtx = ctx;
		mDbIsOpen = false;
	}

	/**
	 * Store every entry of the given table as a data model belonging to the
	 * given parent URL. Existing entries are updated.
	 * 
	 * @param data
	 *            data model ids mapped to their values
	 * @param parentURL
	 *            the URL the data models belong to
	 */
	synchronized public void addDynamicDataModel(Hashtable data, String parentURL) {

		ContentValues modelValues;

		// An empty table writes nothing. Each entry gets the same parentURL, its own creation
		// time, and is reset to not expired.
		Enumeration e = data.keys();
		while (e.hasMoreElements()) {
			modelValues = new ContentValues();
			String currentKey = (String) e.nextElement();
			modelValues.put("_id", currentKey);
			modelValues.put("value", (String) data.get(currentKey));
			modelValues.put("creationTime", System.currentTimeMillis());
			modelValues.put("parentURL", parentURL);
			modelValues.put("expired", 0);
			// Holding a reference keeps the database from being released while this entry is
			// checked and written. Every acquire must be paired with the release below.
			mDbDynamic.acquireReference();

			// Every lookup matches _id exactly, so a key with "%" or "_" finds only its own row.
			if (!isSingleDataModelAvailable(currentKey))
				mDbDynamic.insert("'" + dynamicData + "'", null, modelValues);
			else {
				mDbDynamic.update("'" + dynamicData + "'", modelValues,
						"_id = ?", new String[] { String.valueOf(currentKey) });
			}
			mDbDynamic.releaseReference();
		}
	}

	/**
	 * Store a layout model, or update it if a model with the same key is
	 * already available.
	 * 
	 * @param data
	 *            table holding the "key", "value" and "version" of the model
	 */
	public void addDynamicLayoutModel(Hashtable data) {
		ContentValues modelValues = null;

		// We need to check if the URL already exist and just update it
		String currentKey = (String) data.get("key");

		// In order to have the inline update we setup the content values here
		modelValues = new ContentValues();
		modelValues.put("_id", currentKey);
		modelValues.put("value", (String) data.get("value"));

		modelValues.put("version", (String) data.get("version"));
		// Storing a model always clears the pending-update mark.
		modelValues.put("forupdate", 0);
		modelValues.put("creationTime", System.currentTimeMillis());

		// Availability ignores rows pending update, so whether this inserts or updates depends on
		// forupdate as well as on the key.
		if (!isModelAvailable(currentKey))
			mDbDynamic.insert("'" + dynamicLayout + "'", null, modelValues);
		else {
			// update in a single statement
			mDbDynamic.update("'" + dynamicLayout + "'", modelValues,
					"_id = ?", new String[] { String.valueOf(currentKey) });
		}
	}

	/**
	 * Store a reference to an image unless it is already stored.
	 * 
	 * @param imageID
	 *            id of the model the image belongs to
	 * @param imageURL
	 *            name of the image
	 */
	public void addImage(String imageID, String imageURL) {
		ContentValues imageValues = null;
		// Image names are the primary key, so each name is stored at most once. The first _id to
		// add it keeps it.
		if (!isImageAvailable(imageURL)) {
			imageValues = new ContentValues();
			imageValues.put("_id", imageID);
			imageValues.put("imagename", imageURL);

			mDbDynamic.insert("'" + dynamicImages + "'", null, imageValues);
		}
	}

	/**
	 * Close the database that is open for this adapter
	 */
	public void close() {
		mDbIsOpen = false;
		// After this, the adapter must be reopened before further calls.
		mDbDynamic.close();
	}

	/**
	 * Delete the images with the given id
	 * 
	 * @param sqlID
	 *            id of images to delete
	 */
	public void deleteImage(String sqlID) {
		PMLog.v("Delete Image: " + sqlID);

		Cursor query = mDbDynamic.rawQuery("Select imagename from '"
				+ dynamicImages + "' where _id = ?",
				new String[] { String.valueOf(sqlID) });
		query.moveToFirst();
		while (!query.isAfterLast()) {
			File deleteFile = new File(query.getString(0));
			// The file is removed now, as its rows are.
			deleteFile.delete();
			query.moveToNext();
		}
		query.deactivate();
		query.close();
		// The rows are removed after the file names were read, because the names are needed to
		// find the files.
		mDbDynamic.execSQL("Delete from '" + dynamicImages + "' where _id=?",
				new Object[] { sqlID });
	}

	/**
	 * Mark the data models of the given URL that are older than a week as
	 * expired, and reset the layout version if any of them expired.
	 * 
	 * @param URL
	 *            the parent URL of the data models
	 */
	public void expireLayoutIfDataExpired(String URL) {
		Hashtable updateTimes = getDataModelUpdateTime(URL);
		Enumeration e = updateTimes.keys();
		boolean expired = false;
		while (e.hasMoreElements()) {
			String dynamicID = (String) e.nextElement();
			String creationTime = (String) updateTimes.get(dynamicID);
			// 604800000 ms is one week (7 × 24 × 60 × 60 × 1000). creationTime comes back as a
			// string of epoch milliseconds, so it is parsed before the subtraction.
			if (System.currentTimeMillis() - Long.valueOf(creationTime) > 604800000L) {
				mDbDynamic.execSQL("update '" + dynamicData
						+ "' set expired = 1 where _id=?",
						new Object[] { dynamicID });
				expired = true;
			}
		}
		// The layout version is reset only once, however many data models expired in this pass.
		if (expired)
			setExpirationVersion(URL);
	}

	/**
	 * Opens the "dynamicDB" database and creates its three tables.
	 */
	private static class DynamicDatabaseHelper extends SQLiteOpenHelper {

		DynamicDatabaseHelper(Context context) {
			// Raising the version number makes onUpgrade run on existing installs, which drops
			// every stored model and image reference.
			super(context, "dynamicDB", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(CREATE_TABLE_DYNAMIC_DATA);

			db.execSQL(CREATE_TABLE_DYNAMIC_LAYOUT);

			db.execSQL(CREATE_TABLE_DYNAMIC_IMAGES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("PolarMobile lcf: ",
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion
							+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS '" + dynamicData + "'");
			db.execSQL("DROP TABLE IF EXISTS '" + dynamicLayout + "'");
			db.execSQL("DROP TABLE IF EXISTS '" + dynamicImages + "'");
			// The tables are recreated empty, with the same schema as a fresh install.
			onCreate(db);
		}
	}

	/**
	 * Return the URLs of all stored layout models
	 * 
	 * @return list of all layout model URLs
	 */
	public ArrayList<String> getAllDynamicURLS() {

		// creationTime is selected but not read; only the _id column is returned.
		Cursor query = mDbDynamic.rawQuery("Select _id,creationTime from '"
				+ dynamicLayout + "'", new String[] {});
		query.moveToFirst();
		ArrayList<String> results = new ArrayList<String>();

		while (!query.isAfterLast()) {
			results.add(query.getString(0));
			query.moveToNext();
		}
		query.deactivate();
		query.close();
		return results;
	}

	public String getDataCreationTime(String dynamicID) {
		String result = null;
		Cursor query = mDbDynamic.rawQuery("Select creationTime from '"
				+ dynamicData + "' where _id = ?",
				new String[] { String.valueOf(dynamicID) });
		query.moveToFirst();
		while (!query.isAfterLast()) {
			result = query.getString(0);
			query.moveToNext();
		}
		query.deactivate();
		query.close();
		return result;
	}

	public Hashtable getDataModel(String URL) {

		Hashtable result = null;
		try {
			result = new Hashtable();
			Cursor query = mDbDynamic.rawQuery("Select _id,value from '"
					+ dynamicData + "' where parentURL = ?",
					new String[] { String.valueOf(URL) });
			// One row with unparsable JSON makes the whole result null, not just that entry.
			query.moveToFirst();

			while (!query.isAfterLast()) {
				JSONObject dataresult = new JSONObject(query.getString(1));
				result.put(query.getString(0), dataresult);
				query.moveToNext();
			}
			query.deactivate();
			query.close();
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	public JSONObject getDataModelSingle(String dynamicDataID) {

		JSONObject result = null;
		try {
			Cursor query = mDbDynamic.rawQuery("Select value from '"
					+ dynamicData + "' where _id = ?",
					new String[] { String.valueOf(dynamicDataID) });
			query.moveToFirst();

			while (!query.isAfterLast()) {
				result = new JSONObject(query.getString(0));
				query.moveToNext();
			}
			query.deactivate();
			query.close();
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	public Hashtable getDataModelUpdateTime(String URL) {

		Hashtable result = null;
		try {
			result = new Hashtable();
			Cursor query = mDbDynamic.rawQuery("Select _id,creationTime from '"
					+ dynamicData + "' where parentURL = ?",
					new String[] { String.valueOf(URL) });
			// On any query error this returns null rather than an empty table.
			query.moveToFirst();

			while (!query.isAfterLast()) {
				result.put(query.getString(0), query.getString(1));
				query.moveToNext();
			}
			query.deactivate();
			query.close();
		} catch (Exception e) {
			PMLog.e("getDataModelUpdateTime: Error in query ", e);

			result = null;
		}
		return result;
	}

	/**
	 * Return the layout model stored for the given URL.
	 * 
	 * @param URL
	 *            the URL of the layout model
	 * @param pending
	 *            whether models marked for update are included
	 * @return the layout model, or null if none could be read
	 */
	public JSONObject getLayoutModel(String URL, boolean pending) {
		// When no row matches, the empty string fails JSON parsing and the method returns null.
		// Callers therefore get null both for "absent" and for "unreadable".
		String result = "";

		Cursor query;
		if (!pending)
			query = mDbDynamic.rawQuery("Select value from '" + dynamicLayout
					+ "' where _id = ? and forupdate != 1",
					new String[] { String.valueOf(URL) });
		else
			query = mDbDynamic.rawQuery("Select value from '" + dynamicLayout
					+ "' where _id = ?", new String[] { String.valueOf(URL) });

		query.moveToFirst();

		// If several rows match the pattern, only the last one is kept. The same applies to the
		// other single-value readers.
		while (!query.isAfterLast()) {
			result = query.getString(0);
			query.moveToNext();
		}
		query.deactivate();
		query.close();
		JSONObject livereturn = null;
		try {
			livereturn = new JSONObject(result);
		} catch (Exception e) {
			// sometimes this happens...
			livereturn = null;
		}
		return livereturn;
	}

	public String getLayoutVersion(String URL) {

		Cursor query = mDbDynamic.rawQuery("Select version from '"
				+ dynamicLayout + "' where _id = ?",
				new String[] { String.valueOf(URL) });
		query.moveToFirst();
		String result = null;
		while (!query.isAfterLast()) {
			result = query.getString(0);
			query.moveToNext();
		}
		query.deactivate();
		query.close();
		return result;
	}

	public boolean isDataModelAvailable(String parentURL)
			throws SQLException {

		Cursor cursor = mDbDynamic.query("'" + dynamicData + "'",
				new String[] { "parentURL" }, "parentURL = ?",
				new String[] { String.valueOf(parentURL) }, null, null, null);
		// Only the row count is needed, so the cursor is never moved.
		boolean result = (cursor.getCount() != 0);
		cursor.deactivate();
		cursor.close();
		return result;
	}

	public boolean isImageAvailable(String URL) {

		Cursor query = mDbDynamic.query("'" + dynamicImages + "'",
				new String[] { "imageName" }, "imageName = ?",
				new String[] { String.valueOf(URL) }, null, null, null);
		boolean result = (query.getCount() != 0);
		query.deactivate();
		query.close();
		return result;
	}

	public boolean isModelAvailable(String URL)
			throws SQLException {

		// Rows marked forupdate = 1 are not counted as available here.
		Cursor cursor = mDbDynamic.query("'" + dynamicLayout + "'",
				new String[] { "_id" }, "_id = ? and forupdate != 1",
				new String[] { String.valueOf(URL) }, null, null, null);
		boolean result = (cursor.getCount() != 0);
		cursor.deactivate();
		cursor.close();
		return result;
	}

	public boolean isSingleDataModelAvailable(String ID) {

		Cursor cursor = mDbDynamic.query("'" + dynamicData + "'",
				new String[] { "_id" }, "_id = ?",
				new String[] { String.valueOf(ID) }, null, null, null);
		boolean result = (cursor.getCount() != 0);
		cursor.deactivate();
		cursor.close();
		return result;
	}

	/**
	 * Open the dynamic models database for reading. If it does not exist yet
	 * it is created.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public PMDynamicModelsDBAdapter open() throws SQLException {
		mDynamicDbHelper = new DynamicDatabaseHelper(mCtx);
		// A readable database is normally still writable unless storage prevents it. The write
		// methods rely on that when this variant is used.
		mDbDynamic = mDynamicDbHelper.getReadableDatabase();
		mDbDynamic.setLockingEnabled(true);
		mDbIsOpen = true;

		return this;
	}

	public void pruneDataModels() {
		PMLog.v("Deleting expired dynamic data models...");
		// This deletes only rows that expireLayoutIfDataExpired has flagged. Age alone deletes
		// nothing.
		mDbDynamic.execSQL("DELETE from '" + dynamicData + "' where expired = 1");
	}

	public void setExpirationVersion(String URL) {
		PMLog.v("setExpirationVersion: Setting version of model @" + URL
				+ "to '0' for full refresh");
		// Version 0 makes the next comparison against a server version treat the layout as
		// outdated and refresh it fully.
		mDbDynamic.execSQL("update '" + dynamicLayout
				+ "' set version = 0 where _id=?", new Object[] { URL });
	}

	/**
	 * Open the dynamic models database for writing. If it does not exist yet
	 * it is created.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public PMDynamicModelsDBAdapter openWritable() throws SQLException {
		mDynamicDbHelper = new DynamicDatabaseHelper(mCtx);
		mDbDynamic = mDynamicDbHelper.getWritableDatabase();
		mDbDynamic.setLockingEnabled(true);

		return this;
	}
}
