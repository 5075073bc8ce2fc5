/*
 * Process-wide access to the app's SQLite adapters for core, ads, editorial, financial and dynamic
 * models. The first instance() call reads the auto-update preference and opens a writable adapter
 * of each kind, storing them in static fields. Later calls return the same object and ignore their
 * arguments. Most writes run inside a synchronized block on the adapter they touch, so writers to
 * one adapter through this class are serialized, while most reads go straight to the adapter.
 * foregroundActive(false) purges expired ads and editorial models.
 */
package com.velvotro.android.client.dataaccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.RemoteException;

import com.velvotro.android.config.PMLog;
import com.velvotro.android.data.PMAdsDBAdapter;
import com.velvotro.android.data.PMCoreModelsDBAdapter;
import com.velvotro.android.data.PMDynamicModelsDBAdapter;
import com.velvotro.android.data.PMEditorialModelsDBAdapter;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;
import com.velvotro.android.data.PMModelFetcher;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class PMDataAccess implements PMModelFetcher {
    private static PMDataAccess _instance = null;

    /**
     * Read only during first initialization, from the "lcfPreferences" file.
     */
    private static SharedPreferences mSettings;
    /**
     * Loaded from "autoUpdateContent", defaulting to true. setAutoUpdates changes only this
     * in-memory value and never writes the preference back.
     */
    private static boolean           mAutoUpdatesOn = true;

    private static PMCoreModelsDBAdapter mDbAdapterW;
    private static PMAdsDBAdapter mDbAdsAdapterW;

    private static PMEditorialModelsDBAdapter mDbEditorialAdapterW;

    private        PMEditorialModelsDBAdapter mDbEditorialAdapterR;

    private static PMFinancialModelsDBAdapter mDbFinancialAdapterW;

    private static PMDynamicModelsDBAdapter   mDbDynamicAdapter;

    // for dynamic layout data refresh
    private static String dataRefreshURL = "";
    /**
     * Set by foregroundActive. Only a false value triggers the expired-model purge.
     */
    private boolean mForegroundActive = false;

    private PMDataAccess() {}

    /**
     * Returns the shared instance, opening the writable database adapters
     * on first use.
     *
     * @param context activity context
     * @param resourceIDS hashtable of resource identifiers
     * @return PMDataAccess instance
     */
    public static PMDataAccess instance(Context context, Hashtable resourceIDS) {
        // resourceIDS must map "OFFLINE_ADS" to an Integer string-resource id. A missing key
        // unboxes null and throws NullPointerException. _instance is assigned last, so an
        // exception while opening any adapter leaves it null, and the next call repeats the whole
        // setup.
        if (_instance == null) {
            PMLog.v("NO INSTANCE");
            mSettings = context.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
            mAutoUpdatesOn = mSettings.getBoolean("autoUpdateContent", true);
            mDbDynamicAdapter = new PMDynamicModelsDBAdapter(context);
            mDbDynamicAdapter.openWritable();
            mDbAdsAdapterW = new PMAdsDBAdapter(context, context.getString((Integer)resourceIDS.get("OFFLINE_ADS")));
            mDbAdsAdapterW.openWritable();
            mDbAdapterW = new PMCoreModelsDBAdapter(context);
            mDbAdapterW.openWritable();
            mDbEditorialAdapterW = new PMEditorialModelsDBAdapter(context);
            mDbEditorialAdapterW.openWritable();
            // The financial adapter receives the whole resource table rather than a single id.
            mDbFinancialAdapterW = new PMFinancialModelsDBAdapter(context, resourceIDS);
            mDbFinancialAdapterW.openWritable();
            _instance = new PMDataAccess();
        }
        return _instance;
    }

    /**
     * The ads purge result is discarded, so the return value reflects only the editorial deletion
     * for expiredVersion. The two locks are taken one after the other, never nested, which keeps
     * lock order from mattering here.
     */
    public boolean deleteExpiredModels (Context ctx, String expiredVersion) {
        boolean res = false;
        synchronized (mDbAdsAdapterW) {
            mDbAdsAdapterW.deleteExpiredModels();
        }
        synchronized (mDbEditorialAdapterW) {
            res = mDbEditorialAdapterW.deleteExpiredModels(expiredVersion);
        }
        return res;
    }

    /**
     * An SQLException is logged and reported as false, so a database error looks the same to
     * callers as "not available".
     */
    public boolean dynamicDataModelAvailable(String pageID) {
        boolean avail = false;
        try {
            avail = mDbDynamicAdapter.isDataModelAvailable(pageID);
        } catch (SQLException e) {
            PMLog.e("Error in checking dynamic data model availability @" + pageID, e);
        }
        return avail;
    }

    /**
     * Reads such as this one take no lock and may run while a synchronized write to the dynamic
     * adapter is in progress.
     */
    public String dynamicGetLayoutVersion(String pageID) {
        return mDbDynamicAdapter.getLayoutVersion(pageID);
    }

    public String dynamicGetDataCreationTime(String pageID) {
        return mDbDynamicAdapter.getDataCreationTime(pageID);
    }

    /**
     * Same fallback as dynamicDataModelAvailable: on SQLException the error is logged and false is
     * returned.
     */
    public boolean dynamicModelAvailable(String pageID) {
        boolean avail = false;
        try {
            avail = mDbDynamicAdapter.isModelAvailable(pageID);
        } catch (SQLException e) {
            PMLog.e("Error in checking dynamic model availability @" + pageID, e);
        }
        return avail;
    }

    public void basicTypes(int i,long j,boolean k,float f,double d,String s) { }

    public void dynamicSetExpirationVersion(String expiryVersion) {
        mDbDynamicAdapter.setExpirationVersion(expiryVersion);
    }

    public void addDynamicLayoutModel(Hashtable model, String modelID) {
        synchronized (mDbDynamicAdapter) {
            mDbDynamicAdapter.addDynamicLayoutModel(model);
        }
    }

    public void expireLayoutIfDataExpired(String layoutVersion) {
        synchronized (mDbDynamicAdapter) {
            mDbDynamicAdapter.expireLayoutIfDataExpired(layoutVersion);
        }
    }

    public void pruneDataModels() {
        synchronized (mDbDynamicAdapter) {
            mDbDynamicAdapter.pruneDataModels();
        }
    }

    public JSONObject dynamicGetLayoutModel(String mvcKey, Boolean data) {
        return mDbDynamicAdapter.getLayoutModel(mvcKey, data);
    }

    public void addDynamicDataModel(Hashtable model, String modelID) {
        synchronized (mDbDynamicAdapter) {
            mDbDynamicAdapter.addDynamicDataModel(model, modelID);
        }
    }

    public void addDynamicImage(String name, String data) {
        synchronized (mDbDynamicAdapter) {
            mDbDynamicAdapter.addImage(name, data);
        }
    }

    public JSONObject getDataModelSingle(String modelID) {
        return mDbDynamicAdapter.getDataModelSingle(modelID);
    }

    public Hashtable getDataModel(String modelID) {
        return mDbDynamicAdapter.getDataModel(modelID);
    }

    public ArrayList<String> getAllDynamicUrls() {
        return mDbDynamicAdapter.getAllDynamicURLS();
    }

    public String getDataRefreshURL() {
        return dataRefreshURL;
    }

    public void setAutoUpdates(boolean on) {
        mAutoUpdatesOn = on;
    }

    @Override
    public ArrayList<Hashtable> fetchModelsArray(String selection, String[] selectionArgs, String orderBy) {
        return mDbAdapterW.fetchModelsArray(selection, selectionArgs, orderBy);
    }

    @Override
    public ArrayList<Hashtable> fetchSyncPointsArray(String callerID,String[] selectionArgs, String orderBy) {
        return mDbEditorialAdapterW.fetchSyncPointsArray(callerID, selectionArgs, orderBy);
    }

    /**
     * Every PMPaidContent section write arrives here. Locking on the static core adapter
     * serializes concurrent property updates across all callers of this singleton.
     */
    public void updateProperty(int id, String table, String property, String value) {
        synchronized (mDbAdapterW) {
            mDbAdapterW.updateProperty(id, table, property, value);
        }
    }

    /**
     * Shares the editorial adapter lock with deleteExpiredModels, so an update cannot interleave
     * with the purge through this class.
     */
    public void updateEditorialModel(int sectionId, String accessToken,String expectedInvalid, String refreshToken) {
        synchronized (mDbEditorialAdapterW) {
            mDbEditorialAdapterW.updatedModel(sectionId, accessToken, expectedInvalid, refreshToken);
        }
    }

    // FINANCIAL CUSTOMIZATIONS

    public ArrayList<Hashtable> fetchFinanceCustomizableSections() {
        return mDbFinancialAdapterW.getCustomizableSections();
    }

    public ArrayList<Hashtable> fetchFinancialModelsArray(String selection, String[] selectionArgs, String orderBy) {
        return mDbFinancialAdapterW.fetchModelsArray(selection, selectionArgs, orderBy);
    }

    /**
     * The purge runs synchronously on the calling thread, so passing false blocks the caller until
     * both deletions finish.
     */
    public void foregroundActive(boolean active, Context ctx, String expiredVersion) throws RemoteException {
        mForegroundActive = active;
        if (!mForegroundActive) {
            PMLog.v("========== FG is inactive, starting Eraser Thread:");
            boolean deleted = deleteExpiredModels(ctx, expiredVersion);
            PMLog.v((deleted ? "deleted" : "no") + " expired models");
        }
    }

    /**
     * Code that uses the returned adapters directly is outside this class's synchronized blocks.
     */
    @Override
    public PMCoreModelsDBAdapter getDbAdapterW() {
        return mDbAdapterW;
    }

    @Override
    public PMEditorialModelsDBAdapter getEditorialDbAdapterW() {
        return mDbEditorialAdapterW;
    }

    @Override
    public PMFinancialModelsDBAdapter getFinancialDbAdapterW() {
        return mDbFinancialAdapterW;
    }

    @Override
    public PMAdsDBAdapter getAdsDbAdapterW() {
        return mDbAdsAdapterW;
    }
}
