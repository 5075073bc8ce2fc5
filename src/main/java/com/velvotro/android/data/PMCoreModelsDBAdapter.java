package com.velvotro.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velvotro.android.config.PMLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/*
 * Stores core sections and sync points in the main database.
 */
public class PMCoreModelsDBAdapter {
	// Database creation texts
	private static final String SECTION_TABLE="core::section";
	
	// Used to identify main database from all the other databases
	private static final String MAIN_DATABASE_NAME = "universal_db.sqlite";
	//	Database version
	private static final int DATABASE_VERSION = 2;
	//	Core model specific columns
	private static final String MODEL_COLUMN_ID="id";
	private static final String MODEL_COLUMN_NAME="name";
	private static final String MODEL_COLUMN_UPDATETIME="updateTime";
	private static final String MODEL_COLUMN_EXPIRERELATIVE="expireRelative";
	// Core model specific columns indices
	private static final int MODEL_COLUMN_ID_INDEX=0;
	private static final int MODEL_COLUMN_NAME_INDEX=1;
	private static final int MODEL_COLUMN_UPDATETIME_INDEX=2;
	private static final int MODEL_COLUMN_EXPIRERELATIVE_INDEX=3;
	//	Model to property relation columns
	private static final String PROPERTY_COLUMN_MODEL_ID="model_id";
	private static final String PROPERTY_COLUMN_MODEL_NAME="model_name";
	private static final String PROPERTY_COLUMN_KEY="key";
	private static final String PROPERTY_COLUMN_VALUE="value";
	
	private static final String TABLE_CREATE_MODEL= "CREATE TABLE \'"+SECTION_TABLE +"\' ( "
	+MODEL_COLUMN_ID +" INTEGER NOT NULL " 
	+","+MODEL_COLUMN_NAME+" TEXT NOT NULL "
	+","+MODEL_COLUMN_UPDATETIME +" INTEGER"
	+", deviceType TEXT"
	+",enabled INTEGER"
	+",expireRelative INTEGER"
	+",itemsOnCover INTEGER"
	+",itemsOnMore INTEGER"
	+",ordinal INTEGER"
	+",viewAccessKeyAlt TEXT DEFAULT ''"
	+",parent INTEGER DEFAULT 0"
	+",providerName TEXT"
	+",publication_id INTEGER"
	+",required INTEGER"
	+",sectionName TEXT"
	+",showMore INTEGER"
	+",showPersonalize INTEGER"
	+",skipCount INTEGER"
	+",syncTime INTEGER DEFAULT 0"
	+",lastSyncTime INTEGER DEFAULT 0"
	+",viewType TEXT"
	+",visible INTEGER"
	+",showDynamicOnly INTEGER"
	+",viewAccessKey TEXT"
	+",active INTEGER DEFAULT 0"
	+", protected INTEGER DEFAULT 0"
	+", expired INTEGER DEFAULT 0"
	+", promo_url TEXT DEFAULT ''"
	+",type TEXT"
	+",PRIMARY KEY (id, name))";
	
	private static final String TABLE_CREATE_SYNCPOINT= "CREATE TABLE syncPoint (id INTEGER NOT NULL " 
	+","+"name TEXT NOT NULL "
	+",updateTime INTEGER"
	+",expireRelative INTEGER"
	+",pollRate INTEGER"
	+",lastSyncTime INTEGER DEFAULT 0"
	+",mode TEXT"
	+",syncPointName TEXT"
	+",updateRateSeconds INTEGER"
	+",_query TEXT"
	+",PRIMARY KEY (id, name))";
	
	
	private static final String INDEX_CREATE_SECTION=	"CREATE INDEX idx_model ON \'"+SECTION_TABLE+"\' ("+MODEL_COLUMN_ID
	+" ASC, "+MODEL_COLUMN_NAME+" ASC, "+MODEL_COLUMN_UPDATETIME+" DESC, "+MODEL_COLUMN_EXPIRERELATIVE+" ASC"+");";
	
	private static final String MODEL_SYNCPOINT = "syncPoint";
	
	private static final String INDEX_CREATE_SYNCPOINT=	"CREATE INDEX idx_property ON syncPoint ("+MODEL_COLUMN_ID+" ASC, "+MODEL_COLUMN_NAME
	+" ASC, "+"syncPointName"+" ASC, "+"lastSyncTime"+" ASC"+");";
	
	private static HashMap<String, String> _coreSectionColumns=null; 
	private static HashMap<String, String> _coreSyncColumns=null; 
	
	// Database access structures
	private SQLiteDatabase mDbMain;
	private MainDatabaseHelper mMainDbHelper;
	
	// Digest whether database is open
	private boolean mDbIsOpen;
	
	private final Context mCtx;
	
	/**
	 * <p>The core solution covers the object databases .  Deals with storing them, removing them and providing with ways of accessing them. </p>
	 * 
	 * @param context - the current context
	 * 
	 */
	public PMCoreModelsDBAdapter(Context context){
		mCtx = context;
		mDbIsOpen = false;     // DB isn't opened right away
	}
	
	
	/**
	 * <p> Add a model to the database.</p>
	 *	
	 * @return the result of adding the core model to the database
	 * 
	 */
	public boolean addModel(final PMModel model){
		return this.addModelFlat(model);
	}

	//  Use with care!  May not work with different tables then previously designed for
	public boolean addModelFlat(PMModel model) {
		
			String modelName=model.getName();
			int modelId= model.getId();
			String modelDate=model.getUpdateTime();
			long modelExpireDate=model.getExpireAbsolute();
	
			ArrayList<String> modelPropArr = model.getModelPropArr();
		
			boolean success=true;
			
		try {
			ContentValues modelValues = new ContentValues();
			modelValues.put("id", modelId);
			modelValues.put("name", modelName);
			modelValues.put("updateTime", modelDate);
			// The absolute expire time is stored in the column named expireRelative.
			modelValues.put("expireRelative", modelExpireDate);
			
			int arrsz=modelPropArr.size();
			
			HashMap<String, String> patt=new HashMap<String, String>();
			// Only the section model uses section columns; any other name, sync points included,
			// is checked against the syncPoint columns.
			if(modelName.equals(SECTION_TABLE)){
				patt=this.getColumnsSection();
			} else {
				patt=this.getColumnsSyncPoint();
			}
			
			// properties come as key, value pairs; only known columns are stored
			for(int idx=0; idx<arrsz; idx++){
				// The list alternates key and value, so a key sits at an even index and its value
				// right after it; the extra step at the end of the loop skips over the value.
				String propertyKey=modelPropArr.get(idx);
				if(patt.containsKey(propertyKey)){
					// A known key in the last slot with no value after it throws IndexOutOfBounds,
					// which the catch below turns into a false result.
					String propertyValue=modelPropArr.get(idx+1);
					// The id, name, updateTime and expireRelative set above are never overwritten
					// by properties, and for a duplicate key the first value wins.
					if(modelValues.get(propertyKey)==null){
						modelValues.put(propertyKey, propertyValue);
					}
				}
				idx=idx+1;

			}
			String wl[] = {String.valueOf(modelId)};
			
			
			
				// This looks the id and name up in the section table; a sync point always goes to
				// the else branch so it is stored in its own table.
				if (this.isModelAvailable(modelId, modelName, SECTION_TABLE) && !modelName.equals(MODEL_SYNCPOINT)){
					
						//needs the default for update time.  This should only exist for core objects
						long nowSeconds = System.currentTimeMillis()/1000;
						String ctime = String.valueOf(nowSeconds);
						modelValues.put("lastSyncTime", ctime);
						
						// The update matches on id alone, not on the id and name primary key, so
						// any section row sharing this id also receives these values.
						mDbMain.update("'"+SECTION_TABLE+"'", modelValues, "id=?", wl);
					
				}
				else {

					
						if (!modelName.equals(MODEL_SYNCPOINT)) {
							
							// This branch is reached for a section that is not yet stored.
							mDbMain.insert("\'"+SECTION_TABLE+"\'", null, modelValues);
						} else {
							if (this.isModelAvailable(modelId, modelName, MODEL_SYNCPOINT)) {
								mDbMain.update("\'"+MODEL_SYNCPOINT+"\'", modelValues, "id=?", wl);
							} else {
								mDbMain.insert("\'"+MODEL_SYNCPOINT+"\'", null, modelValues);
							}

							
						}
					
					
				}
				

			
		}
		catch (Exception e){
			PMLog.e("addModelFlat "+e.toString());
			success=false;
		}	
		
		
		return success;
		
	}
	public void beginTransaction(){
		mDbMain.beginTransaction();
	}
	
	/**
	 * Close the database
	 */
	public void close(){
		
		
			mDbIsOpen=false;
			mDbMain.close();

	      
		
	}
	
	public void endTransaction(){
		mDbMain.endTransaction();
	}
	
	/**
	 * 
	 * <p> Executes a raw query on <code>mDbMain</code>.</p>
	 *	
	 * @param sqlCommand the raw command to be executed on <code>mDbMain</code>.
	 * @param argValues the selection arguments
	 * @return the cursor of database results
	 */
	public Cursor execRawQuery(String sqlCommand, String[] argValues){
		
		return mDbMain.rawQuery(sqlCommand, argValues);
		
	}
	
	
	/**
     * <p> Run the query <code>whereClause</code> and return every row as a column name to value table.
     * Null values are stored as empty strings.</p>
     *
     * @return list of rows, or <code>null</code> if there are none
     * 
     */
	public ArrayList<Hashtable> fetchModelsArray(String whereClause, String[] argValues, String arrName) throws SQLException {
		
		ArrayList<Hashtable> arrObj =new ArrayList<Hashtable>();
		Cursor cursor = mDbMain.rawQuery(whereClause, argValues);
		

		if(!cursor.moveToFirst()){
			cursor.deactivate();
			cursor.close();
			arrObj=null;
			PMLog.v(" No "+arrName+" available");
		}
		else{
			while(!cursor.isAfterLast()){
				Hashtable<String, String> dict= new Hashtable<String, String>();
			    int columnCount=cursor.getColumnCount();
			    for(int i=0; i<columnCount; i++){
			    	String cname=cursor.getColumnName(i);
			    	String value=cursor.getString(i);
			    	// Nulls become empty strings so every column name is present in each row
			    	// table.
			    	if(value==null){value="";}
			    	dict.put(cname, value);
			    }
			    
			    arrObj.add(dict);
			    dict=null;
			    cursor.moveToNext();
			    
			}
			cursor.deactivate();
			cursor.close();
		}
		return arrObj;
	}
	
	
	/**
     * <p> Run the query <code>whereClause</code> and return the first four columns of every row
     * as name, model, syntax and payload.</p>
     *
     * @return list of rows, or <code>null</code> if there are none
     * 
     */
	public ArrayList<Hashtable> fetchSyncPointsArray(String whereClause, String[] argValues, String arrName) throws SQLException {
		
		Cursor cursor = mDbMain.rawQuery(whereClause, argValues);
		ArrayList<Hashtable> arrObj;
		

		if(!cursor.moveToFirst()){
			cursor.deactivate();
			cursor.close();
			arrObj=null;
			PMLog.v(" No "+arrName+" available");
		}
		else{
			arrObj =new ArrayList<Hashtable>();
			while(!cursor.isAfterLast()){
				Hashtable<String, String> dict= new Hashtable<String, String>();
			    
			    // Only the first four columns are read by position, so the query must select at
			    // least four columns in the order name, model, syntax, payload.
			    dict.put("name", cursor.getString(0));
			    dict.put("model", cursor.getString(1));
			    dict.put("syntax", cursor.getString(2));
			    dict.put("payload", cursor.getString(3));
			   
			    arrObj.add(dict);
			    dict=null;
			    cursor.moveToNext();
			    
			}
			cursor.deactivate();
			cursor.close();
		}
		return arrObj;
	}
	
	public HashMap<String, String> getColumnsSection(){
		
		// Column names are cached in a static map for the process lifetime, so a schema change is
		// not seen until the process restarts.
		HashMap<String, String> retObj=_coreSectionColumns;

		
		if(retObj==null){
			//now make sure there are columns
			//there is no limit put on this yet; it is assumed that this exists longer then an update
			ArrayList<Hashtable> arrObj =new ArrayList<Hashtable>();
			// The query cursor is not closed.
			Cursor cursor = mDbMain.rawQuery("select * from \'"+SECTION_TABLE+"\'", new String[]{});

			_coreSectionColumns= new HashMap<String, String>();
			int columnCount=cursor.getColumnCount();
			
			for(int i=0; i < columnCount; i++){
				String col= cursor.getColumnName(i);
				_coreSectionColumns.put(col, col);
				
			}
			retObj=_coreSectionColumns;
    		
		}
		return  retObj;
	}
	
	public HashMap<String, String> getColumnsSyncPoint(){
		
		HashMap<String, String> retObj=_coreSyncColumns;

		
		if(retObj==null){
			
			PMLog.v("get core sync table");
			//now make sure there are columns
			//there is no limit put on this yet; it is assumed that this exists longer then an update
			ArrayList<Hashtable> arrObj =new ArrayList<Hashtable>();
			Cursor cursor = mDbMain.rawQuery("select * from syncPoint", new String[]{});

			_coreSyncColumns= new HashMap<String, String>();
			int columnCount=cursor.getColumnCount();
			
			for(int i=0; i < columnCount; i++){
				String col= cursor.getColumnName(i);
				_coreSyncColumns.put(col, col);
				
			}
			retObj=_coreSyncColumns;
    		
		}
		 else {
			 PMLog.v("get core sync local");
		 }
		return  retObj;
	}
	
	
	public boolean isDbOpen(){
		return mDbIsOpen;
	}
	
	
	/**
	 * 
	 * <p> Determines if a model with <code>modelId</code> is available in the database.</p>
	 *	
	 * @param modelId the model ID key <code>MODEL_COLUMN_ID</code> value.
	 * @param modelName the model name <code>MODEL_COLUMN_NAME</code> value.
	 * @param tablename the table to look in
	 * 
	 * @return <code>true</code> if model exists in table
	 * <code>false</code> if not.
	 * 
	 * @throws SQLException if query error occurs
	 */
	public boolean isModelAvailable(int modelId, String modelName,String tablename) throws SQLException {
		// The id is an int concatenated into the selection while the name is bound as an argument.
		Cursor cursor = mDbMain.query("\'"+tablename+"\'", new String[]{MODEL_COLUMN_ID, MODEL_COLUMN_NAME}, MODEL_COLUMN_ID + "=" + modelId  +" AND " + MODEL_COLUMN_NAME + "=?", new String[]{modelName},null, null, null);
		boolean modelIsAvailable=false;
		if (cursor.getCount() != 0 ){
			modelIsAvailable=true;
		}
		
		cursor.deactivate();
		cursor.close();
		return modelIsAvailable;
	}
	
	
	/**
	 * <p> Use to open access to the main database for reading.</p> 
	 * 
	 * 
	 * @return the adapter
	 * 
	 * @throws SQLException if the database could be neither opened or created
	 */
	public PMCoreModelsDBAdapter open() throws SQLException {
		mMainDbHelper = new MainDatabaseHelper(mCtx);
		mDbMain = mMainDbHelper.getReadableDatabase();
		mDbMain.setLockingEnabled(true);
		mDbIsOpen=true;
		return this;
	}
	

	/**
	 * <p> Use to open access to the main database for writing.</p> 
	 * 
	 * 
	 * @return the adapter
	 * 
	 * @throws SQLException if the database could be neither opened or created
	 */
	public PMCoreModelsDBAdapter openWritable() throws SQLException {
		mMainDbHelper = new MainDatabaseHelper(mCtx);
		mDbMain = mMainDbHelper.getWritableDatabase();
		mDbMain.setLockingEnabled(true);
		return this;
	}
	
	/**
	 * 
	 * Call this before ending a transaction that will be successful so database can commit
	 * 
	 * 
	 */
	public void setTransactionSuccessful(){
		mDbMain.setTransactionSuccessful();
	}
	
	
	//  Dealing with updating both expire time and update time.
	
	/**
     * <p> Update model properties. If an update on the attributes is required, the bulkupdate method is recommended.</p>
     *	
     * @param modelId the model's identifier
     * @param modelName the model's name
     * @param updateTime the new update time
     * @param expAbsolute the new expire time
     */
	public void updateModel(int modelId, String modelName, long updateTime, long expAbsolute ) {

			// Only the name is bound; the id and both times are numeric values put straight into
			// the statement.
			String cmdStr = "UPDATE \'"+SECTION_TABLE+"\' SET "+MODEL_COLUMN_UPDATETIME+"="+updateTime+", "+MODEL_COLUMN_EXPIRERELATIVE+"="+expAbsolute+" WHERE "+MODEL_COLUMN_ID+"="+modelId+" AND "+MODEL_COLUMN_NAME+"=?;";
			mDbMain.execSQL(cmdStr, new Object[]{modelName});
	}

	/**
     * <p> Update a column value in a core object</p>
     *	
     * @param id  The id of core object
     * @param name The name of core object
     * @param column The column name
     * @param value The column value
     */
	public void updateProperty(int id, String name, String column, String value){
		// Column names are checked against the section table's cached columns before being quoted
		// into the statement, since they cannot be bound.
		if(column==null || !this.getColumnsSection().containsKey(column)){
			throw new SQLException("Unknown column: "+column);
		}
		String cmdStr = "UPDATE \'"+SECTION_TABLE+"\' SET \""+column+"\"=? WHERE "+MODEL_COLUMN_ID+"="+id+" AND "+MODEL_COLUMN_NAME+"=?;";
		mDbMain.execSQL(cmdStr, new Object[]{value, name});
	}
	
	
	//
	//  Inner class
	// This class is a sub class of SQLiteOpenHelper and handles all the access to SQLite.
	//
	private static class MainDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * @param context
		 */
		MainDatabaseHelper(Context context){
			super(context,  MAIN_DATABASE_NAME, null, DATABASE_VERSION);
		}

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Both indexes refer to tables created just before, so the tables must be created
			// first.
			db.execSQL(TABLE_CREATE_SYNCPOINT);
			db.execSQL(TABLE_CREATE_MODEL);
			db.execSQL(INDEX_CREATE_SECTION);
			db.execSQL(INDEX_CREATE_SYNCPOINT);
			
		}

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("PolarMobile lcf: ", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// The section table name contains colons, so it must be quoted here too.
			db.execSQL("DROP TABLE IF EXISTS \'"+SECTION_TABLE+"\'");
			db.execSQL("DROP TABLE IF EXISTS "+MODEL_SYNCPOINT);
			// Any version change drops both tables and rebuilds them empty.
			onCreate(db);
			
		}
		
	}
}
