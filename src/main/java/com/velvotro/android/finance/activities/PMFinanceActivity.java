/*
 * Shows one financial item's details in a WebView and lets the user add it to, or remove it from,
 * the local stock database. onCreate reads the resource IDs, the item's fields and the button flag
 * from the launching Intent's extras. It normalizes the derived keys in financeDetails, such as
 * the formatted date, _id, _bookmarked and sectionId, and then wires the add/remove button.
 * LoadFinanceDetails looks up the page views and then builds the HTML from raw resources filled
 * with financeDetails. The button stays disabled until the WebView draws a picture. financeDetails
 * is shared state: the click handler, the HTML builder and the page-view event in onDestroy all
 * read it.
 */
package com.velvotro.android.finance.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.lcf.core.data.finance.PMFinanceAnalytics;
import com.velvotro.android.config.PMConfig;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;
import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;
import com.velvotro.android.resources.PMHtmlGenerator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PMFinanceActivity extends PMArticlesContainerActivity{

	/**
	 * These view fields are looked up in LoadFinanceDetails.onPreExecute, so they are null until
	 * that task starts, and populateHtml depends on mPageWebView having been set there.
	 */
	private ScrollView mScrollLayout;
	private LinearLayout mPageLayout;
	private WebView mPageWebView; 
	private WebViewClient mWebViewClientInstance;
	private LayoutInflater mInflater;
	private static final String mimeTypeHTML = "text/html";
	private static final String encodingUTF8 = "utf-8";
	private ArrayList<Hashtable> mArticleStub;
	/**
	 * Holds a copy of the Intent's financeStub map plus the keys derived in onCreate and
	 * populateHtml; the click handler reads and changes it, and onDestroy reads its _id.
	 */
	private Hashtable financeDetails;
	private Button addStock;
	/**
	 * Replaced by the Intent's showButton extra; when it is false, the button is hidden and the
	 * picture listener never enables it.
	 */
	private Boolean showAddStock = true;
	String mImageName = "";
	/**
	 * Starts as "0", and onCreate parses it for both ad requests before it may be replaced by the
	 * Intent's sectionId.
	 */
	private String mSectionID = "0";


	public PMFinanceActivity(){
		super();
	}

	public PMFinanceActivity(Hashtable articleStub){
		super(articleStub);
	}

	@Override
	public void init() {}

	@SuppressWarnings("unchecked")
	protected void onCreate(android.os.Bundle savedInstanceState){
		// Set before calling the parent's onCreate, so the value is already false while that runs.
		this.showRefresh = false;
		super.onCreate(savedInstanceState);
		
		try {
			mInflater = LayoutInflater.from(this);
			
			Bundle intentBundle = getIntent().getExtras();

			// Set Resource ID table from Intent
			PMArticlesContainerActivity.resourceIDTable = new Hashtable( (HashMap) intentBundle.get("ids"));
			// The ids extra arrives as a HashMap and is copied into the parent's static table,
			// which every later lookup here reads, including those in the click handler and the
			// background task.
			setResourceIDTable(PMArticlesContainerActivity.resourceIDTable);

			// The layout must be set before the button lookup below, or findViewById returns null.
			setContentView((Integer) PMArticlesContainerActivity.resourceIDTable.get("FINANCE_DETAILS_LAYOUT"));	
			(new PMActivity.GetAd()).execute(1, Integer.parseInt(mSectionID), 1);
			(new PMActivity.GetAd()).execute(1, Integer.parseInt(mSectionID), 2);

			financeDetails = new Hashtable();
			financeDetails.putAll((Map) intentBundle.get("financeStub"));
			// If the showButton extra is absent this is null, and the later showAddStock==false
			// test throws into the outer catch, which ends the rest of setup.
			showAddStock = (Boolean) intentBundle.get("showButton");
			addStock = (Button)this.findViewById((Integer)resourceIDTable.get("STOCK_LOOKUP_BTN"));
			// Disable until content is loaded
			addStock.setEnabled(false);
			// lastUpdated is reformatted and kept under formatedDate; the add branch removes that
			// key before the map is written to the database.
			String date = (String) financeDetails.get("lastUpdated");
			date = PMStringHelper.getDate(date, true);
			financeDetails.put("formatedDate", date);
			
			if(showAddStock==false){
				addStock.setVisibility(View.GONE);
			}

			// financialItemID is copied to _id, the key used for removal and for the analytics
			// event.
			if(financeDetails.containsKey("financialItemID"))
			{
				financeDetails.put("_id", financeDetails.get("financialItemID"));				
				// For an item already in the financial models store, a missing _bookmarked
				// defaults to "1", so the button offers removal.
				if(getDataServer().isFinancialsModelAvailable((String)financeDetails.get("financialItemID"), "finance::financialItems")){
					String status = (String)financeDetails.get("_bookmarked");
					if(status == null)
					{
						status = "1";
						financeDetails.put("_bookmarked", status);
					}
					else
						status = (String)financeDetails.get("_bookmarked");
					if(!financeDetails.containsKey("_id"))
						financeDetails.put("_id", (String)financeDetails.get("financialItemID"));
				}
			}

			// Only when the stub has no sectionId does the map take the Intent's sectionId, and
			// the same value is written to both this class's and the parent's section ID field.
			if(!financeDetails.containsKey("sectionId")){
				financeDetails.put("sectionId",intentBundle.get("sectionId"));
				super.mSectionID =  mSectionID = (String) intentBundle.get("sectionId");
			}

			// The click toggles on _bookmarked: exactly "1" deletes by _id, and any other value,
			// including null, inserts the item. Both paths broadcast StockAddedlcf, set RESULT_OK
			// with the launching Intent and finish.
			addStock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {				
					PMFinancialModelsDBAdapter dbAdaptor; 

					if(((String)financeDetails.get("_bookmarked") != null) && financeDetails.get("_bookmarked").equals("1")){
						dbAdaptor = new PMFinancialModelsDBAdapter(PMFinanceActivity.this, PMArticlesContainerActivity.resourceIDTable);
						dbAdaptor.openWritable();
						// String.valueOf turns a missing _id into the text "null" rather than
						// throwing.
						dbAdaptor.removeStock(String.valueOf(financeDetails.get("_id")));
						dbAdaptor.close();
						PMFinanceAnalytics.recordFinanceLookupAddDelete("stocks", (String)financeDetails.get("symbol"), (String)financeDetails.get("exchange"), "delete");

						Toast.makeText(PMFinanceActivity.this, getText((Integer)PMArticlesContainerActivity.resourceIDTable.get("STOCK_REMOVED_TXT")), Toast.LENGTH_SHORT).show();
						Intent intent = new Intent("StockAddedlcf");
						sendBroadcast(intent);
						PMFinanceActivity.this.setResult(Activity.RESULT_OK, PMFinanceActivity.this.getIntent());
						PMFinanceActivity.this.finish();
					}
					else
					{
						PMFinanceAnalytics.recordFinanceLookupAddDelete("stocks", (String)financeDetails.get("symbol"), (String)financeDetails.get("exchange"), "add");
						// src and body are dropped before the insert; body holds the rendered
						// template written by populateHtml.
						if(financeDetails.containsKey("src")) financeDetails.remove("src");
						if(financeDetails.containsKey("body"))financeDetails.remove("body");
						financeDetails.put("customizable", "1");
						financeDetails.remove("_bookmarked");
						// The item is stored with _bookmarked "1", the value the delete branch
						// looks for.
						financeDetails.put("_bookmarked", "1");
						dbAdaptor = new PMFinancialModelsDBAdapter(PMFinanceActivity.this, PMArticlesContainerActivity.resourceIDTable);
						dbAdaptor.openWritable();
						financeDetails.remove("formatedDate");
						dbAdaptor.insertStock(financeDetails);
						dbAdaptor.close();

						Toast.makeText(PMFinanceActivity.this, getText((Integer)PMArticlesContainerActivity.resourceIDTable.get("STOCK_ADDED_TXT")), Toast.LENGTH_SHORT).show();
						PMFinanceActivity.this.setResult(Activity.RESULT_OK, PMFinanceActivity.this.getIntent());
						addStock.setText("Remove Stock");
						Intent intent = new Intent("StockAddedlcf");
						sendBroadcast(intent);
						PMFinanceActivity.this.finish();
					}
				}
			});

			this.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

			// Any non-null value other than "0" counts as bookmarked for the label, while the
			// click handler deletes only on exactly "1"; for example, "2" shows Remove Stock but
			// still takes the add branch.
			if(financeDetails.get("_bookmarked") != null && !"0".equals((String)financeDetails.get("_bookmarked"))){

				addStock.setText("Remove Stock");
			}

			(new LoadFinanceDetails()).execute();

		} catch (Exception e) {

		}
	}

	/**
	 * onPreExecute runs on the UI thread before doInBackground, so the WebView is found before
	 * populateHtml uses it; the task is registered with the parent while it runs and unregistered
	 * after it finishes.
	 */
	public class LoadFinanceDetails extends AsyncTask<Void,Integer,Boolean>{

		@Override
		protected Boolean doInBackground(Void... arg0) {
			populateHtml();
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			unregisterTask(this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			registerTask(this);

			mScrollLayout = (ScrollView) findViewById((Integer)PMArticlesContainerActivity.resourceIDTable.get("PAGE_SCROLL"));
			mPageLayout = (LinearLayout) mScrollLayout.findViewById((Integer)PMArticlesContainerActivity.resourceIDTable.get("PAGE_LAYOUT"));
			mPageWebView = (WebView) mPageLayout.findViewById((Integer) PMArticlesContainerActivity.resourceIDTable.get("PAGE_CONTENT"));
			mWebViewClientInstance = new WebViewClient();
			mPageWebView.setWebViewClient(mWebViewClientInstance);
		}
	}

	public void populateHtml()
	{
		try
		{
			// The CSS resource text is wrapped in an HTML comment before it is injected into the
			// page.
			String styleSheetRawText = "<!-- " + PMFinanceActivity.this.getText((Integer)PMArticlesContainerActivity.resourceIDTable.get("RAW_FINANCE_CSS_LAYOUT")) + " -->";
			StringBuffer styleSheet = new StringBuffer(styleSheetRawText);	
			InputStream rawLayout = getResources().openRawResource((Integer)PMArticlesContainerActivity.resourceIDTable.get("RAW_FINANCE_LAYOUT"));

			String body = PMStringHelper.getText(getResources().openRawResource((Integer)PMArticlesContainerActivity.resourceIDTable.get("RAW_FINANCE_HTML")));

			// The template's placeholders are filled from financeDetails, then every leftover "::"
			// is stripped, so "A::B" becomes "AB".
			body = PMStringHelper.htmlStringReplace(financeDetails, body);
			body = body.replace("::", "");
			// body is stored in financeDetails before that map is handed to
			// injectBodyIntoHtmlGeneric along with the raw layout stream.
			financeDetails.put("body", body);

			// insert body into the raw layout
			String html = PMHtmlGenerator.injectBodyIntoHtmlGeneric(financeDetails, mImageName, "", null, null, rawLayout);
			// inject styles
			html = PMHtmlGenerator.injectCSStoHtml(html, styleSheet);


			// The listener fires on each new picture, so the button is enabled and shown only once
			// content has drawn; adsLoaded flips to true only on the first picture.
			mPageWebView.setPictureListener(new WebView.PictureListener() {

				boolean adsLoaded = false;

				@Override
				public void onNewPicture(WebView view, Picture picture) {

					if(showAddStock)
					{
						addStock.setEnabled(true);
						addStock.setVisibility(View.VISIBLE);
					}

					if (!adsLoaded) {

						adsLoaded = true;

					}

				}
			});

			mPageWebView.loadDataWithBaseURL(null, html, mimeTypeHTML, encodingUTF8, null);		
		}catch(Exception e){
		}		
	}

	public void refresh() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Times are reported in whole seconds; for example, a start of 1000 ms and a current time
		// of 61500 ms give a timeSpent of 60500/1000 = 60.
		long current = System.currentTimeMillis();
		boolean isOnline = PMConfig.isOnline(this);

		JSONObject finActEvent = new JSONObject();

		try {
			finActEvent.put("timestamp", String.valueOf(current/1000));
			finActEvent.put("event", "pageView");
			finActEvent.put("timeSpent", String.valueOf((current - this.getStartTime())/1000));
			finActEvent.put("type", "details");
			// Online state is sent as "1" or "0".
			finActEvent.put("online", (isOnline)?"1":"0");
			finActEvent.put("financialItemID", financeDetails.get("_id"));
			finActEvent.put("providerName", "editorial");
			finActEvent.put("viewType", "view1");
			finActEvent.put("component", "finance");
		} catch (JSONException e) {
			PMLog.e("JSON Error", e);
		}

		// The event is added even when a put failed, carrying whichever fields were set before the
		// JSONException.
		PMAnalyticsStore.instance().addEvent(finActEvent);
	}

	/**
	 * Left empty, so calls through IPMArticlesContainerActivity have no effect on this screen.
	 */
	@Override
	public void openFinance(Hashtable stock, String sectionID, boolean _showAddStock) {
	}
	
	@Override
	public void setBusyLoad(boolean busy){
		// Passes 0 as the second argument of the parent's two-argument setBusyLoad.
		super.setBusyLoad(busy, 0);
	}
	
}
