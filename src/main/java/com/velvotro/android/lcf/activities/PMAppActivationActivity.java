package com.velvotro.android.lcf.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.velvotro.android.ads.PMAdLayout;
import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.auth.PMPaidContent;
import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMConfig;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.data.PMAdsDBAdapter;
import com.velvotro.android.data.PMCoreModelsDBAdapter;
import com.velvotro.android.data.PMEditorialModelsDBAdapter;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;
import com.velvotro.android.data.PMModelFetcher;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.PMDashBoardActivity;
import com.velvotro.android.lcf.core.data.PMModelsParser;
import com.velvotro.android.network.PMMobileReqRes;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Activation screen that runs first-launch setup as a chain of background threads: assets, then
 * database, then subscription hash, then ads and models, then paid content, then the dashboard.
 * Each step posts its successor to mHandler, so the next step always starts from the UI thread.
 */
public class PMAppActivationActivity extends Activity implements PMModelFetcher {

    // main variables
    private SharedPreferences mSettings;
    private ProgressDialog mActivationProgress = null;
    private PMAdLayout layoutAd = null;
    private int mDisplayWidth; // screen resolution
    private int mDisplayHeight; // screen resolution

    private SharedPreferences.Editor mEditor;
    private long startTime;

    // table adapters
    private PMCoreModelsDBAdapter mDbAdapterR;
    private PMEditorialModelsDBAdapter mDbEditorialAdapterR;

    // Handler for the UI
    final Handler mHandler = new Handler();

    // Unique ID received from the Subscription Hash,
    // used for the subsequent service calls
    private String mHashKey;

    // //////////////////////////////////////////////
    // //////// callback functions
    // /////////////////////////////////////////////
    final Runnable mSuccessPaidContent = new Runnable() {
        public void run() {
            mEditor.putBoolean("appInitialized", true);
            mEditor.commit();

            // The dashboard is built here only so that its class can be put in the Intent. The
            // activity the system starts is a separate instance.
            PMDashBoardActivity dash = new PMDashBoardActivity(PMIDCollections.sqlCollection);

            Intent coverActivity = new Intent(PMAppActivationActivity.this, dash.getClass());
            PMAppActivationActivity.this.startActivity(coverActivity);

            // The progress dialog is dismissed after startActivity, so it stays on screen until
            // the dashboard has been requested.
            mActivationProgress.dismiss();
            finish();
        }
    };

    /**
     * Posted by parseModels only after the models are parsed and the alarms are scheduled. Paid
     * content is checked against those freshly stored models.
     */
    final Runnable mSuccessParser = new Runnable() {
        public void run() {
            // After the models are parsed we check the paid content
            startPaidContent();

        }
    };

    /**
     * Sets dbInitialized so the sync points are never parsed again on a later launch. The hash
     * step runs even when the flag was already set.
     */
    final Runnable mSuccessDB = new Runnable() {
        public void run() {

            mEditor.putBoolean("dbInitialized", true);
            mEditor.commit();

            // next get hash
            getSubscriptionHash();

        }
    };

    /**
     * The flag is committed on the UI thread before initializeDB, so an interrupted later step
     * does not copy the assets again on the next launch.
     */
    final Runnable mSuccessAssets = new Runnable() {
        public void run() {
            mEditor.putBoolean("assetsInitialized", true);
            mEditor.commit();

            // next initialize database
            initializeDB();

        }
    };

    /**
     * This commit writes no new value, because subHash was already committed in
     * getSubscriptionHash. parseAds and parseModels then run on two independent threads, and only
     * parseModels continues the chain.
     */
    final Runnable mSuccessHash = new Runnable() {
        public void run() {
            mEditor.commit();

            mActivationProgress.setMessage(getString(R.string.post_activation_popup_message));

            parseAds();
            // here we also download the 1st Set of Editorial Content
            // and update the db with it
            parseModels();
        }
    };

    /**
     * Shared failure path for all the steps. Dialog id 3 is built in onCreateDialog and dismisses
     * the progress dialog there.
     */
    final Runnable mFailure = new Runnable() {
        public void run() {

            // we show an error dialog!
            showDialog(3);
        }
    };

    // //////////////////////////////////////////////
    // //////// END callback functions
    // /////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // startTime is taken before any setup, so the activation time sent to analytics covers the
        // whole launch up to the hash response.
        startTime = System.currentTimeMillis();

        super.onCreate(savedInstanceState);

        mHashKey = null;

        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        mDisplayWidth = display.getWidth();
        mDisplayHeight = display.getHeight();

        // set main view
        setContentView(R.layout.activation);
        // Preferences file that holds the three first-launch flags, appInitialized and the
        // subscription hash across launches.
        mSettings = getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
        mEditor = mSettings.edit();

        // initialize the database table adapters
        mDbAdapterR = new PMCoreModelsDBAdapter(this);
        // The adapters stay open for the whole life of the activity, because the background
        // threads and the PMModelFetcher callbacks use them. onDestroy closes them.
        mDbAdapterR.open();

        mDbEditorialAdapterR = new PMEditorialModelsDBAdapter(this);
        mDbEditorialAdapterR.open();

        // Set the progress bar
        mActivationProgress = new ProgressDialog(this);

        mActivationProgress.setMessage(getString(R.string.activation));
        // The busy drawable is only applied on OS version 1.5.
        if (PM.OS_VERSION.equals("1.5")) {
            mActivationProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.busy_progress));
        }

        // The dialog cannot be cancelled, so the user cannot leave while setup threads are still
        // writing.
        mActivationProgress.setCancelable(false);
        mActivationProgress.show();

        LinearLayout splashLL = (LinearLayout) findViewById(R.id.activation_splash);

        // Pick the splash image for the current orientation
        Configuration conf = getResources().getConfiguration();
        // Orientations other than portrait and landscape keep the layout's own background.
        if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            splashLL.setBackgroundResource(R.drawable.splash_p);
        } else if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            splashLL.setBackgroundResource(R.drawable.splash_l);
        }

        // monetization
        if (PM.SHOW_SPLASH_AD) {

        } // PM.SHOW_SPLASH_AD

        // next initialize assets
        initializeAssets();

    }

    /**
     * The setup threads are not stopped here, so a thread still running may call adapters that are
     * already closed.
     */
    protected void onDestroy() {
        super.onDestroy();
        // close the database connection
        mDbAdapterR.close();
        mDbEditorialAdapterR.close();
    }

    /**
     * Initialize the Database on the first launch
     */
    protected void initializeDB() {

        // Initialize the database
        Thread t = new Thread() {
            public void run() {

                try {
                    // create the database for the first launch
                    boolean dbInitialized = mSettings.getBoolean("dbInitialized", false);

                    // The check runs only on the first launch. Later launches skip straight to
                    // posting mSuccessDB.
                    if (dbInitialized == false) {

                        try {
                            PMAdsDBAdapter mDbAdsAdapterR;
                            // Opening and closing the ads adapter once is enough to set up its
                            // table from the offline-ads query before models are parsed.
                            mDbAdsAdapterR = new PMAdsDBAdapter(PMAppActivationActivity.this, getText(R.sqlquery.AllOfflineAdvertisements).toString());
                            mDbAdsAdapterR.open();
                            mDbAdsAdapterR.close();

                            // creating parser for rp pulled details
                            SAXParserFactory spf = SAXParserFactory.newInstance();
                            spf.setNamespaceAware(true);
                            SAXParser sp = spf.newSAXParser();

                            XMLReader xr = sp.getXMLReader();
                            // The activity is passed as the fetcher, so the parser gets its
                            // database through getDbAdapterW and related getters.
                            ContentHandler myXMLHandler = new PMModelsParser(PMAppActivationActivity.this, false, PMAppActivationActivity.this);
                            xr.setContentHandler(myXMLHandler);

                            // load the bundled sync points
                            xr.parse(new InputSource(getResources().openRawResource(R.raw.sync_points)));

                        } catch (Exception e) {

                            // The error dialog is shown, and dbInitialized stays false for the
                            // next launch.
                            Log.e("PolarMobile lcf: ", "Parser SyncPoints Error: " + e.getMessage(), e);
                            mHandler.post(mFailure);
                            return;
                        }

                    }

                    // next obtain the subscription hash
                    mHandler.post(mSuccessDB);

                } catch (Exception e) {

                    mHandler.post(mFailure);
                    PMLog.e("DB Initialization Error: " + e.getMessage(), e);
                }

            }
        };

        // run the thread
        t.start();

    }

    /**
     * We copy assets from the local resources to the internal memory on the
     * first launch
     */
    protected void initializeAssets() {

        // Copy the assets
        Thread t = new Thread() {
            public void run() {

                try {
                    // set the shared preferences to run only on the first
                    // launch
                    boolean assetsInitialized = mSettings.getBoolean("assetsInitialized", false);

                    // run on the first launch
                    if (assetsInitialized == false) {
                        // Each copy overwrites the private file of the same name. The streams are
                        // handed to PMStringHelper.copyFile and are not closed in this method.
                        try {

                            // files to move

                            InputStream fileStream = getResources().openRawResource(R.raw.poweredbypolar);
                            FileOutputStream fo = openFileOutput("poweredbypolar.png", Context.MODE_PRIVATE);
                            PMStringHelper.copyFile(fileStream, fo);

                            fileStream = getResources().openRawResource(R.raw.about);
                            fo = openFileOutput("about.html", Context.MODE_PRIVATE);
                            PMStringHelper.copyFile(fileStream, fo);

                            fileStream = getResources().openRawResource(R.raw.logoidc);
                            fo = openFileOutput("logoidc.png", Context.MODE_PRIVATE);
                            PMStringHelper.copyFile(fileStream, fo);
                            
                            fileStream = getResources().openRawResource(R.raw.terms);
                            fo = openFileOutput("terms.html", Context.MODE_PRIVATE);
                            PMStringHelper.copyFile(fileStream, fo);

                        } catch (Exception e) {

                            // As in initializeDB, an error here shows the error dialog, and the
                            // copy is tried again on the next launch.
                            Log.e("PolarMobile lcf: ", "Assets Initialization Error: " + e.getMessage(), e);
                            mHandler.post(mFailure);
                            return;
                        }

                    }

                    // next initialize the database
                    mHandler.post(mSuccessAssets);

                } catch (Exception e) {

                    mHandler.post(mFailure);
                    PMLog.e("Assets Initialization Error: " + e.getMessage(), e);
                }

            }
        };

        // run the thread
        t.start();
    }

    /**
     * We need subscription hash to perform balance of service calls
     */
    protected void getSubscriptionHash() {

        Thread t = new Thread() {
            public void run() {

                try {

                    long startTimeSB = System.currentTimeMillis();
                    // try to read the hash from the shared prefs for faster
                    // initalization
                    mHashKey = mSettings.getString("subHash", null);

                    // check to see if we have already performed this step
                    if (mHashKey == null) {
                        List<NameValuePair> nameValuePostBody = new ArrayList<NameValuePair>();

                        nameValuePostBody.add(new BasicNameValuePair("publication_shortname", PM.getPublicationShortName(PMAppActivationActivity.this)));
                        nameValuePostBody.add(new BasicNameValuePair("install_source", "market"));
                        nameValuePostBody.add(new BasicNameValuePair("device_id", PMConfig.instance(PMAppActivationActivity.this).getDeviceId()));
                        nameValuePostBody.add(new BasicNameValuePair("device_type", "android"));
                        nameValuePostBody.add(new BasicNameValuePair("device_model", PM.DEVICE_MODEL));
                        nameValuePostBody.add(new BasicNameValuePair("device_manufacturer", PM.DEVICE_MANUFACTURER));

                        nameValuePostBody.add(new BasicNameValuePair("screen_width", String.valueOf(PMConfig.instance().getDisplayWidth())));
                        nameValuePostBody.add(new BasicNameValuePair("screen_height", String.valueOf(PMConfig.instance().getDisplayHeight())));

                        nameValuePostBody.add(new BasicNameValuePair("operating_system_version", PM.OS_VERSION));
                        nameValuePostBody.add(new BasicNameValuePair("application_version", "1.1"));
                        nameValuePostBody.add(new BasicNameValuePair("carrier_name", PM.CARRIER));

                        nameValuePostBody.add(new BasicNameValuePair("mcc", PMConfig.instance().getMCC()));
                        nameValuePostBody.add(new BasicNameValuePair("mnc", PMConfig.instance().getMNC()));

                        nameValuePostBody.add(new BasicNameValuePair("user_agent", PMConfig.instance().getUserAgent()));

                        // send the activation request
                        PMMobileReqRes.instance(PMAppActivationActivity.this, PMIDCollections.sqlCollection);

                        // The final "0" is passed through to mobileReq as given. A null result
                        // means the call failed as a whole, and it goes to mFailure.
                        ArrayList<Hashtable> responses = PMMobileReqRes.mobileReq(nameValuePostBody, "core", "activation", "0");

                        // here we test if all the service call did not crash
                        if (responses == null) {
                            mHandler.post(mFailure);
                            return;
                        }

                        // If the response holds several entries, the last one wins, even when its
                        // subscription_hash is null.
                        for (Hashtable h : responses) {
                            mHashKey = (String) h.get("subscription_hash");
                            PMLog.v("Sub hash received: " + (mHashKey != null));
                        }

                        // Without a hash the later calls can't be made: activation fails.
                        if (mHashKey == null) {
                            mHandler.post(mFailure);
                            return;
                        } else {
                            mEditor.putString("subHash", mHashKey);
                            mEditor.commit();

                            // Thread to analytic call should run on first launch only
                            Thread th = new Thread() {
                                public void run() {

                                    // The elapsed time since onCreate is sent on its own thread,
                                    // so a slow analytics call does not hold up the activation.
                                    PMAnalyticsStore.activationPacket(PMAppActivationActivity.this, String.valueOf((System.currentTimeMillis() - startTime)));
                                }
                            };
                            // run the thread
                            th.start();
                        }

                        long endtime = System.currentTimeMillis();
                        PMLog.e("LOG Activation Time " + String.valueOf((endtime - startTimeSB)));

                    } // end the shared pref null condition

                    // next download ads and models
                    mHandler.post(mSuccessHash);

                } catch (Exception e) {

                    mHandler.post(mFailure);
                    PMLog.e("Subscription Hash  Error: " + e.getMessage(), e);

                }
            }
        };
        // run the thread
        t.start();

    } // end getSubscription hash

    /**
     * Downloads the ads and parses them into the db
     */
    protected void parseAds() {

        Thread t = new Thread() {

            public void run() {

                try {
                    // creating the parser and reader hierarchy and inserting
                    // in the
                    // db
                    // creating parser for rp pulled details
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();

                    long startTimeSB = System.currentTimeMillis();
                    // The hash is read from preferences, not from mHashKey, so this step uses
                    // whatever the hash step committed.
                    String hashKey = mSettings.getString("subHash", null);

                    // This replaces the reader built just above, and that first parser is left
                    // unused.
                    xr = spf.newSAXParser().getXMLReader();
                    ContentHandler myXMLHandler = new PMModelsParser(PMAppActivationActivity.this, true, PMAppActivationActivity.this);

                    xr.setContentHandler(myXMLHandler);
                    // Do a get here
                    PMMobileReqRes.instance(PMAppActivationActivity.this, PMIDCollections.sqlCollection);
                    // The ads are parsed in the background with no callback. A failure here is
                    // only logged and does not stop the activation.
                    InputStream stream = PMMobileReqRes.mobileAds(hashKey, PMAppActivationActivity.this);
                    if (stream == null) {
                        return;
                    }

                    InputSource modelsSource_AdsUpdate = new InputSource(stream);

                    long endTimeSB = System.currentTimeMillis();
                    PMLog.v("LOG= ADS Download Time " + String.valueOf((endTimeSB - startTimeSB)));

                    InputStream socketStream = modelsSource_AdsUpdate.getByteStream();
                    PMMobileReqRes.instance(PMAppActivationActivity.this, PMIDCollections.sqlCollection);
                    PMMobileReqRes.bufferStreamAndParse(socketStream, xr);

                } catch (ParserConfigurationException e) {
                    PMLog.e("parseAds exception caught : ", e);

                    e.printStackTrace();

                } catch (SAXException e) {
                    PMLog.e("parseAds exception caught : ", e);
                    e.printStackTrace();

                } catch (IOException e) {
                    PMLog.e("parseAds exception caught : ", e);
                    e.printStackTrace();

                }
            }
        };
        t.start();
    } // end parseAds

    /**
     * Downloads the first set of models on first run, then we populate the
     * DB with the parser and set up the alarms
     */
    protected void parseModels() {

        // Download and parse the models
        Thread t = new Thread() {

            public void run() {

                long startTimeSB = System.currentTimeMillis();

                try {

                    // creating parser for rp pulled details
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    SAXParser sp = spf.newSAXParser();

                    // /Now SAX over the file to parse the xml and insert data
                    // into db
                    XMLReader xr = sp.getXMLReader();
                    ContentHandler myXMLHandler = new PMModelsParser(PMAppActivationActivity.this, false, PMAppActivationActivity.this);

                    xr.setContentHandler(myXMLHandler);

                    // Do a get here
                    PMMobileReqRes.instance(PMAppActivationActivity.this, PMIDCollections.sqlCollection);
                    // The hash comes from mHashKey, which the hash thread set before it posted
                    // mSuccessHash.
                    InputStream response = PMMobileReqRes.mobileSync(PMAppActivationActivity.this, "core", "initial", "onFirstRun", mHashKey, PMAppActivationActivity.this, null, getString(R.sqlquery.SelectSyncPointFlat), PMIDCollections.sqlCollection);

                    // A null response, or an exception below, shows the error dialog.
                    if (response == null) {
                        mHandler.post(mFailure);
                    } else {

                        long endTimeSB = System.currentTimeMillis();
                        PMLog.v("LOG= Initial Download Time " + String.valueOf((endTimeSB - startTimeSB)));

                        InputSource modelsSource = new InputSource(response);

                        PMMobileReqRes.instance(PMAppActivationActivity.this, PMIDCollections.sqlCollection);
                        PMMobileReqRes.bufferSourceAndParse(modelsSource, xr);

                        long endTimeSB1 = System.currentTimeMillis();
                        PMLog.v("LOG= initial Parse Time " + String.valueOf((endTimeSB1 - endTimeSB)));
                        
                        //here we set the intent to start when time is up
                        String waitTime = "1000";
                        // The expiration clock is one week in milliseconds: 24*7*60*60*1000 =
                        // 604,800,000, which still fits in an int.
                        String expirationClock = String.valueOf( (24 * 7 * 60 * 60 * 1000 * 1) );
                        String editorialWaitTime = "1000";
                        // The analytics, expiry and paid-content alarms fire after 15 minutes:
                        // 15*60*1000 = 900,000 ms.
                        String analyticWaitTime = String.valueOf((15 * 60 * 1000 * 1));
                        String expiredWaitTime = String.valueOf((15 * 60 * 1000 * 1));
                          
                        setupAlarm(waitTime, "DynamicLayoutAlarmlcf", PMAppActivationActivity.this);
                        setupAlarm(expirationClock, "DynamicExpirationlcf", PMAppActivationActivity.this);
                        setupAlarm(editorialWaitTime, "RefreshEditoriallcf", PMAppActivationActivity.this);
                        setupAlarm(editorialWaitTime, "RefreshFinancelcf", PMAppActivationActivity.this);
                        setupAlarm(analyticWaitTime, "SendAnalyticslcf", PMAppActivationActivity.this);
                        setupAlarm(expiredWaitTime, "DeleteExpiredlcf", PMAppActivationActivity.this);
                        // DeleteExpiredlcf and PaidContentValidatelcf share the same 15-minute
                        // delay.
                        setupAlarm(expiredWaitTime, "PaidContentValidatelcf", PMAppActivationActivity.this);
                        setupAlarm(expiredWaitTime, "RefreshAdslcf", PMAppActivationActivity.this);

                        // Launch
                        mHandler.post(mSuccessParser);
                    }

                } catch (ParserConfigurationException e) {
                    // catching any parser exceptions arising from handling
                    // xml data
                    PMLog.e("parseModels exception caught : ", e);
                    e.printStackTrace();
                    mHandler.post(mFailure);

                } catch (SAXException e) {
                    // catching any sax exceptions arising from parsing xml
                    // data
                    PMLog.e("parseModels exception caught : ", e);
                    e.printStackTrace();
                    mHandler.post(mFailure);

                } catch (IOException e) {
                    // catching any exceptions arising from i/o of the xml
                    // data
                    PMLog.e("parseModels exception caught : ", e);
                    e.printStackTrace();
                    mHandler.post(mFailure);

                }
            }
        };

        // run the thread
        t.start();
    }

    private void startPaidContent() {

        // Check the paid content
        Thread t = new Thread() {

            public void run() {

                // now check to see if there is a paid content section that has
                // expired
                // create an array of sections referenced by the hashes
                ArrayList<Hashtable> protectedSections = PMPaidContent.instance(PMAppActivationActivity.this, PMIDCollections.sqlCollection).paidContentList(mHashKey);

                Boolean doNewCall = false;

                Iterator<Hashtable> protectedSectionsIt = protectedSections.iterator();

                while (protectedSectionsIt.hasNext()) {

                    Hashtable protectedSection = (Hashtable) protectedSectionsIt.next();

                    String activeFlag = (String) protectedSection.get("active");
                    String s = (String) protectedSection.get("expired");

                    // A section with no "active" entry would throw a NullPointerException here.
                    // The thread would then die without posting a success or a failure.
                    if (activeFlag.equals("0")) {
                        doNewCall = true;
                    }
                }

                // If any section is inactive we call paidContentNew with the
                // sections, and move on with the activation
                if (doNewCall) {

                    try {

                        // call new now with the array of info
                        PMPaidContent.instance(PMAppActivationActivity.this, PMIDCollections.sqlCollection).paidContentNew(protectedSections, mHashKey);

                    } catch (JSONException e) {
                        PMLog.e("Failed to execute paidContent/new call : ", e);
                    }

                } // end doNewCall flag

                // call success after paid content is finished
                mHandler.post(mSuccessPaidContent);

            }
        };

        // run the thread
        t.start();

    }

    // schedules a broadcast of eventFilter after waitTime milliseconds
    private void setupAlarm(String waitTime, final String eventFilter, Context con) {

        AlarmManager mgr = (AlarmManager) con.getSystemService(ALARM_SERVICE);
        Intent i = new Intent(eventFilter);
        // Request code 0 and no flags mean a PendingIntent for the same action string is reused.
        // Scheduling it again replaces the earlier alarm for that action.
        PendingIntent pi = PendingIntent.getBroadcast(con, 0, i, 0);

        // The delay is counted from boot-relative time and wakes the device. A waitTime that is
        // not numeric throws NumberFormatException.
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Long.valueOf(waitTime), pi);

    }

    // /////////////////////////////////////////////
    // /
    // / DB access wrappers
    // /
    // ////////////////////////////////////////////

    public ArrayList<Hashtable> fetchModelsArray(String queryString, String[] queryArray, String queryName) {
        // The PMModelFetcher query methods run on the parser threads, against the adapters opened
        // in onCreate.
        return mDbAdapterR.fetchModelsArray(queryString, queryArray, queryName);

    }

    public ArrayList<Hashtable> fetchSyncPointsArray(String queryString, String[] queryArray, String queryName) {
        return mDbEditorialAdapterR.fetchSyncPointsArray(queryString, queryArray, queryName);
    }

    /**
     * Both the read (R) and write (W) names hand out the same core adapter.
     */
    public synchronized PMCoreModelsDBAdapter getDbAdapterW() {
        return mDbAdapterR;
    }

    public PMEditorialModelsDBAdapter getEditorialDbAdapterW() {
        return mDbEditorialAdapterR;
    }

    /**
     * This activity supplies no financial or ads adapter, and callers get null.
     */
    public PMFinancialModelsDBAdapter getFinancialDbAdapterW() {
        return null;
    }

    public PMAdsDBAdapter getAdsDbAdapterW() {
        return null;
    }

    /**
     * Id 3 is the only dialog. The progress dialog is dismissed while the error dialog is built.
     * Any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog alertDialog = null;
        switch (id) {
        case 3: {
            // error dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Closing the screen leaves the first-launch flags as they are, so the next
                    // launch resumes from the first step that has not finished.
                    dialog.dismiss();

                    // app had a problem, we dismiss activation screen
                    finish();
                }
            });

            mActivationProgress.dismiss();

            dialogBuilder.setTitle("Activation Error");
            dialogBuilder.setMessage("Couldn't Activate, please try again later");
            dialogBuilder.setCancelable(false);

            alertDialog = dialogBuilder.create();
        }

        }
        return alertDialog;
    }

    public void finish() {
        super.finish();

        // use a monetization flag
        if (PM.SHOW_SPLASH_AD) {
        }

    }
}
