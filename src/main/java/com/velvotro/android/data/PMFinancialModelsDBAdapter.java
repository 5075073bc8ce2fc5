package com.velvotro.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;

import java.util.ArrayList;
import java.util.Hashtable;

/** This class is the data model adapter for the financial Data Models.
 *  It uses the SQLite database for 
 *  storing the different models */
public class PMFinancialModelsDBAdapter {
	/** field name for the bookmark flag of a stock */
	private static final String BOOKMARKED = "_bookmarked";

	private static final String CUSTOMIZABLE = "customizable";

	private static final String FINANCIALS_ID = "financialsID";

	private static final String FINANCIAL_DATA = "financialData";

	/** name of the financials table */
	public static final String FINANCIAL_FINANCIALS_TABLE = "finance::financials";

	/** name of the financial items (stocks) table */
	public static final String FINANCIAL_ITEMS_TABLE = "finance::financialItems";

	private static final String FINANCIAL_NAME = "financialName";

	public static final String FINANCIAL_DATABASE_NAME = "financial_db.sqlite";

	private static final int DATABASE_VERSION = 2;

	private static final String ORDINAL = "_ordinal";

	private static final String LOOKUP_HISTORY_NUM_ITEMS = "lookupHistoryNumItems";

	private static final String LOOKUP_HISTORY = "lookupHistory";

	/** field name for the sectionID */
	private static final String SECTION_ID = "sectionID";

	/**
	 * Items are keyed by the pair (_id, sectionID), so one stock id can appear once per section;
	 * the single quotes are needed because the table name contains "::".
	 */
	private static final String CREATE_TABLE_FINANCIAL_ITEMS = "CREATE TABLE '"
			+ FINANCIAL_ITEMS_TABLE
			+ "' ("
			+ "_id BIGINT NOT NULL , "
			+ FINANCIALS_ID
			+ " BIGINT NOT NULL, "
			+ SECTION_ID
			+ " INTEGER NOT NULL , "
			+ CUSTOMIZABLE
			+ " INTEGER NOT NULL  DEFAULT 0, symbol TEXT NOT NULL, exchange TEXT NOT NULL , companyName TEXT NOT NULL , price DOUBLE, netChange DOUBLE, percentChange TEXT, prevClose TEXT, dayOpen TEXT DEFAULT '-', dayHigh TEXT DEFAULT '-', dayLow TEXT DEFAULT '-', volume TEXT, avgVolume TEXT DEFAULT '-', High52 TEXT, Low52 TEXT, mktCap TEXT, peRatio TEXT, divYield TEXT, lastUpdated TEXT, _userDeleted INTEGER DEFAULT 0, "
			+ BOOKMARKED
			+ " INTEGER DEFAULT 0, "
			+ ORDINAL
			+ " INTEGER, " + "PRIMARY KEY (_id, " + SECTION_ID + "))";

	/**
	 * Financials rows are also keyed by (_id, sectionID); the column list here must match the
	 * names the static block allows addModel to copy.
	 */
	private static final String CREATE_TABLE_FINANCIAL_FINANCIALS = "CREATE TABLE '"
			+ FINANCIAL_FINANCIALS_TABLE
			+ "' ("
			+ "_id"
			+ " BIGINT NOT NULL, "
			+ "name"
			+ " TEXT NOT NULL, "
			+ "expireRelative"
			+ " INTEGER, "
			+ "updateTime"
			+ " INTEGER, "
			+ FINANCIAL_NAME
			+ " TEXT, "
			+ LOOKUP_HISTORY_NUM_ITEMS
			+ " TEXT, "
			+ SECTION_ID
			+ " INTEGER NOT NULL, "
			+ CUSTOMIZABLE
			+ " INTEGER DEFAULT 0, "
			+ LOOKUP_HISTORY
			+ " TEXT, "
			+ "PRIMARY KEY ("
			+ "_id"
			+ ", "
			+ SECTION_ID + "))";

	/** local pointer for the database */
	private SQLiteDatabase mDbFinancial;

	/** local pointer for the database helper */
	private FinancialDatabaseHelper mFinancialDbHelper;

	/** our local reference to the inflater's context. */
	private final Context mCtx;

	/** tables columns map for the different models */
	private static Hashtable<String, ArrayList> tablesColumns = new Hashtable<String, ArrayList>();

	static {
		// Maps a model name to the property keys addModel may copy into the financials row; a name
		// with no entry makes the lookup in addModel throw, which the catch there swallows.
		ArrayList<String> commonArr = new ArrayList<String>();
		commonArr.add("_id");
		commonArr.add("name");
		commonArr.add("expireRelative");
		commonArr.add("updateTime");
		tablesColumns.put("finance::common", commonArr);

		ArrayList<String> financialArr = new ArrayList<String>();
		financialArr.add(FINANCIAL_NAME);
		financialArr.add(LOOKUP_HISTORY_NUM_ITEMS);
		financialArr.add(LOOKUP_HISTORY);
		financialArr.add(SECTION_ID);
		financialArr.add(CUSTOMIZABLE);

		tablesColumns.put(FINANCIAL_FINANCIALS_TABLE, financialArr);

	}

	/** Hashtable for SQL query Strings */
	private Hashtable _sqlQueries;

	/** True if the DB is open */
	private boolean mDbIsOpen;

	/** class for creating the database if it does not exist */
	private static class FinancialDatabaseHelper extends SQLiteOpenHelper {
		FinancialDatabaseHelper(Context context) {
			super(context, FINANCIAL_DATABASE_NAME, null, DATABASE_VERSION);
		}

		/** Create db if it does not exist */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_FINANCIAL_ITEMS);
			db.execSQL(CREATE_TABLE_FINANCIAL_FINANCIALS);
		}

		/** Upgrade the database version */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Northwind db: ", "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS '" + FINANCIAL_FINANCIALS_TABLE
					+ "'");
			db.execSQL("DROP TABLE IF EXISTS '" + FINANCIAL_ITEMS_TABLE + "'");
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 * @param sqlQueries
	 *            construct the adapter with the string resources and the
	 *            context
	 */
	public PMFinancialModelsDBAdapter(Context ctx, Hashtable sqlQueries) {
		mCtx = ctx;
		mDbIsOpen = false;
		_sqlQueries = sqlQueries;
	}

	// SQL adds

	/**
	 * Add the Model to the database
	 * 
	 * @param model
	 *            the Data Model whose properties and financial data rows are
	 *            stored in the tables
	 * @return always true
	 */
	public boolean addModel(PMModel model) {
		// Each data row gets the next ordinal starting at 0, so the stored order follows the order
		// of rows in the financial data text.
		Integer ordinal = 0;

		String typeStr = model.getName();
		int idStr = model.getId();
		String timestamp = model.getUpdateTime();
		long expiration = model.getExpireAbsolute();
		ArrayList<String> otherArr = model.getModelPropArr();
		String symbols = null;
		String customizable = null;
		String sectionId = null;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("_id", idStr);
			initialValues.put("name", typeStr);
			initialValues.put("updateTime", timestamp);
			initialValues.put("expireRelative", expiration);
			// The property list holds flat key/value pairs: even indexes are keys, odd ones
			// values; an odd length makes the last read throw, aborting the rest of the add.
			int counter = 0;
			int otherArrSize = otherArr.size();
			while (counter < otherArrSize) {
				String key = otherArr.get(counter++);
				String value = otherArr.get(counter++);
				// Only allowed keys are copied and the first occurrence wins; financialData is
				// never a column and is kept aside as the item rows.
				if (tablesColumns.get(typeStr).contains(key)
						&& initialValues.get(key) == null) {
					initialValues.put(key, value);
					if (key.equals(SECTION_ID)) {
						sectionId = value;
					} else if (key.equals(CUSTOMIZABLE)) {
						customizable = value;
					}
				} else if (key.equals(FINANCIAL_DATA)) {
					symbols = value;
				}
			}
			String rowIdStr = String.valueOf(idStr);
			// Rows are keyed by _id and section, so only this section's row is updated; another
			// section's row of the same _id stays, and this section gets a row of its own.
			if (isModelAvailable(rowIdStr, String.valueOf(sectionId), typeStr))
				mDbFinancial.update("'" + FINANCIAL_FINANCIALS_TABLE + "'", initialValues,
						"_id=? AND " + SECTION_ID + "=?",
						new String[] { rowIdStr, String.valueOf(sectionId) });
			else
				mDbFinancial.insert("'" + FINANCIAL_FINANCIALS_TABLE + "'", null, initialValues);

			String modelKeys[] = null;
			String dataModelSplit[] = null;
			// Throws if no financialData pair was given; the catch absorbs it after the financials
			// row is already written.
			String tableData[] = PMStringHelper.split(symbols.toString(), "\n");
			if (tableData == null) {
				PMLog.e("Data Model was null.");
			} else if (tableData.length >= 2) {
				for (int count = 0; count < tableData.length; count++) {
					dataModelSplit = PMStringHelper.split(tableData[count],
							"|");
					if (count == 0) {
						// the first row holds the column keys
						modelKeys = dataModelSplit;
					} else {
						if (dataModelSplit == null) {
							continue;
						}

						// if data model is not the same length as the table
						// error
						if (modelKeys.length != dataModelSplit.length) {
							PMLog
									.e("Error: Data Model does not match the keys.");
							PMLog.e("modelKeys length " + modelKeys.length);
							PMLog.e("data Model length "
									+ dataModelSplit.length);
							PMLog.e("Model Data"
									+ dataModelSplit[0].toString());
							continue;
						}

						ContentValues updateValues = new ContentValues();
						updateValues.put(BOOKMARKED, 1); // Mark the row as
						// bookmarked
						updateValues.put(FINANCIALS_ID, idStr);
						if (sectionId != null) {
							updateValues.put(SECTION_ID, sectionId);
						}
						if (customizable != null) {
							updateValues.put(CUSTOMIZABLE, customizable);
						}

						// Header names are mapped to column names: id becomes _id and 52High/52Low
						// become High52/Low52, since SQL column names here cannot start with a
						// digit.
						for (int keyIndex = dataModelSplit.length - 1; keyIndex >= 0; keyIndex--) {
							String osKey = modelKeys[keyIndex].trim();
							if (osKey.equals("id"))
								osKey = "_id";
							if (osKey.equals("52High"))
								osKey = "High52";
							if (osKey.equals("52Low"))
								osKey = "Low52";
							updateValues.put(osKey, dataModelSplit[keyIndex]);
						}
						updateValues.put(ORDINAL, ordinal);
						ordinal++;

						// Relies on the header containing an id column; without it the check and
						// the update get a null _id.
						String itemRowId = (String) updateValues.get("_id");
						// Like the financials check, this matches _id in this section only.
						if (isModelAvailable(itemRowId, String.valueOf(sectionId),
								FINANCIAL_ITEMS_TABLE)) {
							PMLog.e("Updated Row " + updateValues.toString());
							mDbFinancial.update("'" + FINANCIAL_ITEMS_TABLE
									+ "'", updateValues, "_id=? AND " + SECTION_ID + "=?",
									new String[] { itemRowId, String.valueOf(sectionId) });
						}

						else {
							PMLog.e("Inserted Row " + updateValues.toString());
							mDbFinancial.insert("'" + FINANCIAL_ITEMS_TABLE
									+ "'", null, updateValues);
						}
					}
				}

			} else {
				PMLog.e("tableData has an insufficient amount of rows.");
			}

		} catch (Exception e) {
			e.printStackTrace();
			PMLog.e("Add Model Error: " + e.getMessage(), e);
		}
		// Failures are only logged, so callers cannot tell a failed add from a successful one.
		return true;
	}

	/** Begin a Database Transaction */
	public void beginTransaction() {
		mDbFinancial.beginTransaction();
	}

	/** Close the Database */
	public void close() {
		mDbIsOpen = false;
		mDbFinancial.close();
	}

	/** End a Database Transaction */
	public void endTransaction() {
		mDbFinancial.endTransaction();
	}

	public Cursor execRawQuery(String sqlProcedure, String[] query) {
		return mDbFinancial.rawQuery(sqlProcedure, query);
	}

	// SQL fetches

	/**
	 * Fetches the Model for a type of Data Model
	 * 
	 * @param sqlProcedure
	 *            is a String that contains sql database query language
	 * @return a list with one Hashtable per result row, or null if there were
	 *         no results
	 * @throws SQLException
	 *             if data could not be retrieved
	 */
	@SuppressWarnings("boxing")
	public ArrayList<Hashtable> fetchModelsArray(String sqlProcedure,
			String[] query, String type) throws SQLException {
		// Every column is returned as a string with SQL NULL turned into "", and each row is
		// tagged with type "finance".
		Cursor cursor = mDbFinancial.rawQuery(sqlProcedure, query);
		ArrayList<Hashtable> returnHashArray = null;

		// if there were no results return null
		if (cursor.moveToFirst() == false) {
			cursor.deactivate();
			cursor.close();
			PMLog.e("query: " + sqlProcedure);
			PMLog.v(" No " + type + " available");
			return null;
		}

		returnHashArray = new ArrayList<Hashtable>();
		while (cursor.isAfterLast() == false) {
			Hashtable<String, String> returnHash = new Hashtable<String, String>();
			int count = cursor.getColumnCount();
			for (int i = 0; i < count; i++) {
				String columnName = cursor.getColumnName(i);
				String columnData = cursor.getString(i);
				if (columnData == null) {
					columnData = "";
				}
				returnHash.put(columnName, columnData);
			}
			returnHash.put("type", "finance");
			returnHashArray.add(returnHash);
			cursor.moveToNext();
		}
		cursor.deactivate();
		cursor.close();
		return returnHashArray;
	}

	/**
	 * Retrieves an array of all the different Models that are customizable
	 * currently in database
	 * 
	 * @return an array list of hash tables, one per row, or null if there are
	 *         none or on failure
	 */
	public ArrayList<Hashtable> getCustomizableSections() {
		Cursor cursor;
		ArrayList<Hashtable> returnHashArray;

		try {
			// The query text is a string resource looked up by key in the table passed to the
			// constructor; a missing key makes the cast or lookup fail and the method return null.
			cursor = mDbFinancial
					.rawQuery((String) mCtx.getText((Integer) _sqlQueries
							.get("FINANCE_CUSTOMIZABLE")), new String[] { "1" });

			// if there were no results return null
			if (cursor.moveToFirst() == false) {
				cursor.deactivate();
				cursor.close();
				return null;
			}

			returnHashArray = new ArrayList<Hashtable>();

			while (cursor.isAfterLast() == false) {
				Hashtable<String, String> returnHash = new Hashtable<String, String>();
				int count = cursor.getColumnCount();
				for (int i = 0; i < count; i++) {
					String columnName = cursor.getColumnName(i);
					String columnData = cursor.getString(i);
					if (columnData == null) {
						columnData = "";
					}
					returnHash.put(columnName, columnData);
				}
				returnHashArray.add(returnHash);
				cursor.moveToNext();
			}
			cursor.deactivate();
			cursor.close();
		} catch (Exception e) {
			return null;
		}
		return returnHashArray;
	}

	/**
	 * @param sectionId
	 *            Section Id
	 * @return the financials rows of the section, or null if there are none or
	 *         on failure
	 */
	public ArrayList<Hashtable> getFinancialSection(String sectionId) {
		Cursor cursor;
		ArrayList<Hashtable> returnHashArray;

		try {
			// sectionId is bound as the single query argument.
			cursor = mDbFinancial
					.rawQuery((String) mCtx.getText((Integer) _sqlQueries
							.get("FINANCE_FINANCIALS")),
							new String[] { sectionId });

			// if there were no results return null
			if (cursor.moveToFirst() == false) {
				cursor.deactivate();
				cursor.close();
				return null;
			}

			returnHashArray = new ArrayList<Hashtable>();

			while (cursor.isAfterLast() == false) {
				Hashtable<String, String> returnHash = new Hashtable<String, String>();
				int count = cursor.getColumnCount();
				for (int i = 0; i < count; i++) {
					String columnName = cursor.getColumnName(i);
					String columnData = cursor.getString(i);
					if (columnData == null) {
						columnData = "";
					}
					returnHash.put(columnName, columnData);
				}
				returnHashArray.add(returnHash);
				cursor.moveToNext();
			}
			cursor.deactivate();
			cursor.close();
		} catch (Exception e) {
			return null;
		}
		return returnHashArray;
	}

	/**
	 * @return The last update timestamp among the lookups
	 */
	public String getLastupdated() {
		Cursor cursor;
		String iReturn;

		try {
			cursor = mDbFinancial
					.rawQuery(
							(String) mCtx
									.getText((Integer) _sqlQueries
											.get("FINANCE_LAST_UPDATED")),
							new String[] {});

			// if there were no results return null
			if (cursor.moveToFirst() == false) {
				cursor.deactivate();
				cursor.close();
				return null;
			}

			// When several rows come back, the value of the last row is returned.
			iReturn = "0";

			while (cursor.isAfterLast() == false) {
				iReturn = cursor.getString(0);
				cursor.moveToNext();
			}
			cursor.deactivate();
			cursor.close();
		} catch (Exception e) {
			return null;
		}
		return iReturn;
	}

	/**
	 * @param stock
	 *            Hashtable for one stock
	 */
	public void insertStock(Hashtable stock) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(BOOKMARKED, 1);
		// Keys are trimmed before mapping, but the value is looked up with the trimmed key, so a
		// key with surrounding spaces yields a null value.
		Object[] keyArray = stock.keySet().toArray();
		for (int count = keyArray.length - 1; count >= 0; count--) {
			String key = ((String) keyArray[count]).trim();
			String value = (String) stock.get(key);
			if (key.equals("id"))
				key = "_id";
			if (key.equals("52High"))
				key = "High52";
			if (key.equals("52Low"))
				key = "Low52";
			// Stock rows name their parent financialItemID; stored under financialsID to link to
			// the financials table.
			if (key.equals("financialItemID")) // Convert Financial Item ID to
												// Financial ID
				key = FINANCIALS_ID;
			initialValues.put(key, value);
		}

		try {
			mDbFinancial.insert("'" + FINANCIAL_ITEMS_TABLE + "'", null,
					initialValues);
		} catch (Exception e) {
		}
	}

	/**
	 * @return if the database is open
	 */
	public boolean isDbOpen() {
		return mDbIsOpen;
	}

	/** Whether the table holds a row of this _id in this section. */
	public boolean isModelAvailable(String rowId, String sectionId, String table)
			throws SQLException {
		Cursor cursor = mDbFinancial.rawQuery("SELECT _id FROM \"" + table + "\" WHERE _id=? AND "
				+ SECTION_ID + "=? LIMIT 1", new String[] { String.valueOf(rowId), sectionId });
		boolean isAvailable = cursor.getCount() != 0;
		cursor.close();
		return isAvailable;
	}

	/**
	 * Check to see if the rowId is already in the table
	 * 
	 * @param rowId
	 *            checks to see if the rowId is already in the table
	 * @param table
	 *            is the name of the table to check
	 * @return if the model is available
	 * @throws SQLException
	 */
	public boolean isModelAvailable(String rowId, String table)
			throws SQLException {

		// Double quotes keep the "::" table name a single identifier; the id is bound, not
		// concatenated.
		Cursor cursor = mDbFinancial.rawQuery("SELECT "
				+ "_id" + " FROM" + " \"" + table
				+ "\"" + " WHERE " + "_id" + "=?"
				+ " LIMIT 1", new String[] { String.valueOf(rowId) });
		boolean isAvailable = true;
		if (cursor.getCount() == 0)
			isAvailable = false;
		cursor.deactivate();
		cursor.close();
		return isAvailable;
	}

	/**
	 * Open the database connection
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public PMFinancialModelsDBAdapter open() throws SQLException {
		mFinancialDbHelper = new FinancialDatabaseHelper(mCtx);
		mDbFinancial = mFinancialDbHelper.getReadableDatabase();
		// Leaves mDbIsOpen false, unlike open(), so isDbOpen reports false after a writable open.
		mDbFinancial.setLockingEnabled(true);
		mDbIsOpen = true;
		return this;
	}

	/**
	 * Open the database connection with read/write access
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public PMFinancialModelsDBAdapter openWritable() throws SQLException {
		mFinancialDbHelper = new FinancialDatabaseHelper(mCtx);
		mDbFinancial = mFinancialDbHelper.getWritableDatabase();
		// Opening again replaces the helper and database handle without closing the earlier ones.
		mDbFinancial.setLockingEnabled(true);
		return this;
	}

	/**
	 * @param stockId
	 *            Stock item Id
	 */
	public void removeStock(String stockId) {
		try {
			mDbFinancial.delete("'" + FINANCIAL_ITEMS_TABLE + "'", "_id=?",
					new String[] { stockId });
		} catch (Exception e) {
		}
	}

	/** Successfully End a Database Transaction */
	public void setTransactionSuccessful() {
		mDbFinancial.setTransactionSuccessful();
	}

	/**
	 * Update the Model for a type of Data Model
	 * 
	 * @param id
	 *            is an integer of the row id to update in the table
	 * @param clazz
	 *            is the name of the table to update
	 * @param sqlCol
	 *            is the column to set
	 * @param boolValue
	 *            is the value to set
	 * @throws SQLException
	 *             if the model was not able to be updated
	 */
	public void updatedModel(int id, String clazz, String sqlCol,
			String boolValue) {
		PMLog.v("updating:" + sqlCol + " value:" + boolValue);
		// The table name has quotes doubled and the column goes through quoteIdentifier; the value
		// is bound, and id is an int so it cannot alter the statement.
		mDbFinancial.execSQL("UPDATE '" + clazz.replace("'", "''") + "'"
				+ " SET " + quoteIdentifier(sqlCol) + "=?" + " WHERE "
				+ "_id" + "=" + id + ";", new Object[] { boolValue });
	}

	/**
	 * Quotes a column name for use in an SQL statement
	 * 
	 * @param name
	 *            the column name
	 * @return the quoted column name
	 */
	private static String quoteIdentifier(String name) {
		// Doubles any inner double quote, so a name such as a"b becomes "a""b".
		return "\"" + name.trim().replace("\"", "\"\"") + "\"";
	}
}
