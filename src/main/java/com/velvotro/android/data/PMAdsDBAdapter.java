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
import java.util.Hashtable;
import java.util.Random;

/**
 * <p>Access class for the database that stores ads images and properties. Access methods modify the database as needed.
 * The class exposes lower-level access methods that take arrays of key, value pairs.</p>
 * 
 */
public class PMAdsDBAdapter {
	private static final String ADS_TABLE_NAME = "advertisements";			
    private static final String TABLE_ADVERTISEMENTS = "CREATE TABLE \'"+ADS_TABLE_NAME+"\' ("+
		"_id integer primary key not null default '', " +
		"weight integer default '', " +
		"frequencyCap integer default '', " +
		"online varchar default '', " + 
		"company varchar default '', " +
		"description varchar default '', " +
		"website varchar default '', " +
		"websiteVisitText varchar default '', " +
		"email varchar default 'no', " +
		"emailButtonText varchar default '', " +
		"phone varchar default '', " +
		"callButtonText varchar default '', " +
		"referFriendSubject varchar default '', " +
		"referFriendButtonText varchar default '', " +
		"referFriendBody varchar default '',  " +
		
		"autoVisitWebsite varchar default '', " +
		"autoEmailDetails varchar default '', " +
		"autoEmailFriend boolean default '', " +
		"autoCall varchar default '', " +
		"inSectionIDs varchar default '', " +
		"position varchar default '', " +
		"expiry integer default 0, " +
		
		"timeBucket varchar default '', " +
		"dayOfWeek varchar default '', " +
		"imagePath varchar default '', " +
		"impressionCountForDay integer default 0, " +
		"totalImpressionCount integer default 0, " +
		"dayOfCount integer default 0)";
			
	private static final String ADS_DATABASE_NAME = "ads_db.sqlite"; 
	private static final int DATABASE_VERSION = 2;			
	
    private static String AllOfflineAdvertisements;
	private SQLiteDatabase mDbAds;
	private AdsDatabaseHelper mAdsDbHelper;
	private boolean mAdsDbIsOpen;
	private final Context mCtx;

	public PMAdsDBAdapter(Context context, String adsSQLString){
        mCtx = context;
		

        mAdsDbIsOpen = false;
        // query used by getAllOfflineAds
        AllOfflineAdvertisements=adsSQLString;
		
		   
	}
	
    /**
     * <p> Add advertisement properties to the database, or update them if the ad already exists.</p><p>The <code>adValues</code>
     * values should have [propertyName, propertyValue] pairs representing the advertisment.
     * Input values must contain <code>_id</code> or nothing is stored.</p>
     * 
     * @param adValues the advertisements properties
     * @return the result of adding the advertisments to the database
     * 
     */
	
	public boolean addAdvertisement(ContentValues adValues){
		boolean ret = true;
		
		try {
			
			//It is imperative at this point that we have _id to insert into the table
			//if we cannot assert this, then the whole chunk is ignored
			Integer advertisementId = adValues.getAsInteger("_id");
			
			// Without an id a row could not be found again for later updates, so the whole set of
			// values is dropped and false is returned.
			if (advertisementId==null){
				ret=false;
				return ret;
				
			}
			
			//insert new row or update existing one
			if (! this.isAdAvailable(advertisementId)){
				//we do not have this id in the table
				mDbAds.insert("\'"+ADS_TABLE_NAME+"\'", null, adValues);	
				
			} 
			else {
				
				// The id moves from the values into the where argument, so the update changes
				// every other column and leaves the key as it is.
				adValues.remove("_id");
				String wl[] = {String.valueOf(advertisementId)};
				mDbAds.update("\'"+ADS_TABLE_NAME+"\'", adValues, "_id=?", wl);
					
				
			}
		}
		catch (Exception err){
			PMLog.e("Adding/Updating AD Model Error: ",err);
			ret=false;
		}	
		return ret;
		
	}
	
	
	public void beginTransaction(){
		mDbAds.beginTransaction();
	}
	
	/**
	 * Close the database
	 */
	public void close(){
		
		mAdsDbIsOpen=false;
		mDbAds.close();
	}
	
	public void deleteAd(int adId){
		
		// The id is an int, so concatenating it cannot change the shape of the statement.
		String cmdStr = "DELETE FROM \'"+ADS_TABLE_NAME+"\' WHERE _id="+adId+";";
		mDbAds.execSQL(cmdStr);
		
		
	}
	
	/**
     * Delete ads from database.
     * 
     */
	
	public void deleteAds(String [] deleteIds){
		
		for(int i=0; i < deleteIds.length; i++){
			// A non-numeric id throws NumberFormatException and stops the loop, leaving the
			// earlier ids already deleted.
			deleteAd(Integer.parseInt(deleteIds[i]));
			
		}
		
	}
	
    /**
     * Delete all ads with expired date. 
     * 
     */
	
	public void deleteExpiredModels() {
		
		// Rows with expiry 0 or below never expire here; only a positive expiry earlier than the
		// current time in seconds, as the server gives it, is deleted.
		String cmdStr = "Delete FROM \'"+ADS_TABLE_NAME+"\' WHERE expiry > 0 AND expiry < "+String.valueOf(System.currentTimeMillis()/1000);
		mDbAds.execSQL(cmdStr);
		
	}
	
	
	public void endTransaction(){
		mDbAds.endTransaction();
	}

	/**
	 * Ends a transaction still open on this thread without marking it successful, so its changes
	 * are rolled back, and closes the database.
	 */
	public void endOpenTransaction(){
		if (mDbAds != null && mDbAds.isOpen() && mDbAds.inTransaction()) {
			mDbAds.endTransaction();
			close();
		}
	}
	
	/**
	 * 
	 * <p> Executes a raw query on <code>mDbAds</code>.</p>
	 *	
	 * @param sqlCommand the raw command to be executed on <code>mDbAds</code>.
	 * @param argValues the selection arguments
	 * @return the cursor of database results
	 */
	
	public Cursor execRawQuery(String sqlCommand, String[] argValues){
		return mDbAds.rawQuery(sqlCommand, argValues);
		
		
	}
	
	
public ArrayList getAllOfflineAds(){
		
		ArrayList advsArray= new ArrayList();
		
		// The query comes from the constructor and is held in a static field, so the last adapter
		// constructed decides it for every instance.
		Cursor cursor = mDbAds.rawQuery(this.AllOfflineAdvertisements, new String[]{});
		
		
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){
			
			
			Hashtable<String, String> itemProperties = new Hashtable<String, String>();
			
			
			String cols[]=cursor.getColumnNames();
			
			for(int i=0; i < cols.length; i++){
				// Null columns are left out of the table, and a Hashtable cannot hold a null value
				// anyway, so callers must handle missing keys.
				if(!cursor.isNull(i)){
					
					itemProperties.put(cols[i], cursor.getString(i));
			
				}
				else {
					//in the case of a null, let's skip setting it.
					//This way, we need not ensure that any values are present at this point
					
				}
				
			}
			advsArray.add(itemProperties);
			cursor.moveToNext();
			
		}

		cursor.deactivate();
		cursor.close();

		return advsArray;
		
	}


   /**
    * <p>Retrieve a random advertisement for the provided display position. The result
    * is a hash of advertisement properties and values</p>
    * 
    * @param origOnline whether an online ad is requested; otherwise nothing is returned
    * @param onTop <code>true</code> for the top position, <code>false</code> for the bottom
    * @return the <code>Hastable</code> of advertisement properties, or <code>null</code> if none
    */
	public Hashtable<String, String> getRandomAdvertisement(boolean origOnline, boolean onTop){
		
		Hashtable<String, String> itemProperties;
		
		if (origOnline){
			//now we need to check expiry
			
			String onlineAdsQuery= "SELECT _id FROM \"advertisements\" where online = \"yes\" and (position='";
			
			
			
			StringBuilder queryString= new StringBuilder();
			queryString.append(onlineAdsQuery);
			// Ads placed on both positions are stored as "top,bottom" or "bottom,top", so both
			// spellings are matched alongside the single requested position.
			queryString.append(onTop?"top":"bottom");
			queryString.append("' or position='");
			queryString.append("top,bottom");
			queryString.append("' or position='");
			queryString.append("bottom,top");
			queryString.append("') and expiry >");
			// Expiry is in seconds, as in deleteExpiredModels.
			queryString.append(String.valueOf(System.currentTimeMillis()/1000));
			
			
			Cursor adCursor = this.execRawQuery(queryString.toString(), new String[]{});
			
			//some times there are no ads coming back.  Let's skip those too
			if(adCursor.getCount()==0){
				//there are no ads, so leave and go home
				itemProperties=null;
				
			} else {
			
				adCursor.moveToFirst();
				
				
				//find out how many records there are; then use random to seek to one in the set
				int rndRecord = adCursor.getCount();
				
				//generate a random offset from 0 to records available - 1
				Random rnd = new Random();
				int selectEntry =rnd.nextInt(rndRecord);
				// Moving from the first row by selectEntry lands on row selectEntry, so every row
				// from 0 to count-1 can be picked; with 3 rows, nextInt(3) yields 0, 1 or 2.
				adCursor.move(selectEntry);
				
				itemProperties = new Hashtable<String, String>();
				String cols[]=adCursor.getColumnNames();
				for(int i=0; i < cols.length; i++){
					
					// Unlike getAllOfflineAds, null columns are not skipped here; the query only
					// selects _id, the primary key, so that single value is put into the
					// Hashtable.
					itemProperties.put(cols[i], adCursor.getString(i));
				}
				
			}	
			
			adCursor.deactivate();
			adCursor.close();
		}
		else {
			itemProperties=null;
		}
		return itemProperties;
		
	}
	
	/**
	 * 
	 * <p> Determines if a advertisement model with <code>adId</code> is available in the database.</p>
	 *	
	 * @param adId the Advertisement ID.
	 * @return <code>true</code> if ad model exists in table
	 * <code>false</code> if not.
	 * 
	 * @throws SQLException if query error occurs
	 */
	public boolean isAdAvailable(int adId) throws SQLException {
		String adQuery="SELECT _id FROM \""+ADS_TABLE_NAME+"\" WHERE _id="+adId+" LIMIT 1";
		
		Cursor cursor = this.execRawQuery(adQuery, new String[]{});
		
		
		boolean adIsAvailable=false;
		if (cursor.getCount() != 0 ){
			adIsAvailable=true;
		}
		cursor.deactivate();
		cursor.close();
		return adIsAvailable;
		
		
	}
	
	public boolean isDbOpen(){
		return mAdsDbIsOpen;
	}
	
	
	/**
	 * <p> Use to open access to the advertisement database for reading.</p> 
	 * 
	 * 
	 * @return the adapter
	 * 
	 * @throws SQLException if the database could be neither opened or created
	 */
	public PMAdsDBAdapter open() throws SQLException {
		mAdsDbHelper = new AdsDatabaseHelper(mCtx);
		mDbAds = mAdsDbHelper.getReadableDatabase();
		// Both open paths share this locking setup; only open() marks the adapter as open, so
		// isDbOpen stays false after openWritable().
		mDbAds.setLockingEnabled(true);
		mAdsDbIsOpen=true;
		return this;
	}

	/**
	 * <p> Use to open access to the advertisement database for writing.</p> 
	 * 
	 * 
	 * @return the adapter
	 * 
	 * @throws SQLException if the database could be neither opened or created
	 */
	public PMAdsDBAdapter openWritable() throws SQLException {
		mAdsDbHelper = new AdsDatabaseHelper(mCtx);
		mDbAds = mAdsDbHelper.getWritableDatabase();
		mDbAds.setLockingEnabled(true);
		return this;
	}
	
	/**
	 * 
	 * Call this before ending a transaction that will be successful so database can commit
	 * 
	 * 
	 */
	public void setTransactionSuccessful(){
		mDbAds.setTransactionSuccessful();
	}
	
	
	/**
     * <p> Set a single column of an advertisement to the given value.</p>
     *	
     * @param _id the advertisement id
     * @param dateColumn the column to update
     * @param timeStamp the new value
     * 
     */
	public void updatedModel(int _id, String dateColumn, String timeStamp){
			if(!this.isAdsColumn(dateColumn)){
				throw new SQLException("Unknown column: "+dateColumn);
			}
			// The column name cannot be bound as an argument, so it is quoted into the text only
			// after isAdsColumn has matched it against the real table columns.
			String cmdStr = "UPDATE \'"+ADS_TABLE_NAME+"\' SET \""+dateColumn+"\"=? WHERE _id="+_id+";";
			mDbAds.execSQL(cmdStr, new Object[]{timeStamp});
	}
	
	private boolean isAdsColumn(String column){
		if(column==null){
			return false;
		}
		// LIMIT 0 returns no rows but still reports the table's column names.
		Cursor cursor = mDbAds.rawQuery("SELECT * FROM \'"+ADS_TABLE_NAME+"\' LIMIT 0", new String[]{});
		boolean found=false;
		for(String col : cursor.getColumnNames()){
			if(col.equals(column)){
				found=true;
				break;
			}
		}
		cursor.close();
		return found;
	}
	
	/**
     * <p> Update advertisements properties. The ContentValues <code>updateProp</code> is structured as <[propertyName, propertyValue]<sup>n</sup>></p>
     *	
     * @param updateProp the properties of the model
     * @param whereClause the where clause
     * @param argValues the where clause arguments
     * 
     */
	public void updatedModelContentVals(ContentValues updateProp, String whereClause, String[] argValues) {
		mDbAds.update(ADS_TABLE_NAME, updateProp, whereClause, argValues);
	}
	
	
	//
	//  Inner class
	// This class is a sub class of SQLiteOpenHelper and handles all the access to SQLite.
	//
	private static class AdsDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * @param context
		 */
		AdsDatabaseHelper(Context context){
			super(context,  ADS_DATABASE_NAME, null, DATABASE_VERSION);
		}

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_ADVERTISEMENTS);	
		}

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("PolarMobile lcf: ", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// An upgrade drops every stored ad and rebuilds the empty table, so ad data does not
			// survive a version change.
			db.execSQL("DROP TABLE IF EXISTS "+ADS_TABLE_NAME);
			onCreate(db);
			
		}
		
	}


}
