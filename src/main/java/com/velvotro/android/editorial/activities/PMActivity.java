/*
 * Abstract base activity that the app's screens extend to share data access, ad slots, progress
 * dialogs, background-task tracking and broadcast-receiver cleanup. onCreate binds the static
 * data-access objects, the ad fetcher and the preferences, so setResourceIDs must run first. GetAd
 * picks an ad in the background, wires the top or bottom slot's click dialog on the UI thread,
 * then shows the bitmap in onPostExecute. Dialogs are built by numeric id in onCreateDialog and
 * shown or hidden through a stack of ids. Tasks passed to registerTask are cancelled in onStop,
 * which marks the screen dirty, and tracked receivers are unregistered in onDestroy.
 */
package com.velvotro.android.editorial.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvotro.android.ads.PMAdvertisement;
import com.velvotro.android.ads.entry.PMGetAds;
import com.velvotro.android.lcf.core.ads.PMAdAnalytics;
import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.client.dataaccess.PMDataAccessService;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.data.PMCoreModelsDBAdapter;
import com.velvotro.android.editorial.interfaces.IPMActivity;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PMActivity extends Activity implements IPMActivity{

    /**
     * Resource-name-to-ID map shared by every activity. It must be filled through setResourceIDs
     * before onCreate runs, because the data services, the ads helper, the dialogs and the menu
     * all look IDs up here by name.
     */
    public static Hashtable _resourceIDS = new Hashtable();
    private int currentDialog;
    /**
     * Tasks added by registerTask and removed by unregisterTask; onStop cancels the running ones
     * and empties the list, and the spinner is hidden once the list becomes empty.
     */
    private ArrayList<AsyncTask> mActiveTasks;
    /**
     * Set to true in onDestroy and reset to false in onCreate.
     */
    private boolean mIsDestroyed;
    private boolean mIsLoading;
    private ProgressDialog mActivationProgress;
    private long mStartTime = 0;
    /**
     * Static, so every activity shares whichever instance the most recent onCreate assigned; it
     * stays null until the first onCreate runs.
     */
    protected static PMDataAccess dbAccess;
    /**
     * Also static and assigned in onCreate, so getDataServer returns null until some activity has
     * been created.
     */
    protected static PMDataAccessService mBoundDataService;
    private PMGetAds ads;
    /**
     * Stack of dialog ids shown through showProgress, newest at index 0, so hideProgress dismisses
     * the most recently shown dialog first.
     */
    private Vector queue = new Vector();
    private Handler mHandler = new Handler();

    /**
     * Opened in onCreate as the private "lcfPreferences" file.
     */
    protected SharedPreferences mSettings;

    /**
     * True if activity is "dirty" (data updated and not yet refreshed)
     */
    private boolean mDirty;

    public abstract void init();

    /**
     * Static accessor, so code with no activity reference can reach the service bound by the
     * latest onCreate.
     */
    public static PMDataAccessService getDataServer(){
        return mBoundDataService;
    }

    /**
     * Delegates to the finance variant of the customizable-sections query on dbAccess.
     */
    public ArrayList<Hashtable> fetchCustomizableSections(){
        return dbAccess.fetchFinanceCustomizableSections();
    }

    /**
     * Unlike the other fetch methods, this one queries the bound data service rather than
     * dbAccess.
     */
    public ArrayList<Hashtable> fetchEditorialModelsArray(String col, String[] obj, String sorter){
        return mBoundDataService.fetchEditorialModelsArray(col, obj, sorter);
    }

    public ArrayList<Hashtable> fetchFinancialModelsArray(String col, String[] obj, String sorter){
        return dbAccess.fetchFinancialModelsArray(col, obj, sorter);
    }

    public ArrayList<Hashtable> fetchModelsArray(String col, String[] obj, String sorter){
        return dbAccess.fetchModelsArray(col, obj, sorter);
    }

    public ArrayList<Hashtable> fetchSyncPointsArray(String col, String[] obj, String sorter){
        return dbAccess.fetchSyncPointsArray(col, obj, sorter);
    }

    public synchronized PMCoreModelsDBAdapter getDbAdapterW(){
        return null;
    }

    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Pops one dialog id per call. For example, showProgress(1) then showProgress(5) leaves [5,
     * 1]; the first hideProgress dismisses 5 and the second dismisses 1. With an empty stack it
     * only clears the loading flag.
     */
    @Override
    public void hideProgress() {
        if(!queue.isEmpty()){
            this.dismissDialog((Integer)queue.get(0));
            queue.remove(0);
        }
        setLoading(false);
    }

    public boolean isDirty() {
        return mDirty;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Background task that fills one ad slot. It is run with three Integers: the mobile flag, the
     * gazette id and the slot position (1 top, 2 bottom). It must be created on the UI thread
     * after a content view holding both ad layouts is set, because its field initializers look the
     * views up.
     */
    public class GetAd extends AsyncTask<Integer, Integer, Hashtable>{
        Integer mPosition = -1;
        /**
         * These initializers run in the constructor; if TOP_AD_LAYOUT or BOTTOM_AD_LAYOUT is
         * absent, the chained findViewById on null throws before the task can be executed.
         */
        protected LinearLayout mTopAdLayout = (LinearLayout) findViewById((Integer)_resourceIDS.get("TOP_AD_LAYOUT"));
        /**
         * AD_LAYOUT_IMAGE is resolved inside each slot layout, so the same id yields two different
         * image views.
         */
        protected ImageView mTopAdImage = (ImageView) mTopAdLayout.findViewById((Integer)_resourceIDS.get("AD_LAYOUT_IMAGE"));
        protected LinearLayout mBottomAdLayout = (LinearLayout) findViewById((Integer)_resourceIDS.get("BOTTOM_AD_LAYOUT"));
        protected ImageView mBottomAdImage = (ImageView) mBottomAdLayout.findViewById((Integer)_resourceIDS.get("AD_LAYOUT_IMAGE"));
        String mUrl = null;
        PMAdvertisement mAd = null;

        @Override
        protected Hashtable doInBackground(Integer... params) {
            Hashtable ret = null;
            try{

                boolean isActivity = true;
                boolean isMobile = true;
		        Integer gazette_id;


                // A first parameter of 1 asks for a non-mobile ad; any other value keeps the
                // mobile default.
                if(params[0] == 1)
                    isMobile = false;

		        gazette_id = params[1];
                mPosition = params[2];
                // Position 2 is the bottom slot and clears isActivity, which the impression event
                // later reports as "Bottom"; every other position counts as "Top". For example,
                // execute(0, 42, 2) asks for a mobile ad for gazette 42 in the bottom slot.
                if(mPosition == 2)
                    isActivity = false;

                //Get Ad from server
                PMAdvertisement ad = ads.getAd(isMobile, isActivity,gazette_id,false);
                if(ad==null || mPosition == null)
                    return new Hashtable();

                // log impression
                if (ad.getBitmap(PMActivity.this) != null){
                    JSONObject jsonEvent = new JSONObject();
                    try {
                        // Milliseconds divided by 1000 give the epoch time in whole seconds, sent
                        // as a string.
                        jsonEvent.put("timestamp", String.valueOf( System.currentTimeMillis() / 1000L ));
                        jsonEvent.put("event", "adImpression");
                        jsonEvent.put("adType", "mmabanner");
                        jsonEvent.put("adID", String.valueOf(ad.get_id()));
                        jsonEvent.put("adLocation", (isActivity ? "Top" : "Bottom"));
                        jsonEvent.put("component", "ads");
                    } catch (JSONException e) {
                        // A JSON failure is only logged; the partly filled event is still queued
                        // below.
                        PMLog.e("JSON Error", e);
                    }

                    PMLog.v("Adding adImpression in an Activity");
                    PMAnalyticsStore.instance().addEvent(jsonEvent);
                }


                // define the click listener
                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Dialog diag = new Dialog(PMActivity.this);
                        // Replaces the shared static map with the one stored in the clicked slot's
                        // tag, which is the map current when the ad was fetched; all later
                        // lookups, including those in other activities, then use it.
                        _resourceIDS = (Hashtable) ((Hashtable)v.getTag()).get("ids");
                        LayoutInflater mInflater = LayoutInflater.from(PMActivity.this);
                        LinearLayout dialogView = (LinearLayout) mInflater.inflate((Integer)_resourceIDS.get("POLAR_AD_POPUP"), null, false);
                        TextView description = (TextView)dialogView.findViewById((Integer)_resourceIDS.get("TEXT_AD_DESCRIPTION"));
                        final Button btnEmail = (Button)dialogView.findViewById((Integer)_resourceIDS.get("BTN_EMAIL_DETAILS"));
                        Button btnVisit = (Button)dialogView.findViewById((Integer)_resourceIDS.get("BTN_VISIT_WEBSITE"));
                        Button btnShare = (Button)dialogView.findViewById((Integer)_resourceIDS.get("BTN_SEND_FRIEND"));

                        // The tag was set on the slot layout by the UI-thread block below and
                        // carries "_id", "ids" and "position" for the analytics calls.
                        final Hashtable tag = (Hashtable)v.getTag();
                        PMAdAnalytics.recordAdInteraction(String.valueOf(tag.get("_id")), "click", (String)tag.get("position"));

                        if(ad.get_callText()!= ""){

                        }


                        // Each action button is shown and wired only when its label text is
                        // non-empty; otherwise it keeps its visibility from the inflated layout.
                        if(!"".equals(ad.get_emailText())){


                            btnEmail.setText(ad.get_emailText());
                            btnEmail.setVisibility(View.VISIBLE);




                            // Opens a second dialog that asks for an address before the details
                            // request is sent.
                            btnEmail.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    final Dialog diagEmail = new Dialog(PMActivity.this);
                                    LayoutInflater mInflater = LayoutInflater.from(PMActivity.this);
                                    final LinearLayout emailInputLayout = (LinearLayout) mInflater.inflate((Integer) _resourceIDS.get("LAYOUT_EMAIL_INPUT"), null, false);

                                    Button btnOkEmailInput = (Button)emailInputLayout.findViewById((Integer)_resourceIDS.get("BTN_DONE_EMAIL_INPUT"));
                                    diagEmail.setTitle("Please provide an email address");
                                    diagEmail.setContentView(emailInputLayout);
                                    diagEmail.show();
                                    btnOkEmailInput.setFocusable(true);

                                    btnOkEmailInput.setOnClickListener(new View.OnClickListener()  {

                                        @Override
                                        public void onClick(View v) {
                                            // The network request runs on a plain thread so the UI
                                            // thread is not blocked.
                                            new Thread(){
                                                public void run(){
                                                    PMAdAnalytics.recordAdInteraction(String.valueOf(tag.get("_id")), "emailMeDetails", (String)tag.get("position"));
                                                    List postData = new ArrayList();
                                                    postData.add(new BasicNameValuePair("ad_id", String.valueOf(tag.get("_id"))));
                                                    EditText etTemp = (EditText) emailInputLayout.findViewById((Integer)_resourceIDS.get("EDITTEXT_EMAIL_INPUT"));
                                                    postData.add(new BasicNameValuePair("email_address", etTemp.getText().toString()));
                                                    // Posts ad_id and email_address to the
                                                    // "emailMeDetails" action of "mobileads", with the
                                                    // stored "subHash" preference, or null if none is
                                                    // stored.
                                                    PMMobileReqRes.mobileReq(postData, "mobileads", "emailMeDetails", mSettings.getString("subHash", null));
                                                    diagEmail.dismiss();
                                                }
                                            }.start();
                                            // The ad dialog closes at once on the UI thread, while
                                            // the input dialog is closed by the worker thread
                                            // after the request returns.
                                            diag.dismiss();

                                        }
                                    });
                                }
                            });
                        }
                        if(!"".equals(ad.get_websiteVisitText())){
                            btnVisit.setFocusableInTouchMode(true);
                            btnVisit.setFocusable(true);
                            btnVisit.setText(ad.get_websiteVisitText());
                            btnVisit.setVisibility(View.VISIBLE);
                            btnVisit.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    PMAdAnalytics.recordAdInteraction(String.valueOf(tag.get("_id")), "visitWebsite", (String)tag.get("position"));
                                    // Opens the website of mAd, the ad that onPostExecute stored
                                    // for this task, not the local ad captured above.
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mAd.get_website()));
                                    startActivity(i);
                                    diag.dismiss();
                                }
                            });
                        }
                        if(!"".equals(ad.getReferFriendText())){
                            btnShare.setFocusable(true);
                            btnShare.setText(ad.getReferFriendText());
                            btnShare.setVisibility(View.VISIBLE);
                            btnShare.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    PMAdAnalytics.recordAdInteraction(String.valueOf(tag.get("_id")), "referFriend", (String)tag.get("position"));
                                    SpannableStringBuilder ssb = new SpannableStringBuilder(ad.getReferFriendEmailBody());
                                    // Passes an empty recipient list so the user picks the address
                                    // in the mail app chooser.
                                    startEmailIntent(new String[]{}, ad.getReferFriendEmailSubject(), ssb, "plain/text", "Send referal email");
                                }
                            });
                        }
                        description.setText(ad.get_description());
                        diag.setTitle(ad.get_company());
                        diag.setContentView(dialogView);
                        diag.show();
                        // The visit button takes focus whether or not it was made visible above.
                        btnVisit.requestFocus();



                    }
                };

                // Built here so the click handler can read the ad id, resource map and slot name
                // back from the view tag.
                final Hashtable hashtagData = new Hashtable();
                hashtagData.put("_id", ad.get_id());
                hashtagData.put("ids", _resourceIDS);
                // The slot views are changed on the UI thread, before onPostExecute shows them.
                runOnUiThread(new Runnable() {
                    public void run() {
                // Positions other than 1 and 2 get no listener or tag.
                switch(mPosition){
                    case 1:
                        mTopAdLayout.setOnClickListener(listener);
                        hashtagData.put("position", "top");
                        mTopAdLayout.setTag(hashtagData);
                        mTopAdLayout.setFocusable(true);
                        mTopAdImage.setFocusable(true);

                        break;

                    case 2: mBottomAdLayout.setOnClickListener(listener);
                        hashtagData.put("position", "bottom");
                        mBottomAdLayout.setTag(hashtagData);
                        mBottomAdLayout.setFocusable(true);
                        mBottomAdImage.setFocusable(true);
                        break;
                }
                    }
                });
                // The ad is known to be non-null here, since a null ad returned early above.
                ret = new Hashtable();
                if(ad!=null){
                    // If we don't have an ad, don't do these calls.
                    Bitmap b = ad.getBitmap(PMActivity.this);
                    ret.put("ad", ad);
                    ret.put("image", b);
                }
                // onPostExecute removes the task from the list, on the UI thread.
            }
            catch(Exception e){
                // Any failure, including a null position, yields a null result rather than a crash
                // of the task.
                PMLog.e("Article container getAds ", e);
                ret = null;
            }

            return ret;
        }

        /**
         * Runs on the UI thread. It shows the bitmap in the slot chosen by mPosition, makes that
         * slot visible, and keeps the ad in mAd for the visit-website button.
         */
        protected void onPostExecute(Hashtable result){

            PMAdvertisement ad;
            Bitmap adBitmap;
            try{
                // An empty result means no ad, and a null one a failed fetch. The slot views keep
                // their previous visibility.
                if(result != null && result.size()>0){
                    ad = (PMAdvertisement)result.get("ad");
                    adBitmap = (Bitmap)result.get("image");
                    if(ad!=null){
                        mAd = ad;
                        switch(mPosition){
                            case 1:
                                mTopAdImage.setImageBitmap(adBitmap);
                                mTopAdLayout.setVisibility(View.VISIBLE);
                                break;

                            case 2:
                                mBottomAdImage.setImageBitmap(adBitmap);
                                mBottomAdLayout.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }
                // Reached for empty and null results too, so the task leaves the active list
                // unless the display code above throws.
                unregisterTask(this);
            }catch(Exception e){
                PMLog.e("Error grabbing ad for article container " , e);

            }
        }
    }

    /**
     * This function that will be called when the activity is first created
     * 											<br/>
     * @param   bundle java.util.Bundle
     * @return  void
     */
    protected void onCreate(Bundle bundle){
        // Subclasses must call setContentView only after this method returns, because
        // requestWindowFeature below has to come before any content is set or the platform throws.
        super.onCreate(bundle);
        // Both data objects get the current resource map, so setResourceIDs must already have been
        // called.
        mBoundDataService = PMDataAccessService.instance(this,_resourceIDS);
        dbAccess = PMDataAccess.instance(this,_resourceIDS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mIsDestroyed = false;
        mIsLoading = false;

        //Initialize Ads
        ads = new PMGetAds(this,_resourceIDS);
        // Created fresh on each onCreate, so tasks registered by an earlier instance are not
        // carried over.
        mActiveTasks = new ArrayList<AsyncTask>();

        // The "subHash" value stored here is sent with the ad email request.
        mSettings = getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);

        //set initial dirty state to false
        mDirty = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        ProgressDialog pd = null;

        switch (id) {
            case 2:
                // Network error alert: it cannot be cancelled, and its only button finishes the
                // activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PMActivity.this.finish();
                    }
                });
                builder.setTitle(getString((Integer)_resourceIDS.get("NETWORK_ERROR_TITLE")));
                builder.setMessage(getString((Integer)_resourceIDS.get("NETWORK_ERROR_MESSAGE")));
                builder.setCancelable(false);
                d = builder.create();
                break;
            // Ids 1 and 0 are the same blocking progress dialog, with and without a "Loading"
            // title.
            case 1:
                pd = new ProgressDialog(this);
                d = pd;
                pd.setTitle("Loading");
                pd.setMessage("Please wait while loading...");
                pd.setCancelable(false);
                break;
            case 0:
                pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage("Please wait while loading...");
                pd.setCancelable(false);
                break;
            // Ids 5 and 6 are cancelable progress dialogs whose messages come from the stock
            // lookup strings.
            case 5:
                pd = new ProgressDialog(this);
                pd.setMessage(getString((Integer)_resourceIDS.get("STOCK_LOOKUP_STRING")));
                pd.setCancelable(true);
                d = pd;
                PMLog.e("In Stock Dialog");
                break;
            case 6:
                pd = new ProgressDialog(this);
                pd.setMessage(getString((Integer)_resourceIDS.get("STOCK_DETAILS_STRING")));
                pd.setCancelable(true);
                d = pd;
                PMLog.e("In Stock details");
                break;

            // A dialog with only a title from REFRESHING_DATA and no content view.
            case 7:
                d = new Dialog(this);
                d.setTitle(getString((Integer)_resourceIDS.get("REFRESHING_DATA")));
                d.setCancelable(true);
                PMLog.e("In data refresh");
                break;
            // Ids 4 and 8 share the REFRESH_DIALOG layout and differ only in the text placed in
            // DIALOG_TEXT_VIEW.
            case 4:
                d = new Dialog(this);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView((Integer)_resourceIDS.get("REFRESH_DIALOG"));
                ((TextView)d.findViewById((Integer)_resourceIDS.get("DIALOG_TEXT_VIEW"))).setText(getString((Integer)_resourceIDS.get("REFRESHING_SPORT_DATA")));
                d.setCancelable(true);
                PMLog.e("In Sports Dialog");
                break;

            case 8:
                d = new Dialog(this);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView((Integer)_resourceIDS.get("REFRESH_DIALOG"));
                ((TextView)d.findViewById((Integer)_resourceIDS.get("DIALOG_TEXT_VIEW"))).setText(getString((Integer)_resourceIDS.get("LOADING_VIDEO")));
                d.setCancelable(true);    
                PMLog.e("In loading video");
                break;

            default:
                break;
        }

        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem about_app = menu.add(Menu.NONE, 10000,Menu.CATEGORY_SECONDARY, this.getText((Integer)_resourceIDS.get("INFO_MENU_TEXT")));
        about_app.setAlphabeticShortcut('i');
        about_app.setIcon(android.R.drawable.ic_menu_info_details);

        return true;
    }

    @Override
    protected void onDestroy() {
        mIsDestroyed = true;

        // Calls super.unregisterReceiver directly, so the overridden version never removes entries
        // from the list while the loop is walking it; any exception, such as for a receiver
        // already unregistered, is ignored.
        for(BroadcastReceiver r : receivers){
            try{
                super.unregisterReceiver(r);
            } catch(Exception e){
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case 10000:
                Intent i = new Intent(this, PMAboutActivity.class);
                // Passes the whole resource map to the about screen as an extra, since Hashtable
                // is serializable.
                i.putExtra("ids", _resourceIDS);
                startActivity(i);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The lookup below depends on item 10000 having been added in onCreateOptionsMenu; if a
        // subclass skips that call, findItem returns null.
        super.onPrepareOptionsMenu(menu);

        //Always enable these options if they are visible
        menu.findItem(10000).setEnabled(true);
        return true;
    }

    @Override
    protected void onStart() {
        // Record time
        mStartTime = System.currentTimeMillis();
        // The start time is reset on every start, not only the first, so it measures the current
        // visible period.
        super.onStart();

    }

    /**
     * Stop any active tasks and mark the activity dirty if any were running
     */
    @Override
    protected void onStop() {
        // Only tasks still RUNNING are cancelled and mark the activity dirty; tasks that are
        // pending or finished are just dropped from the list.
        if(mActiveTasks.size() == 0) {
            //no active tasks, clear dirty
            mDirty = false;
        }
        else {
            //stop active tasks  and mark dirty
            for(AsyncTask tsk : mActiveTasks) {
                if(tsk.getStatus() == AsyncTask.Status.RUNNING) {
                    mDirty = true;
                    // Passing true lets the task's worker thread be interrupted.
                    tsk.cancel(true);
                }
            }
            //clear task array
            mActiveTasks.clear();
        }


        super.onStop();
    }

    /**
     * Every receiver registered through either registerReceiver overload, including duplicates, so
     * onDestroy can release each one.
     */
    protected ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Routes through the four-argument overload so this registration is recorded in the list
        // as well.
        return registerReceiver(receiver, filter, null, null);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        receivers.add(receiver);
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    /**
     * Append a task to our list of active tasks, and set the busy-loading icon
     * 											<br/>
     * @param   task android.os.AsyncTask indicating the task that has been started
     * @return  void
     */
    public void registerTask(AsyncTask task){
        registerTask(task,true);
    }

    /**
     * The spinner is shown only when asked, but the task is always tracked, so onStop can cancel
     * it either way.
     */
    public void registerTask(AsyncTask task, boolean bShowProgress){
        setBusyLoad(bShowProgress);
        mActiveTasks.add(task);
    }

    /**
     * Set the busy loading spinner image to be VISIBLE (true) or INVISIBLE (false)
     * 											<br/>
     * @param   isVisible boolean indicating whether the loading icon should be visible or not
     * @param   spinnerId int id of the spinner view
     */
    public void setBusyLoad(boolean isVisible, int spinnerId) {
        // Does nothing when the id matches no view, so screens without a spinner can still
        // register tasks.
        ProgressBar spinner = (ProgressBar) findViewById(spinnerId);
        if (spinner != null)
            spinner.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Allow manual setting of dirty activity flag
     * @param dirty boolean indicating that the activity is dirty (TRUE) or clean (FALSE)
     */
    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    public void setLoading(boolean loading) {
        mIsLoading = loading;
    }
    /*** call this to set the resource ids */
    public void setResourceIDs(Hashtable table){
        // Replaces the static map for every activity; data objects and ads created in later
        // onCreate calls receive the new map.
        _resourceIDS = table;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    @Override
    public void showProgress(int type,Context c){
        // Pushes the id onto the front of the stack before showing it, so hideProgress can dismiss
        // it later.
        queue.add(0,type);
        showDialog(type);
    }

    public boolean startEmailIntent(String[] mailTo, String subject, SpannableStringBuilder ssb, String type, String label){
        // Puts the recipients, subject and body into a SEND intent of the given MIME type.
        final Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType(type);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailTo);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                ssb);
        // Shows a chooser titled with the label instead of starting a single app directly; the
        // method returns false in every case.
        startActivity(Intent.createChooser(emailIntent, label));
        return false;
    }

    /** unregister a broadcast receiver to prevent app crashing */
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        try{
            super.unregisterReceiver(receiver);
            // Removed from the list only if the platform call succeeded, so a receiver that failed
            // to unregister stays listed for onDestroy to try again.
            receivers.remove(receiver);
        }
        catch(Exception e){
            PMLog.e("Unreg rec PMActivity " + e.getLocalizedMessage());
        }
    }

    /**
     * Remove a task from the array of active tasks and unset BusyLoad icon if we're done
     * 											<br/>
     * @param   task android.os.AsyncTask indicating the task that has been started
     * @return  void
     */
    public void unregisterTask(AsyncTask task){
        // Hides the spinner only when this was the last tracked task; removing a task that is not
        // in the list still runs the empty check.
        mActiveTasks.remove(task);
        if(mActiveTasks.isEmpty())
            setBusyLoad(false);
    }

    /**
     * Writes the change to the model store on a new thread, so the caller returns at once and does
     * not learn when the write completes.
     */
    public void updateEditorialModel(final int modelId,final String viewname,final String key,final String value){
        new Thread(){
            @Override
            public void run() {
                // Runs off the UI thread with this call's own values, whatever a later call sets.
                dbAccess.updateEditorialModel(modelId, viewname, key, value);
            }

        }.start();
    }

    /**
     * Same pattern as updateEditorialModel, but calls updateProperty on dbAccess.
     */
    public void updateProperty(final int modelId,final String viewname,final String key,final String value){
        new Thread(){
            @Override
            public void run() {
                // Runs off the UI thread with this call's own values, whatever a later call sets.
                dbAccess.updateProperty(modelId, viewname, key, value);
            }
        }.start();
    }
}
