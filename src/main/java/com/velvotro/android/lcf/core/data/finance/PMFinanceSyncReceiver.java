package com.velvotro.android.lcf.core.data.finance;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.data.parsers.PMModelsParser;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.network.PMMobileReqRes;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Receives the finance refresh alarm, requests a finance update from the server in the background,
 * parses the response into the DB, broadcasts a stock update and schedules the next refresh.
 */
public class PMFinanceSyncReceiver extends BroadcastReceiver {
    // Declare variables
    private AlarmManager mgr;
    private Context _mContext;
    public SharedPreferences _sharedPref;
    static final long SYNC_THREAD_WAIT = 15 * 60 * 1000;  // 15 min.

    @Override
    public void onReceive(Context context, Intent intent) {
        // init _mContext
        _mContext = context;
        // The task reads _mContext and _sharedPref from this receiver instance, so they must be
        // set before execute.
        new stockUpdate().execute((Void[]) null);
    }

    public class stockUpdate extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            PMDataAccess dbAccess = PMDataAccess.instance(_mContext, PMIDCollections.sqlCollection);
            boolean mAutoUpdatesOn;

            // get the SharedPreferences if null
            if (_sharedPref == null) {
                // Auto updates default to on when the preference has never been written.
                _sharedPref = _mContext.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
            }
            // read shared preferences to see if auto updates is turned on or off
            mAutoUpdatesOn = _sharedPref.getBoolean("autoUpdateContent", true);

            if (mAutoUpdatesOn) {
                try {

                    PMLog.v("In AUTO finance update");
                    // Get the hash key from shared preferences
                    String hashKey = _sharedPref.getString("subHash", null);

                    // Get a SAX Parser factory for the default Android Java implementation
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);

                    // Set the ContentHandler on the XMLReader using our PMModelsParser
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    // do not resolve external entities
                    xr.setEntityResolver(new EntityResolver() {
                        // Every external entity resolves to empty input, so parsing never fetches
                        // outside content.
                        public InputSource resolveEntity(String publicId, String systemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });
                    // The handler writes parsed models through dbAccess while the response is
                    // parsed.
                    ContentHandler myXMLHandler = new PMModelsParser(_mContext, true, dbAccess, PMIDCollections.sqlCollection);
                    xr.setContentHandler(myXMLHandler);

                    // get an instance of our network handler to send out requests to the server
                    PMMobileReqRes.instance(_mContext, PMIDCollections.sqlCollection);

                    // send out a request to update item, return io stream object if success or null if failure
                    InputStream stream = PMMobileReqRes.mobileSync(_mContext, "finance", "financialUpdate",
                            "background", hashKey, dbAccess, null, _mContext.getString(PMIDCollections.sqlCollection.get(
                                    "SYNC_POINT_FLAT")),
                            PMIDCollections.sqlCollection);

                    // Read the response
                    InputSource socketStream = new InputSource(stream);
                    // A null stream from mobileSync fails on read and falls through to the catch,
                    // which reschedules after SYNC_THREAD_WAIT. The whole response is buffered, as
                    // it comes, before it is parsed.
                    PMMobileReqRes.bufferSourceAndParse(socketStream, xr);

                    // get the SharedPreferences if null
                    if (_sharedPref == null) {
                        _sharedPref = _mContext.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
                    }

                    // Read the new wait time
                    String waitTime = _sharedPref.getString("syncPoint_22", "900");

                    // send a broadcast intent over to the user facing class to do the front end updating
                    Intent stockRefresh = new Intent("StockUpdatelcf");
                    // Ordered broadcast so receivers of "StockUpdatelcf" get it one at a time.
                    _mContext.sendOrderedBroadcast(stockRefresh, null);

                    // Save the debug log
                    PMLog.saveDebugLog(_mContext, "debug_service_file");

                    // Now start the timer again
                    mgr = (AlarmManager) _mContext.getSystemService(Context.ALARM_SERVICE);
                    Intent i = new Intent("RefreshFinancelcf");
                    // Request code 0 with the same action yields the same PendingIntent, so each
                    // set replaces the previous refresh alarm instead of adding one.
                    PendingIntent pi = PendingIntent.getBroadcast(_mContext, 0, i, 0);

                    // log the next alarm time
                    PMLog.v(String.valueOf(SystemClock.elapsedRealtime() + (Long.valueOf(waitTime) * 1000)));

                    // Set the alarm to fire after the wait time
                    mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + ((Long.valueOf(waitTime)) * 1000)), pi);

                    PMLog.v("========== Finished AUTO finance update, new wait time: " + waitTime);
                } catch (Exception e) {
                    try {
                        PMLog.e("AUTO Finance update failed " + e);

                        // Start the timer again, will retry after SYNC_THREAD_WAIT
                        mgr = (AlarmManager) _mContext.getSystemService(Context.ALARM_SERVICE);
                        Intent i = new Intent("RefreshFinancelcf");
                        PendingIntent pi = PendingIntent.getBroadcast(_mContext, 0, i, 0);

                        // Any failure in the update still schedules another try, keeping the
                        // refresh loop alive.
                        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + SYNC_THREAD_WAIT), pi);
                    } catch (Exception e1) {
                        PMLog.e(e1.toString());
                    }

                }

            }
            // Result is always true and is not used by the caller.
            return true;
        }
    }
}
