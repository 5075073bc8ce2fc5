/*
 * Keeps editorial content models (article stubs and bodies, image and video stubs, news alerts,
 * content priorities and related content) in a local SQLite database, with one table per model
 * name so that a model's name picks its table. Callers must call open() or openWritable() before
 * any other method, because every query goes through the shared mDbEditorial handle. addModel
 * turns a model's flat key/value property list into one or more rows. The fetch methods turn query
 * results back into Hashtables. deleteExpiredModels reads section limits from the core models
 * database, prunes article stubs per section, then removes image and body rows, and their files,
 * whose article stub is gone.
 */
package com.velvotro.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velvotro.android.config.PMLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class PMEditorialModelsDBAdapter {
	private static final String EDITORIAL_DATABASE_NAME = "editorial_db.sqlite";
	private static final String VIDEO_STUB_TABLE = "editorial::videoStub";
	private static final String IMAGE_STUB_TABLE = "editorial::imageStub";
	private static final String ARTICLE_STUB_TABLE = "editorial::articleStub";
	private static final String VSTUB_TO_SECTION = "editorial::vstubToSection";
	private static final String ARTICLE_BODY_TABLE = "editorial::articleBody";
	private static final String NEWS_ALERT_TABLE = "editorial::newsAlert";
	private static final String CONTENT_PRIORITY_TABLE = "editorial::contentPriority";
	private static final String RELATED_CONTENT_TABLE = "editorial::relatedContent";
	
	private static final int MODEL_COLUMN_ID_INDEX = 0;
	private static final int MODEL_COLUMN_NAME_INDEX = 1;
	private static final int MODEL_COLUMN_UPDATETIME_INDEX = 2;
	private static final int MODEL_COLUMN_EXPIRERELATIVE_INDEX = 3;
	
	/**
	 * Per-table list of the property keys addModel may copy into a row, keyed by table name. Names
	 * must match the columns in the CREATE statements below. If a model name has no entry, the
	 * lookup returns null and throws once a plain property is met, so that model is logged and not
	 * inserted.
	 */
	private static Hashtable<String,ArrayList> tablesColumns = new Hashtable<String,ArrayList>();
	static
	{
		ArrayList<String> mColumns = new ArrayList<String>();
		mColumns.add("_id");
		mColumns.add("name");
		mColumns.add("expireRelative");	
		mColumns.add("updateTime");
		tablesColumns.put("editorial::common",mColumns);
		
		mColumns = new ArrayList<String>();
		mColumns.add("pageNumber");
		mColumns.add("articleStubID");
		mColumns.add("content");
		tablesColumns.put("editorial::articleBody",mColumns);

		mColumns = new ArrayList<String>();
		mColumns.add("_bookmarked");
		mColumns.add("desktopLink");
		mColumns.add("_read");
		mColumns.add("_userDeleted");
		mColumns.add("sectionIDs");
		mColumns.add("totalPages");
		mColumns.add("title");
		mColumns.add("publishTime");
		mColumns.add("summary");
		mColumns.add("author");
		mColumns.add("viewType");
		tablesColumns.put("editorial::articleStub",mColumns);
		
		mColumns = new ArrayList<String>();
		mColumns.add("sectionID");
		mColumns.add("priority");
		mColumns.add("modelType");
		mColumns.add("modelID");
		tablesColumns.put("editorial::contentPriority",mColumns);
		
		mColumns = new ArrayList<String>();
		mColumns.add("caption");
		mColumns.add("timestamp");
		mColumns.add("modelType");
		mColumns.add("modelID");
		mColumns.add("hasThumb");
		mColumns.add("hasMedium");
		mColumns.add("hasFull");
		mColumns.add("ordinal");
		mColumns.add("inline");
		tablesColumns.put("editorial::imageStub",mColumns);
		
		mColumns = new ArrayList<String>();
		mColumns.add("sectionIDs");
		mColumns.add("publishTime");
		mColumns.add("content");
		tablesColumns.put("editorial::newsAlert",mColumns);
		
		mColumns = new ArrayList<String>();
		mColumns.add("sourceModel");
		mColumns.add("sourceID");
		mColumns.add("destinationModel");
		mColumns.add("destinationIDs");
		tablesColumns.put("editorial::relatedContent",mColumns);
		
		mColumns = new ArrayList<String>();
		mColumns.add("title");
		mColumns.add("summary");
		mColumns.add("length");
		mColumns.add("lowURL");
		mColumns.add("medURL");
		mColumns.add("highURL");
		mColumns.add("publishTime");
		mColumns.add("sectionIDs");
		mColumns.add("_read");
		tablesColumns.put("editorial::videoStub",mColumns);
	}
	

	private static final String PROPERTY_COLUMN_MODEL_NAME = "model_name";	
	private static final String PROPERTY_COLUMN_MODEL_ID = "model_id";
	private static final String PROPERTY_COLUMN_KEY = "key";
	private static final String PROPERTY_COLUMN_VALUE = "value";

	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs, which drops
	 * and recreates all seven tables.
	 */
	private static final int DATABASE_VERSION = 2;

	private final Context mCtx;

	private static class EditorialDatabaseHelper extends SQLiteOpenHelper {
		EditorialDatabaseHelper(Context context) {
			super(context, EDITORIAL_DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_EDITORIAL_A_BODY);
			db.execSQL(TABLE_EDITORIAL_A_STUB);
			db.execSQL(TABLE_EDITORIAL_C_PRIORITY);
			db.execSQL(TABLE_EDITORIAL_I_STUB);

			db.execSQL(TABLE_EDITORIAL_N_ALERT);
			db.execSQL(TABLE_EDITORIAL_R_CONTENT);
			db.execSQL(TABLE_EDITORIAL_V_STUB);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log
					.w(
							"PolarMobile lcf: ",
							"Upgrading database from version " + oldVersion
									+ " to " + newVersion
									+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + "'" + ARTICLE_BODY_TABLE + "'");
			db
					.execSQL("DROP TABLE IF EXISTS " + "'" + ARTICLE_STUB_TABLE
							+ "'");
			db.execSQL("DROP TABLE IF EXISTS " + "'" + CONTENT_PRIORITY_TABLE
					+ "'");
			db.execSQL("DROP TABLE IF EXISTS " + "'" + IMAGE_STUB_TABLE + "'");
			db.execSQL("DROP TABLE IF EXISTS " + "'" + NEWS_ALERT_TABLE + "'");
			db.execSQL("DROP TABLE IF EXISTS " + "'" + RELATED_CONTENT_TABLE
					+ "'");
			db.execSQL("DROP TABLE IF EXISTS " + "'" + VIDEO_STUB_TABLE + "'");

			onCreate(db);
		}
	}

	private EditorialDatabaseHelper mEditorialDbHelper;
	private SQLiteDatabase mDbEditorial;
	private boolean mDbIsOpen;
	/**
	 * Selecting name before * puts the model name in column 0 and the table's first column, _id,
	 * in column 1, which is the layout fetchModelsArray expects. The query returns only the newest
	 * non-inline image (highest _id) attached to the given article stub.
	 */
	private static final String IMAGE_STUB_BY_ARTICLE = "SELECT name,* FROM 'editorial::imageStub' WHERE modelType='editorial::articleStub' AND modelID=? AND inline = 0 ORDER BY _id desc LIMIT 1";
	private static final String IMAGE_STUB_BY_VIDEO = "SELECT name,* FROM 'editorial::imageStub' WHERE modelType='editorial::videoStub' AND modelID=? AND inline = 0 ORDER BY _id desc LIMIT 1";

	// Constructor - takes the context to allow the database to be
	// opened/created
	// @param ctx the Context within which to work

	public PMEditorialModelsDBAdapter(Context ctx) {
		mCtx = ctx;
		mDbIsOpen = false;
	}

	/**
	 * Model names contain "::", which SQLite does not accept in a bare identifier, so they are
	 * double-quoted with any embedded quote doubled, e.g. editorial::videoStub becomes
	 * "editorial::videoStub".
	 */
	private static String quoteIdentifier(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Returns true when the model's _id was not stored before and false when an existing row was
	 * replaced, including when the insert then fails inside the try block.
	 */
	public boolean addModel(PMModel model) {
		String name = model.getName();
		int id = model.getId();
		String updateTime = model.getUpdateTime();
		// The expireRelative column receives the value of getExpireAbsolute().
		long expireRelative = model.getExpireAbsolute();
		ArrayList<String> modelProp = model.getModelPropArr();
		ArrayList<String> mutablePropList = null;
		boolean insMode = true; // true is insert , false is update

		try {
			ContentValues iVal = new ContentValues();
			boolean exists = isModelAvailable(id, name);

			if (exists) {
				if (name.equals(VIDEO_STUB_TABLE))
				{
					System.out.println("Video");
				}
				// The user-set flags of an article stub live only locally, so they are read before
				// the old row is deleted. Putting them into iVal first keeps the property loop
				// from overwriting them, because it only fills keys that are still null.
				if (name.equals(ARTICLE_STUB_TABLE))
				{
					Hashtable<String, Integer> localProps = getLocalColumns(id, name);
					iVal.put("_bookmarked", localProps.get("_bookmarked"));
					iVal.put("_read", localProps.get("_read"));
					iVal.put("_userDeleted", localProps.get("_userDeleted"));
				}
				// Replacing is delete-then-insert, and deleteModel removes rows with this _id in
				// every section, so all per-section copies are rebuilt from the incoming
				// properties.
				deleteModel(id, name);
				insMode = false;
			}
			else
				insMode = true;
			iVal.put("_id", id);
			iVal.put("name", name);
			iVal.put("updateTime", updateTime);
			iVal.put("expireRelative", expireRelative);
			
			boolean isMultiProp = false; // special properties can have multiple
			// records - handle those differently
			String key;
			String value;
			// modelProp alternates key and value, e.g. [title, T, summary, S]. An odd-sized list
			// throws on get(i + 1), and the catch below logs it.
			for (int i = 0; i < modelProp.size(); i += 2) {
				key = modelProp.get(i);
				value = modelProp.get(i + 1);
				// Inside a <listcsv> ... </listcsv> block only the values are kept. The first
				// value names a column, and each later value becomes a separate row. A new
				// <listcsv> replaces the list, so only the last block is used.
				if (key.equals("<listcsv>")) { // multi property record begin
					isMultiProp = true;
					mutablePropList = new ArrayList<String>();
					mutablePropList.add(value);
				} else if (key.equals("</listcsv>")) { // end of it
					isMultiProp = false;
				} else if (isMultiProp) {
					mutablePropList.add(value);
				} else {
					// only put a new value if it is not already in the easy
					// property list.
					if (tablesColumns.get(name).contains(key) && iVal.get(key) == null) {
						iVal.put(key, value);										
					}
				}
			}
			/*
			 * Now let handle the strange case where we have rows in the list.
			 * Insert each row as a new record with the rest of the fields as
			 * read only properties
			 */
			if (mutablePropList != null) {
				Iterator iter = mutablePropList.iterator();
				String columnName;
				// Worked example: the list [sectionIDs, 3, 5] inserts two rows that differ only in
				// sectionIDs (3 and 5), matching the (_id, sectionIDs) primary key. A list holding
				// only the column name inserts nothing.
				if (mutablePropList.size() > 1) {
					columnName = (String) iter.next();
					while (iter.hasNext()) {
						String columnValue = (String) iter.next();
						iVal.put(columnName, columnValue);
						// The same ContentValues is reused, so each insert overwrites the single
						// column and keeps every other field, including properties read after the
						// block.
						mDbEditorial.insert(quoteIdentifier(name), null, iVal);
					}
				}
			} else { // Typical case - Just a single row insert.
				mDbEditorial.insert(quoteIdentifier(name), null, iVal);
			}
		} catch (Exception e) {
			e.printStackTrace();
			PMLog.e("Add Model Error: " + e.getMessage(), e);
		}
		return insMode;
	}

	private static final String TABLE_EDITORIAL_A_BODY = "CREATE TABLE "
			+ "'" + ARTICLE_BODY_TABLE + "'" + " ("
			+ "_id INTEGER NOT NULL, " + "name TEXT NOT NULL, "
			+ "updateTime INTEGER, " + "expireRelative INTEGER, "
			+ "articleStubID INTEGER, " + "pageNumber INTEGER, "
			+ "content TEXT, " + "PRIMARY KEY(_id)" + ")";

	/**
	 * The primary key (_id, sectionIDs) lets one article stub be stored once per section. The
	 * three underscore-prefixed flag columns default to 0 so that new stubs start unread,
	 * unbookmarked and not deleted.
	 */
	private static final String TABLE_EDITORIAL_A_STUB = "CREATE TABLE "
			+ "'" + ARTICLE_STUB_TABLE + "'" + " ("
			+ "_id INTEGER NOT NULL, " + "name TEXT NOT NULL, "
			+ "updateTime INTEGER, " + "expireRelative INTEGER, "
			+ "title TEXT, " + "summary TEXT, " + "author TEXT, "
			+ "publishTime INTEGER, " + "desktopLink TEXT, "
			+ "totalPages INTEGER, " + "sectionIDs INTEGER, "
			+ "_userDeleted INTEGER DEFAULT 0, "
			+ "_bookmarked INTEGER DEFAULT 0, " + "_read INTEGER DEFAULT 0, "
			+ "viewType TEXT, " + "PRIMARY KEY(_id,sectionIDs)" + ")";

	private static final String TABLE_EDITORIAL_C_PRIORITY = "CREATE TABLE "
			+ "'" + CONTENT_PRIORITY_TABLE + "'" + " ("
			+ "_id INTEGER NOT NULL, " + "name TEXT NOT NULL, "
			+ "updateTime INTEGER, " + "expireRelative INTEGER, "
			+ "sectionID INTEGER, " + "priority INTEGER, "
			+ "modelType TEXT, " + "modelID INTEGER, " + "PRIMARY KEY(_id)"
			+ ")";

	private static final String TABLE_EDITORIAL_I_STUB = "CREATE TABLE "
			+ "'" + IMAGE_STUB_TABLE + "'" + " ("
			+ "_id INTEGER NOT NULL, " + "name TEXT NOT NULL, "
			+ "updateTime INTEGER, " + "expireRelative INTEGER, "
			+ "caption TEXT, " + "timestamp INTEGER, " + "modelType TEXT, "
			+ "modelID INTEGER, " + "hasThumb INTEGER, "
			+ "hasMedium INTEGER, " + "hasFull INTEGER, " + "ordinal INTEGER, "
			+ "inline INTEGER, " + "PRIMARY KEY(_id)" + ")";

	private static final String TABLE_EDITORIAL_N_ALERT = "CREATE TABLE "
			+ "'" + NEWS_ALERT_TABLE + "'" + " ("
			+ "_id INTEGER NOT NULL, " + "name TEXT NOT NULL, "
			+ "updateTime INTEGER, " + "expireRelative INTEGER, "
			+ "sectionIDs INTEGER, " + "publishTime INTEGER, "
			+ "content TEXT, " + "PRIMARY KEY(_id,sectionIDs)" + ")";

	/**
	 * The key spans every column except expireRelative, so one related-content _id can hold many
	 * source/destination pairs.
	 */
	private static final String TABLE_EDITORIAL_R_CONTENT = "CREATE TABLE "
			+ "'" + RELATED_CONTENT_TABLE + "'" + " ("
			+ "_id INTEGER NOT NULL, " + "name TEXT NOT NULL, "
			+ "updateTime INTEGER, " + "expireRelative INTEGER, "
			+ "sourceModel TEXT, " + "sourceID INTEGER, "
			+ "destinationModel TEXT, " + "destinationIDs INTEGER, "
			+ "PRIMARY KEY(_id,name,updateTime,sourceModel,sourceID,destinationModel,destinationIDs)" + ")";

	private static final String TABLE_EDITORIAL_V_STUB = "CREATE TABLE "
			+ "'" + VIDEO_STUB_TABLE + "'" + " ("
			+ "_id INTEGER NOT NULL, " + "name TEXT NOT NULL, "
			+ "updateTime INTEGER, " + "expireRelative INTEGER, "
			+ "title TEXT, " + "summary TEXT, " + "length TEXT, "
			+ "sectionIDs INTEGER NOT NULL, " + "lowURL TEXT, " + "medURL TEXT, "
			+ "highURL TEXT, " + "publishTime INTEGER, " + "_read INTEGER, "
			+ "PRIMARY KEY(_id, sectionIDs)" + ")";

	/**
	 * This and setTransactionSuccessful and endTransaction wrap the same handle. Changes are
	 * committed only if setTransactionSuccessful is called before endTransaction, otherwise they
	 * are rolled back.
	 */
	public void beginTransaction() {
		mDbEditorial.beginTransaction();
	}

	public void close() {
		mDbIsOpen = false;
		mDbEditorial.close();
	}

	/**
	 * Removes image stubs and article bodies whose owning article stub no longer exists, together
	 * with the files they refer to. Images attached to video stubs are left alone.
	 */
	public void deleteContentWithNoArticleStubs() {

		Cursor cursor = mDbEditorial.rawQuery(
						"SELECT name,_id FROM 'editorial::imageStub' WHERE modelType='editorial::articleStub' AND modelID NOT IN (SELECT DISTINCT (_id) FROM 'editorial::articleStub')", new String[] {});

		if( cursor.moveToFirst() ) {
			while( !cursor.isAfterLast() ) {
				// The files are deleted while the rows still exist, because the rows supply the
				// ids used in the file names. Each orphaned image id has three files, with the
				// infixes _t_, _m_ and _f_.
				mCtx.deleteFile("imageStub_t_"+cursor.getString(1)+".jpg");
				mCtx.deleteFile("imageStub_m_"+cursor.getString(1)+".jpg");
				mCtx.deleteFile("imageStub_f_"+cursor.getString(1)+".jpg");

				cursor.moveToNext();
			}
		}

		cursor.deactivate();
		cursor.close();

		mDbEditorial.execSQL("DELETE FROM 'editorial::imageStub' WHERE modelType='editorial::articleStub' AND modelID NOT IN (SELECT DISTINCT (_id) FROM 'editorial::articleStub');");

		cursor = mDbEditorial.rawQuery(
				"SELECT name,_id,content FROM 'editorial::articleBody' WHERE articleStubID NOT IN (SELECT DISTINCT (_id) FROM 'editorial::articleStub')", new String[] {});

		if( cursor.moveToFirst() ) {
			while( !cursor.isAfterLast() ) {
				// For article bodies, the content column holds the file name to delete rather than
				// the text itself.
				mCtx.deleteFile(cursor.getString(2));

				cursor.moveToNext();
			}
		}

		cursor.deactivate();
		cursor.close();

		mDbEditorial.execSQL("DELETE FROM 'editorial::articleBody' WHERE articleStubID NOT IN (SELECT DISTINCT (_id) FROM 'editorial::articleStub');");
	}

	/*
	 * Delete all models that expire before current time.
	 */
	private static String selectToBeDeletedQuery = " SELECT name,_id" +
			" FROM \"editorial::articleStub\" " +
			" WHERE (expireRelative>0 AND expireRelative<?) " +
			" AND _id NOT IN " +
			"\t(SELECT _id FROM \"editorial::articleStub\" WHERE sectionIDs=? ORDER BY publishTime desc, _id desc LIMIT ?) " +
			" AND _bookmarked='0' AND sectionIDs=? " +
			" UNION " +
			" SELECT name,_id" +
			" FROM \"editorial::articleStub\" " +
			" WHERE _id NOT IN " +
			"\t(SELECT _id FROM \"editorial::articleStub\" WHERE sectionIDs=? ORDER BY publishTime desc LIMIT ?) " +
			" AND _bookmarked='0' AND sectionIDs=? ";

	/**
	 * query runs against the core models database and must return the section id in column 0 and
	 * that section's maximum stub count in column 1. Returns true only if some section had stubs
	 * to prune. The later cleanup runs whatever the result.
	 */
	public boolean deleteExpiredModels(String query) throws SQLException {
		// get a list of section Ids;
		PMCoreModelsDBAdapter mCoreModelDB = new PMCoreModelsDBAdapter(mCtx);

		mCoreModelDB.open();
		boolean success = false;
		Cursor sectionIDs = mCoreModelDB.execRawQuery(query, new String[] {});
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped.
		sectionIDs.moveToFirst();
		StringBuffer sectionIDsCsv = new StringBuffer();
		while (!sectionIDs.isAfterLast()) {
			String sectionId = sectionIDs.getString(0);
			String max = String.valueOf(sectionIDs.getInt(1));
			String[] selectionArgs = new String[] {
					String.valueOf(System.currentTimeMillis()), // current time
					sectionId,
					"3",           // keep the three newest expired items
					sectionId,
					sectionId,
					max,           // keep up to max newest non-bookmarked items
					sectionId};

			Cursor toDelete = mDbEditorial.rawQuery(selectToBeDeletedQuery, selectionArgs);
			if( toDelete.getCount() != 0 ) {
				success = true;
				toDelete.moveToFirst();
				while( !toDelete.isAfterLast() ) {
					// Only the stub's row for this section is removed. Copies of the same _id in
					// other sections stay.
					deleteModelBySection(Integer.parseInt(toDelete.getString(1)), toDelete.getString(0), sectionId);
					toDelete.moveToNext();
				}
			}

			// Builds a SQL list such as (4,7,9) from the section ids seen, used below to remove
			// stubs filed under sections the core database no longer lists.
			if( sectionIDs.isFirst() ) {
				sectionIDsCsv.append("(");
			}
			sectionIDsCsv.append(sectionId);
			if( sectionIDs.isLast() ) {
				sectionIDsCsv.append(")");
			} else {
				sectionIDsCsv.append(",");
			}
			toDelete.deactivate();
			sectionIDs.moveToNext();
		}

		// With no section rows the list is empty, "()", and every stub is in no listed section.
		if( sectionIDsCsv.length() == 0 ) {
			sectionIDsCsv.append("()");
		}
		mDbEditorial.execSQL("DELETE FROM \"editorial::articleStub\" " +
				             "WHERE sectionIDs NOT IN " +
				             sectionIDsCsv.toString() + ";");

		sectionIDs.deactivate();
		sectionIDs.close();
		mCoreModelDB.close();

		// Runs after the stub deletions so that images and bodies of the stubs just removed count
		// as orphans.
		deleteContentWithNoArticleStubs();

		return success;
	}

	/**
	 * Removes every row with this _id in the table, across all sections.
	 */
	public void deleteModel(int id, String modelName) {
		mDbEditorial.execSQL("DELETE FROM " + quoteIdentifier(modelName) + " WHERE _id=" + id + ";");
	}

	public void deleteModelBySection(int id, String modelName, String sectionIds) {

		PMLog.e("============Deleting Model: DELETE FROM '" + modelName + "' WHERE _id=" + id + " AND sectionIDs=" + sectionIds + ";");
		// Only the section id is bound as a parameter. The numeric _id is concatenated and the
		// table name is quoted.
		mDbEditorial.execSQL("DELETE FROM " + quoteIdentifier(modelName) + " WHERE _id=" + id + " AND sectionIDs=?;",
				new Object[] { sectionIds });
	}

	public void  endTransaction() {
		mDbEditorial.endTransaction();
	}

	public Cursor execRawQuery(String queryString, String[] args) {
		return mDbEditorial.rawQuery(queryString, args);
	}

	// fetch models filtered by params
	public ArrayList<Hashtable> fetchModelsArray(String sqlQuery,
			String[] args, String requestId) throws SQLException {
		Cursor mCursor;
		ArrayList<Hashtable> models = null;
		try
		{
			mCursor = mDbEditorial.rawQuery(sqlQuery, args);			
		}
		catch(SQLiteException e)
		{
			PMLog.e("Error fetching models array : ",e);
			return models;
		}

		if (mCursor.moveToFirst() == false) {
			mCursor.deactivate();
			mCursor.close();
		} else {
			models = new ArrayList<Hashtable>();
			while (!mCursor.isAfterLast()) {
				Hashtable modelRef = new Hashtable();
				String mID = mCursor.getString(1);
				String mType = mCursor.getString(0);
				Hashtable model = new Hashtable();
				model.put("name", mType);
				model.put("id", mID);
				model.put("type", "editorial");

				// Article and video stubs get an "images" list filled by a recursive call with the
				// image-stub queries. Those return image stubs, which match neither branch, so the
				// recursion stops one level down. An empty result becomes an empty list instead of
				// null.
				if (mType.equals(ARTICLE_STUB_TABLE)) {
					ArrayList<Hashtable> images = fetchModelsArray(IMAGE_STUB_BY_ARTICLE,
							new String[] { mID }, "ImageStubsByArticleStubId");
					 PMLog.v("Got Image for " + mID);
					if (images == null)
						images = new ArrayList<Hashtable>();
					model.put("images", images);
				}
				if( mType.equals(VIDEO_STUB_TABLE) ) {
					ArrayList<Hashtable> images = fetchModelsArray(IMAGE_STUB_BY_VIDEO,
							new String[] { mID }, "ImageStubsByVideoStubId");
					 PMLog.v("Got Image for " + mID);
					if (images == null)
						images = new ArrayList<Hashtable>();
					model.put("images", images);
				}

				// columns 1 to n are the model properties
				// column 0 has the name
				int inListCsv = mCursor.getColumnCount();
				String fname;
				String fvalue;

				// Copies every column after the name, _id included, under its column name, with
				// SQL NULL stored as an empty string. A column named name, id, type or images
				// overwrites the fixed key of the same name set above.
				for (int i=1; i<inListCsv; i++) {
					fname = mCursor.getColumnName(i);
					fvalue = mCursor.getString(i);
					if (fvalue==null) fvalue = "";
					model.put(fname, fvalue);
				}
			
				modelRef.put(mType, model);
				models.add(modelRef);
				mCursor.moveToNext();
			}
			mCursor.deactivate();
			mCursor.close();
		}

		return models;
	}

	/**
	 * Expects columns in the order id, model, syntax name and payload, and stores them under the
	 * keys name, model, syntax and payload. Returns null when the query finds no rows.
	 */
	public ArrayList<Hashtable> fetchSyncPointsArray(String sqlQuery,
			String[] args, String msg) throws SQLException {
		Cursor mCursor = mDbEditorial.rawQuery(sqlQuery, args);
		ArrayList<Hashtable> models = null;
		if (mCursor.moveToFirst() == false) {
			mCursor.deactivate();
			PMLog.v(" No " + msg + " available");
		} else {
			models = new ArrayList<Hashtable>();
			while (!mCursor.isAfterLast()) {
				Hashtable syncPoint = new Hashtable();
				String id = mCursor.getString(0);
				String model = mCursor.getString(1);
				String name = mCursor.getString(2);
				String value = mCursor.getString(3);
				syncPoint.put("name", id);
				syncPoint.put("model", model);
				syncPoint.put("syntax", name);
				syncPoint.put("payload", value);
				models.add(syncPoint);
				mCursor.moveToNext();
			}
			mCursor.deactivate();
			mCursor.close();
		}
		return models;
	}

	/**
	 * Returns the three local flags of the first row with this _id, or null when there is none.
	 * The table must have those columns, so in the shown schema only the article stub table
	 * qualifies.
	 */
	public Hashtable<String, Integer> getLocalColumns(int localArticleID,
			String tableName) throws SQLException {
		Hashtable<String, Integer> localVals;
		String execStr = "SELECT _userDeleted,_bookmarked,_read FROM "
				+ quoteIdentifier(tableName) + " WHERE _id=" + localArticleID + " LIMIT 1";
		Cursor mCursor = mDbEditorial.rawQuery(execStr, new String[] {});
		if (mCursor.getCount() == 0) {
			localVals = null;
		} else {
			localVals = new Hashtable<String, Integer>();
			// move the cursor to the first row
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				localVals.put("_userDeleted", mCursor.getInt(0));
				localVals.put("_bookmarked", mCursor.getInt(1));
				localVals.put("_read", mCursor.getInt(2));
				mCursor.moveToNext();
			}
		}
		mCursor.deactivate();
		mCursor.close();
		return localVals;
	}	

	public boolean isDbOpen() {
		return mDbIsOpen;
	}

	/**
	 * Checks only _id, so a row in any section counts as present.
	 */
	public boolean isModelAvailable(int modelId, String modelName) throws SQLException {
		String execStr = "SELECT _id FROM " + quoteIdentifier(modelName) + " WHERE _id=" + modelId + " LIMIT 1";
		Cursor isAvailable = mDbEditorial.rawQuery(execStr, new String[] {});
		boolean present = (isAvailable.getCount() != 0);
		isAvailable.deactivate();
		isAvailable.close();
		return present;
	}

	/**
	 * A new helper is built on each call. getReadableDatabase normally returns the same writable
	 * database as getWritableDatabase and falls back to read-only only when the database cannot be
	 * opened for writing.
	 */
	public PMEditorialModelsDBAdapter open() throws SQLException {
		mEditorialDbHelper = new EditorialDatabaseHelper(mCtx);
		mDbEditorial = mEditorialDbHelper.getReadableDatabase();
		mDbEditorial.setLockingEnabled(true);
		mDbIsOpen = true;
		return this;
	}

	/**
	 * Unlike open(), this does not set mDbIsOpen, so isDbOpen reports only opens made through
	 * open().
	 */
	public PMEditorialModelsDBAdapter openWritable() throws SQLException {
		mEditorialDbHelper = new EditorialDatabaseHelper(mCtx);
		mDbEditorial = mEditorialDbHelper.getWritableDatabase();
		mDbEditorial.setLockingEnabled(true);
		return this;
	}

	public void setTransactionSuccessful() {
		mDbEditorial.setTransactionSuccessful();
	}

	/**
	 * Sets one column on every row with this _id, in every section. The table and column names are
	 * quoted and the value is bound as a parameter.
	 */
	public void updatedModel(int id, String name, String fieldname, String val) {
		PMLog.v("updating:" + fieldname + " value:" + val);
		mDbEditorial.execSQL("UPDATE " + quoteIdentifier(name) + " SET " + quoteIdentifier(fieldname) + "=? WHERE _id=" + id + ";",
				new Object[] { val });
	}
}
