/*
 * Turns the results of a stock search broadcast into a follow-up market lookup. With several
 * matches it fills a dialog with one tappable row per match. With one match it looks that match up
 * at once, and with none it shows a toast. Each lookup runs on a worker thread and broadcasts its
 * reply under "StockSelectionlcf" to the shared static selection receiver, which is registered
 * just before. The context, inflater, hash key and section ID must be set through the setters
 * before a broadcast arrives, since onReceive reads them. At the end this receiver unregisters
 * itself from the stored context.
 */
package com.velvotro.android.finance.receivers;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvotro.android.lcf.core.data.finance.PMFinanceAnalytics;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.editorial.interfaces.IPMActivity;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PMFinanceStockBroadcastReceiver extends BroadcastReceiver {
	/**
	 * One selection receiver instance is shared by every instance of this class; it is registered
	 * here and unregisters itself when it receives a lookup result.
	 */
	private static final PMStockSelectedBroadcastReceiver ssbr = new PMStockSelectedBroadcastReceiver();
	/**
	 * Used both to register the selection receiver and as the action of every lookup-result Intent
	 * sent below, so the two must stay equal.
	 */
	private static final IntentFilter filter = new IntentFilter(
			"StockSelectionlcf");
	/**
	 * Subscription hash forwarded to each lookup request; set through setHashKey.
	 */
	private String _hashKey;
	/**
	 * Context this receiver unregisters from at the end of onReceive; if it is not the one the
	 * receiver was registered on, unregisterReceiver throws and the exception is only logged.
	 */
	private Context _mContext;
	private LayoutInflater _mInflater;
	private String mSectionID;
	/**
	 * Shared across instances and reset to false whenever the match dialog is dismissed.
	 */
	private static boolean lookupInProgress = false;
	private static boolean stockReady = false;

	@Override
	public void onReceive(final Context context, Intent intent) {

		Bundle extras = intent.getExtras();

		// The "ids" extra maps names to resource IDs and is copied into a Hashtable that is also
		// passed on to each lookup and result intent; a missing extra, or a missing key among the
		// three read next, throws a NullPointerException.
		final Hashtable extraIDS = new Hashtable((HashMap) extras.get("ids"));

		int companySelectionLayoutId = (Integer) extraIDS.get("COMPANY_SELECTION_LAYOUT");
		int stockContainerLayoutId = (Integer) extraIDS.get("STOCK_CONTAINER_LAYOUT");
		int stockCompanySelectId = (Integer) extraIDS.get("STOCK_COMPANY_SELECT_ID");

		// List of match maps from the search, each read for "name", "symbol" and "exchange"; a
		// null list skips straight to unregistering.
		final ArrayList responses = (ArrayList) intent.getExtras()
				.get("responses");

		((IPMActivity)context).hideProgress();

		if (responses != null) {
			final Dialog diag = new Dialog(context);
			// Inflation uses the inflater given through setInflator, so that setter must run
			// first.
			LinearLayout companySelection = (LinearLayout) _mInflater
					.inflate(
							companySelectionLayoutId,
							null, false);

			LinearLayout stockContainer = (LinearLayout) companySelection
					.findViewById(stockContainerLayoutId);

			// The selection receiver needs the section ID before any lookup result reaches it,
			// since it passes the ID on when opening the stock.
			ssbr.setSectionID(mSectionID);

			if (responses.size() > 1) {

				// Registered once for the dialog, before any row can be tapped, so the reply sent
				// from a row's thread finds it.
				context.registerReceiver(ssbr, filter);

				for (int t = 0; t < responses.size(); t++) {
					Hashtable hashtable = new Hashtable((Map) responses
							.get(t));
					TextView stub = new TextView(context);
					stub.setText((String) hashtable.get("name"));

					// The match map is stored as the row's tag, so the click handler reads symbol
					// and exchange from the tapped view.
					stub.setTag(hashtable);

					stub.setBackgroundResource((Integer) extraIDS
							.get("STUB_BACKGROUND_ID"));
					stub.setTextColor(Color.BLACK);
					stub.setFocusable(true);
					stub.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
								((IPMActivity) context)
										.showProgress(6, context);
								// The network request runs off the main thread; the progress
								// indicator shown above stays up until the selection receiver
								// hides it.
								new MyThread() {
									@Override
									public void run() {

										Hashtable hashtable = (Hashtable) v
												.getTag();
										List<NameValuePair> details = new ArrayList<NameValuePair>();

										details.add(new BasicNameValuePair(
												"symbol",
												(String) hashtable
														.get("symbol")));
										details.add(new BasicNameValuePair(
												"exchange",
												(String) hashtable
														.get("exchange")));
										PMFinanceAnalytics
												.recordFinanceLookupAddDelete(
														"stock",
														(String) hashtable
																.get("symbol"),
														(String) hashtable
																.get("exchange"),
														"lookup");
										// Sets up the request helper with this context and the
										// resource IDs before the request is made.
										PMMobileReqRes.instance(context,
												extraIDS);
										ArrayList returns = PMMobileReqRes
												.mobileReq(details,
														"finance",
														"marketLookup",
														_hashKey);
										Intent intent = new Intent(
												"StockSelectionlcf");
										intent.putExtra("ids", extraIDS);

										// The reply's first entry, if any, gets its "companyName"
										// replaced by the tapped row's text; a null or empty reply
										// leaves hash null, logs the exception and is still
										// broadcast.
										Hashtable hash = null;
										try {
											hash = (Hashtable) returns.get(0);
										} catch (Exception e) {
											PMLog.e(e.toString());
										}
										if (hash != null) {
											hash.remove("companyName");
											hash.put(
													"companyName",
													((TextView) v).getText());
										}
										intent.putExtra("responses", returns);

										context.sendBroadcast(intent);
										// Dismissing the dialog runs its dismiss listener, which
										// clears the busy state and the static flags.
										diag.dismiss();
									}
								}.start();
						}
					});
					stockContainer.addView(stub);
				}

				// The dialog title comes from the string resource named by
				// STOCK_COMPANY_SELECT_ID.
				diag.setTitle(context.getText(stockCompanySelectId));
				diag.setContentView(companySelection);
				diag.show();

				// Dismissal by any path clears the busy state and the static flags.
				diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						((IPMActivity) context).setBusyLoad(false);
						lookupInProgress = false;
						stockReady = false;
					}
				});

			} else if (responses.size() == 1) {

				// Single match: registered here; it unregisters itself when the lookup reaches it.
				context.registerReceiver(ssbr, filter);

				((IPMActivity) context).showProgress(6, context);
				new MyThread() {
					@Override
					public void run() {

						// Same lookup as a tapped row, but with no dialog and no companyName
						// replacement.
						Hashtable hashtable = new Hashtable((Map) responses
								.get(0));
						List<NameValuePair> details = new ArrayList<NameValuePair>();
						details.add(new BasicNameValuePair("symbol",
								(String) hashtable.get("symbol")));
						details.add(new BasicNameValuePair("exchange",
								(String) hashtable.get("exchange")));
						PMFinanceAnalytics.recordFinanceLookupAddDelete(
								"stock", (String) hashtable.get("symbol"),
								(String) hashtable.get("exchange"), "lookup");
						PMMobileReqRes.instance(context, extraIDS);
						ArrayList returns = PMMobileReqRes.mobileReq(details,
								"finance", "marketLookup", _hashKey);
						Intent intent = new Intent("StockSelectionlcf");
						intent.putExtra("ids", extraIDS);
						intent.putExtra("responses", returns);
						context.sendBroadcast(intent);
					}
				}.start();

			} else {
				((IPMActivity) context).hideProgress();
				((IPMActivity) context).setBusyLoad(false);
				// An empty list registers no receiver and starts no thread, so the busy state is
				// cleared here because no dialog will do it.
				Toast.makeText(context,
						"No Stocks for this search term", Toast.LENGTH_LONG)
						.show();
			}
		}
		try {
			// Runs for every outcome, a null result list included, so each registration of this
			// receiver handles one search result; if unregistering fails, the exception is logged
			// and the progress indicator is still hidden.
			_mContext.unregisterReceiver(this);
			((IPMActivity)context).hideProgress();
		} catch (Exception e) {
			((IPMActivity)context).hideProgress();
			PMLog.e(e.toString());
		}

	}

	public void setContext(Context context) {
		_mContext = context;
	}

	public void setHashKey(String hashKey) {
		_hashKey = hashKey;
	}

	public void setInflator(LayoutInflater inflater) {
		_mInflater = inflater;
	}

	/**
	 * Base for the anonymous lookup threads above, which supply their own run method.
	 */
	public class MyThread extends Thread {

		protected View _lookUpView = null;

		public boolean running = false;

		public void setView(View v) {
			_lookUpView = v;
		}

	}

	public void setSectionID(String sectionID) {
		mSectionID = sectionID;
	}

}
