/*
 * Builds the stock search bar and runs a search when Enter is pressed or the search button is
 * tapped. A press that passes the running, timing and connectivity checks creates a fresh result
 * receiver. The receiver is registered under a newly generated action stored in the static
 * _filter, and then a worker thread starts. The thread sends the search term to the finance market
 * search and broadcasts the results under _filter, so they reach the receiver registered for this
 * search. Resource IDs and the receiver live in static fields shared by every instance.
 */
package com.velvotro.android.finance.views;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.lcf.core.data.finance.PMFinanceAnalytics;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.editorial.interfaces.IPMActivity;
import com.velvotro.android.finance.receivers.PMFinanceStockBroadcastReceiver;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PMEditorialListStockSearch {
	
	// Resources
	public static Hashtable _resourceIDS;
	
	// Locals
	private static PMFinanceStockBroadcastReceiver sbr;
	
	private Context _mContext;
	
	/**
	 * Action for the current search's results; replaced with a unique value on each search, and
	 * read by the thread when it broadcasts.
	 */
	public static String _filter = "StockLookuplcf";

	/**
	 * Milliseconds value used to space out Enter presses; starts at 0.
	 */
	private long lastEnter = 0;
	
	private boolean lookupInProgress = false;
	
	/**
	 * This first thread only serves the running check before the first search; each search
	 * replaces it.
	 */
	private MyThread stockLookup = new MyThread();
	
	public View getStockSearch(final Context context, final LayoutInflater mInflater, final String mSectionID,Hashtable<String, Integer> resourceIDS){
		
		// Stored statically so the worker thread passes the same IDs to the request helper and the
		// result intent.
		_resourceIDS = resourceIDS;
		
		// set local context
		_mContext = context;

		// Set up Handler
		if (Looper.myLooper() == null){
			 Looper.prepare();
	    }
		
		// Every view lookup below uses IDs from resourceIDS; a missing key throws when unboxed.
		TableLayout searchBar = (TableLayout) mInflater.inflate(resourceIDS.get("STOCK_SEARCH_BAR_ID"), null, false);
		
		TableRow tblRow = (TableRow) searchBar.findViewById(resourceIDS.get("STOCK_LOOKUP_TABLE_ROW"));
		
		Button sButton = (Button) tblRow.findViewById(resourceIDS.get("STOCK_LOOKUP_SEARCH_BUTTON"));
		
		final EditText stockLookupText = (EditText) tblRow.findViewById(resourceIDS.get("STOCK_LOOKUP_EDIT_TEXT"));
        
		stockLookupText.setHint(context.getText(resourceIDS.get("STOCK_LOOKUP_EDIT_TEXT_HINT")));
		
		final View.OnKeyListener search = new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {

				PMLog.v("Key Pressed");
				
				// Only the key code is checked, so any Enter event starts a search, and so does
				// the button's call with a null event.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					try {
						// While a thread has running set, Enter presses are ignored.
						if (!stockLookup.running) {
							// Elapsed time since the stored value; on the first press lastEnter is
							// 0, so the difference is the whole current time and passes the 4000
							// ms check, after which lastEnter is reset to now.
							lastEnter = System.currentTimeMillis() - lastEnter;

                            PMLog.e("Last enter " + lastEnter);

							if (lastEnter > 4000) {
								lastEnter = System.currentTimeMillis();

								
								// check network
	                            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	                            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	                            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	                            
	            				// Counts as connected if mobile or wifi is connected; a device
	            				// without one of them has no network info for it.
	            				boolean hasConnection = (mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected());

	                            
	            				if (hasConnection){
			            				
			                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			                        PMLog.e("Search started running");
			                        
			                        ((IPMActivity)context).setBusyLoad(true);
			
			                        // A new receiver per search, given everything its onReceive
			                        // reads; it unregisters itself from this context after
			                        // handling one result.
			                        sbr = new PMFinanceStockBroadcastReceiver();    
			                        sbr.setContext(context);
			                        sbr.setInflator(mInflater);
			                        SharedPreferences settings = context.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);		
			                        // Null when no subHash is stored; passed on to the lookups.
			                        sbr.setHashKey(settings.getString("subHash", null));
			                        
			                        sbr.setSectionID(mSectionID);
			                                        
			                        // A fresh action per search limits delivery to this receiver;
			                        // it must be set and registered before the thread starts,
			                        // because the thread reads _filter when broadcasting.
			                        _filter = PMStringHelper.uniqueAction();
			                        
			                        IntentFilter filter = new IntentFilter(_filter);
			                        
			                        context.registerReceiver(sbr, filter);
			                                        
			                        /*
			                         * Create Instance of Stock Lookup Thread
			                         */
			                        stockLookup = new MyThread();
			                        
			                        // The thread reads the search term from this view, which is
			                        // the EditText for both key presses and button taps.
			                        stockLookup.setView(v);
			                        
			                        stockLookup.start();
	                			
			                        ((IPMActivity)context).showProgress(5,context);
			                        // Returning true consumes the Enter key.
			                        return true;
	            				} else {
	            					// Display Network Message
	            					Toast.makeText(context, context.getText(resourceIDS.get("NETWORK_ERROR_MESSAGE")),Toast.LENGTH_LONG).show();		
	            					// The key is not consumed when offline; lastEnter was already
	            					// reset, so another press within 4000 ms is ignored.
	            					return false;
	            				}
							}
						}
					} catch (Exception e) {
						((IPMActivity)context).hideProgress();
						// Any failure during setup hides the progress and falls through to return
						// false.
						PMLog.e(e.toString());
					}
				}

				return false;
			}
		};
		stockLookupText.setOnKeyListener(search);
		// The search button searches as Enter does.
		sButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				search.onKey(stockLookupText, KeyEvent.KEYCODE_ENTER, null);
			}
		});
		
		// The bar itself takes no focus, leaving it to the EditText and button inside.
		searchBar.setFocusable(false);
		
		searchBar.setFocusableInTouchMode(false);
		
		return searchBar;
		
	}
	
	
	/**
	 * Performs one search and broadcasts its results; relies on _mContext, _resourceIDS and
	 * _filter having been set by getStockSearch before start.
	 */
	public class MyThread extends Thread {

        protected View _lookUpView = null;

        public boolean running = false;

        @Override
        public void run() {
            try {

                PMLog.e("Thread running");

                // Set up Handler
                if (Looper.myLooper() == null){
                	 // Gives this worker a Looper, which Android requires before a Handler can be
                	 // created on the thread.
                	 Looper.prepare();
                }

                // Set Running State to True
                running = true;

                lookupInProgress = true;

                // Record search to analytics
                PMFinanceAnalytics.recordFinanceSearch("stock",((EditText) _lookUpView).getText().toString());

                List<NameValuePair> mobileRequest = new ArrayList<NameValuePair>();

                // The search term is read from the EditText on this worker thread.
                mobileRequest.add(new BasicNameValuePair("searchTerm",((EditText) _lookUpView).getText().toString()));

                SharedPreferences settings = _mContext.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
                String subHash = settings.getString("subHash",null);

                PMMobileReqRes.instance(_mContext,_resourceIDS);
                // The reply is a list of match tables; the receiver treats null, empty, single and
                // multiple entries differently.
                ArrayList<Hashtable> returns = PMMobileReqRes.mobileReq(mobileRequest,"finance", "marketSearch", subHash);

                            /*
                             * Create Intent and broadcast it.
                             */
                Intent intent = new Intent(_filter);
                // Resource IDs travel with the results because the receiver reads layout and
                // string IDs from them.
                intent.putExtra("ids", _resourceIDS);
                PMLog.e(_filter);
                intent.putExtra("responses", returns) ;
                _mContext.sendBroadcast(intent);
                PMLog.e("BroadCast Sent");

                // The running guard only covers the span until the broadcast is sent, or the
                // search fails.
                running = false;
                ((IPMActivity)_mContext).hideProgress();

                // The receiver unregisters itself once the results reach it.

            } catch (Exception e) {
                // A failed search ends too, so the next Enter starts another.
                running = false;
                ((IPMActivity)_mContext).hideProgress();
                PMLog.e(e.toString());

            }

        }

        public void setView(View v) {
            _lookUpView = v;
        }

    }

    

}
