/*
 * Read-side counterpart to PMDataAccess. On the first instance() call it creates core, editorial,
 * financial and ads adapters, opens them with open() rather than openWritable(), and keeps them in
 * static fields. It also keeps the resource table as layoutIDS. Later calls return the same object
 * and ignore their arguments. Every query is forwarded to one adapter, and only the two ads
 * methods are synchronized, on this singleton. It is a plain class, and getService simply hands
 * back the same object.
 */
package com.velvotro.android.client.dataaccess;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvotro.android.data.PMAdsDBAdapter;
import com.velvotro.android.data.PMCoreModelsDBAdapter;
import com.velvotro.android.data.PMEditorialModelsDBAdapter;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

public class PMDataAccessService
{

    private static PMDataAccessService       _instance = null;

    private static PMCoreModelsDBAdapter       mDbAdapterR;

    private static PMEditorialModelsDBAdapter  mDbEditorialAdapterR;

    private static PMFinancialModelsDBAdapter  mDbFinancialAdapterR;

    private static PMAdsDBAdapter              mAdsDbAdapterR;

    private boolean                            mIsBound = false;

    /**
     * Reset to false on first initialization. Shown here, isConnected is the only code that reads
     * it.
     */
    private static boolean                     mIsConnected = false;

    private static SharedPreferences           mSettings;

    /**
     * Set once from the first caller's resource table, and shared statically with any code that
     * reads it.
     */
    public static Hashtable                    layoutIDS;

    public static PMDataAccessService instance(Context context, Hashtable resourceIDS) {

        // As in PMDataAccess, resourceIDS must hold an Integer under "OFFLINE_ADS", or unboxing
        // throws before _instance is set, and the next call starts setup again.
        if(_instance == null) {
            layoutIDS = resourceIDS;
            mIsConnected = false;
            mDbAdapterR = new PMCoreModelsDBAdapter(context);
            mDbEditorialAdapterR = new PMEditorialModelsDBAdapter(context);
            mDbAdapterR.open();
            mDbEditorialAdapterR.open();

            mDbFinancialAdapterR = new PMFinancialModelsDBAdapter(context, resourceIDS);
            mDbFinancialAdapterR.open();
            mAdsDbAdapterR = new PMAdsDBAdapter(context, context.getString((Integer) resourceIDS.get("OFFLINE_ADS")));
            mAdsDbAdapterR.open();

            mSettings = context.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
            _instance = new PMDataAccessService();
        }
        return _instance;
    }

    /**
     * Returns this same object, so callers holding the service and callers holding the singleton
     * share one instance.
     */
    public PMDataAccessService getService() {
        return PMDataAccessService.this;
    }

    public boolean isBound() {
        return mIsBound;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public ArrayList<Hashtable> fetchModelsArray(String selection, String[] selectionArgs, String orderBy) {
        return mDbAdapterR.fetchModelsArray(selection, selectionArgs, orderBy);
    }

    public ArrayList<Hashtable> fetchEditorialModelsArray(String selection, String[] selectionArgs, String orderBy) {
        return mDbEditorialAdapterR.fetchModelsArray(selection, selectionArgs, orderBy);
    }

    public ArrayList<Hashtable> fetchSyncPointsArray(String callerID, String[] selectionArgs, String orderBy) {
        return mDbEditorialAdapterR.fetchSyncPointsArray(callerID, selectionArgs, orderBy);
    }

    public ArrayList<Hashtable> getCustomizableSections() {
        return mDbFinancialAdapterR.getCustomizableSections();
    }

    /**
     * The result comes straight from the financial adapter's check for the given table and
     * tickers.
     */
    public boolean isFinancialsModelAvailable(String table, String tickers) {
        return mDbFinancialAdapterR.isModelAvailable(table, tickers);
    }

    public ArrayList<Hashtable> fetchFinancialModelsArray(String selection, String[] selectionArgs, String orderBy) {
        return mDbFinancialAdapterR.fetchModelsArray(selection, selectionArgs, orderBy);
    }

    public ArrayList<Hashtable> getFinancialSection(String tickers) {
        return mDbFinancialAdapterR.getFinancialSection(tickers);
    }

    /**
     * Locking on this singleton keeps this update and getAllOfflineAds from overlapping through
     * this class. PMDataAccess uses a separate ads adapter with its own lock, so writes made there
     * are not covered.
     */
    public synchronized void updateAdsModel(int rowID, String title, String description) {
        mAdsDbAdapterR.updatedModel(rowID, title, description);
    }

    public synchronized ArrayList getAllOfflineAds() {
        return mAdsDbAdapterR.getAllOfflineAds();
    }

}
