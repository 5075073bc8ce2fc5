/*
 * Shows a page built from a flex-layout JSON fetched by the URL in the intent's "dynamicJSON"
 * extra. onCreate starts LoadDynamic, which fetches the JSON and builds the view in the
 * background. It then swaps each placeholder WebView recorded by the shared PMCreateDynamicView
 * for a real WebView with CSS injected, and registers a PMTabChangeReceiver on a per-instance
 * action. An "UpdateDynamicLayoutlcf" broadcast refetches the layout with a fresh builder and
 * replaces the whole content. While resumed the page URL is broadcast on "SetDynamicUrllcf" and it
 * is cleared on pause; onDestroy logs a page-view event.
 */
package com.velvotro.android.lcf.activities.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.Manifest;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.dynamic.PMAnalyticsLogging;
import com.velvotro.android.lcf.receivers.PMTabChangeReceiver;
import com.velvotro.android.lcf.tools.PMCreateDynamicView;
import com.velvotro.android.lcf.tools.PMHtmlGenerator;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public class PMDynamicActivity extends PMArticlesContainerActivity{

	private PMCreateDynamicView dynamicView;
	private LinearLayout mContentLayout;
	private Bundle extras;
	private LayoutInflater mInflater;
	private JSONObject dynamicJSONLayout;
	private Context mContext;
	private PMTabChangeReceiver currentTabRec;


	private String  _sectionID;
	 
	private String url = "";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		dynamicView = new PMCreateDynamicView();	
		mInflater = LayoutInflater.from(this);
		setContentView(R.layout.dynamic_layout);
		extras = getIntent().getExtras();
		mContext = this;
		
		// The intent must carry extras; "sectionId" seeds the section that getCurrentSection
		// returns until updateCurrentSection replaces it.
		_sectionID = (String)extras.get("sectionId");
		// Known from the start, so the first onResume already names this page.
		url = (String) extras.get("dynamicJSON");
		
		// Set view receiver
		PMFlexLayoutUpdateReceiver _receiver_layout = new PMFlexLayoutUpdateReceiver();
		IntentFilter filter = new IntentFilter("UpdateDynamicLayoutlcf");
		// Registered before the first load starts, so an update broadcast can arrive while
		// LoadDynamic is still running.
		registerReceiver(_receiver_layout, filter);
		createView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Intent inte = new Intent("SetDynamicUrllcf");
		inte.putExtra("url", "");
		// Sending an empty url tells listeners holding the permission that no dynamic page is in
		// front; onResume sends the real one again.
		sendBroadcast(inte, Manifest.permission.ACCESS_DYNAMIC_REFRESH);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Hashtable t = dynamicView.getShortNameTime();
		// The builder's table must hold "time" as a decimal string, since Long.valueOf parses it
		// for the logged duration.
		PMAnalyticsLogging.pageViewEvent((String)t.get("shortname"), this, url, Long.valueOf((String) t.get("time")) ,null);
		super.onDestroy();
	}
	
	@Override
	public void onResume () {
		Intent inte = new Intent("SetDynamicUrllcf");
		inte.putExtra("url", url);
		// The broadcast goes out before super.onResume, limited to receivers holding
		// ACCESS_DYNAMIC_REFRESH.
		sendBroadcast(inte, Manifest.permission.ACCESS_DYNAMIC_REFRESH);
		super.onResume();
	}

	private void createView() {
		mContentLayout = (LinearLayout) findViewById(R.id.content_layout);
		LoadDynamic _dynamicGetFlexLayout = new LoadDynamic();
		// Clearing the web holder first means only WebViews recorded by this build are replaced in
		// LoadDynamic.onPostExecute.
		dynamicView.resetWebHolder();
		_dynamicGetFlexLayout.setExtras(extras);
		// No parameters are needed; the task reads the URL from the Bundle passed to setExtras.
		_dynamicGetFlexLayout.execute(new String[] {});
	}

	public String getCurrentSection() {
		return _sectionID;
	}

	public void updateCurrentSection(String sectionID) {
		_sectionID = sectionID;
	}
	
	/**
	 * A broadcast receiver that reloads the flex layout and replaces the
	 * current dynamic view with it.
	 * 
	 */
	public class PMFlexLayoutUpdateReceiver extends BroadcastReceiver {

		private Context mContext;
		private SharedPreferences _sharedPref = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			mContext = context;
			PMLog.v("PMDynamicActivity/PMFlexLayoutUpdateReceiver: Event Occured @ "
					+ context.toString());
			try {
				new GetFlexLayout().execute((Void[]) null);
			} catch (Exception err) {
				PMLog.e("Failed try statement  in PMFlexLayoutUpdateReceiver/OnReceive: ", err);
			}
		}

		private class GetFlexLayout extends AsyncTask<Void, Integer, JSONObject> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject dynamicJSONLayout = null;
				try {
					// The receiver object lives as long as its registration, so preferences are
					// looked up once and reused by later broadcasts.
					if (_sharedPref == null)
						_sharedPref = mContext.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
					String _subscriberHash = _sharedPref.getString("subHash",null);

					// initialize the PMMobileReqRes and set the sqlCollectionID
					PMMobileReqRes.instance(mContext,	PMIDCollections.sqlCollection);
					// Unlike LoadDynamic, this fetch uses the activity's url field and passes the
					// stored subscriber hash, which may be null.
					dynamicJSONLayout = PMMobileReqRes.getFlexLayout(url, mContext, _subscriberHash);	
				} catch (Exception err) {
					PMLog.e("PMDynamicActivity/PMFlexLayoutUpdateReceiver/GetFlexLayout failure @ ", err);
				}
				return dynamicJSONLayout;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				// Set and create the Dynamic View
				PMCreateDynamicView dynamicViewBuilder = new PMCreateDynamicView();
				// A fresh builder is used, so the activity's dynamicView and its web holder are
				// left as the initial load set them.
				View returnedView = dynamicViewBuilder.createDynamicView(result, mContext, url, false, false, null);
				// currentTabRec is null until LoadDynamic's onPostExecute runs.
				if (currentTabRec != null)
					currentTabRec.setReturnView(returnedView);
				// The new view replaces everything in the content layout, including the view added
				// by LoadDynamic.
				mContentLayout.removeAllViews();
				mContentLayout.addView(returnedView);
			}
		}
	}

	/**
	 * Asynchronous thread the gets the DynamicJSON layout and creates the
	 * necessary views.
	 */
	private class LoadDynamic extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Replaced by setExtras before execute, so doInBackground reads the activity's intent
		 * extras.
		 */
		Bundle extras = new Bundle();
		private Boolean topSectionHasSubsections = true;
		View returnView;
		
		@Override
		protected void onPreExecute() {
			// Paired with unregisterTask at the end of onPostExecute, so the task stays registered
			// from start to finish.
			registerTask(this);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result.booleanValue()) {
				// A null layout only requests dialog 2; the rest still runs and shows whatever
				// view the builder returned.
				showDialog(2);
			}
			
			mContentLayout.removeAllViews();
			// Each web holder entry maps to a table holding the HTML under "content" and the
			// placeholder WebView under "webview".
			Hashtable webViews = dynamicView.getWebHolder();
			Enumeration keys = webViews.keys();
			while(keys.hasMoreElements()) {
				Hashtable webLayoutContent = (Hashtable) webViews.get(keys.nextElement());
				WebView webLayout = new WebView(PMDynamicActivity.this);
				// Fills both directions of the parent, matching the LinearLayout the placeholder
				// sat in.
				webLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				
				// Injections begin
				String web = (String) webLayoutContent.get("content");
				// inject our css into the html shown in the webview
				CharSequence css = "<!-- " + getText(R.string.css) + " -->";
				StringBuffer sbCSS = new StringBuffer(css);
				web = PMHtmlGenerator.injectCSStoHtml(web,sbCSS);
				
				// load data with base url
				webLayout.loadDataWithBaseURL(null, web, "text/html", "utf-8", null);
				webLayout.setFocusable(true);
				webLayout.setFocusableInTouchMode(true);  
				webLayout.setPadding(0, 10, 0, 0);
				
				// Add the WebView to the parent
				WebView temp = (WebView) webLayoutContent.get("webview");
				LinearLayout parent = (LinearLayout) temp.getParent();
				// A placeholder with no parent is skipped, so its new WebView is never shown.
				if (parent != null) {
					int index = parent.indexOfChild(temp);
					// The placeholder is removed and the new WebView inserted at the same index,
					// so it keeps its place among its siblings.
					parent.removeViewAt(index);				
					try {
						// if adding to the parent fails, fall back to the scroll view's first child
						parent.addView(webLayout, index);
						parent.setFocusable(true);
						parent.forceLayout();
					} catch (Exception e) {
						try 																	{ ((LinearLayout)((ScrollView)returnView).getChildAt(0)).addView(webLayout, index); }
						catch (Exception erro) 													{ PMLog.e("LoadDynamic " + erro.toString()); }
						
					}
				}
			}		
				
			// Need this in dynamic view so that the tab changes will work, to pass what web views
			// were painted in the initial page creation request only
			dynamicView.resetWebHolder();
			
			// Register the tab change receiver
			currentTabRec = new PMTabChangeReceiver();
			currentTabRec.setDynamicView(dynamicView);
			currentTabRec.setReturnView(returnView);
			currentTabRec.setContentLayout(mContentLayout);
			currentTabRec.setContext(PMDynamicActivity.this);
			
			// A per-instance broadcast action, so tab changes only reach this activity's receiver.
			String ms = PMStringHelper.uniqueAction();
			// The same action is handed to the builder and used for this registration, so its tab
			// broadcasts reach this receiver.
			IntentFilter filter = new IntentFilter(ms);
			dynamicView.setTabChangeFilter(ms);
			registerReceiver(currentTabRec, filter);

			// Add the full layout to the screen
			mContentLayout.addView(returnView);
			// Runs last, after returnView is on screen and the tab receiver is registered.
			unregisterTask(this);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Get Dynamic Layout
			PMMobileReqRes.instance(PMDynamicActivity.this, PMIDCollections.sqlCollection);
			dynamicJSONLayout = PMMobileReqRes.getFlexLayout(
					(String) extras.get("dynamicJSON"), PMDynamicActivity.this, null);
			

			// Create the Dynamic View
			returnView = dynamicView.createDynamicView(dynamicJSONLayout,
					PMDynamicActivity.this, (String) extras.get("dynamicJSON"),
					false, true, null);
			
			// The view is built even when the JSON is null; only this result tells onPostExecute
			// that the fetch failed.
			if (dynamicJSONLayout != null) {
				return true;
			} else {
				return false;
			}
		}

		public void setExtras(Bundle bundle) {
			extras = bundle;
		}
	}

	@Override
	public void init() {
		//initialized in oncreate()
	}

	@Override
	public void openFinance(Hashtable contents, String token, boolean addRemoveBtn) {
		//nothing happens here on dynamic activities. 
	}
	
	@Override
	public void refresh() {
		// Refreshing only hides the progress indicator; the layout is not fetched again.
		hideProgress();
	}

	@Override
	public void setBusyLoad(boolean isTrue) {
		// Routes the busy state to this layout's R.id.progress_main indicator.
		super.setBusyLoad(isTrue, R.id.progress_main);
	}
}
