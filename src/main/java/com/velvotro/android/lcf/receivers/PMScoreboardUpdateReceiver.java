/*
 * Refreshes a set of scoreboard layouts from remote data when its broadcast arrives. onReceive
 * starts GetTopSections, which runs off the main thread and fetches one JSON object for each
 * layout whose tag Hashtable has a "dataKey", collecting the objects by that key. onPostExecute
 * then hands each layout its object through PMScoreboard.updateData. setScoreboards, and setURL
 * for the request target, must be called before the broadcast.
 */
package com.velvotro.android.lcf.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import com.velvotro.android.config.PMLog;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.activities.sport.PMScoreboard;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Broadcast receiver variant that has got the intelligence to 
 * retrieve score board scores.
 */
public class PMScoreboardUpdateReceiver extends BroadcastReceiver {
	public Vector _scoreBoards; //list of scoreboard layouts (linearlayouts)
	public Context mContext;
	public View layoutRefresh;
	public String url = ""; //used for scoreboards updating
	final PMScoreboard score = new PMScoreboard();	

	public void setScoreboards (Vector lay){
		_scoreBoards = lay;
	}
	
	public void setURL (String target) {
		url = target;
	}

	public void setLayout (View layouts) {
		layoutRefresh = layouts;
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		mContext = context;
		PMLog.v("PMScoreboardUpdateReceiver: Event Occured @ " + context.toString());

		try {
			new GetTopSections().execute((Void [])null);

		} catch (Exception err) {
			PMLog.e("Failed try statement in PMScoreboardUpdateReceiver/OnReceive: ",err);
		}
	}
	

	private class GetTopSections extends AsyncTask <Void, Integer, Hashtable> {
		@Override
		protected void onPreExecute(){		
			super.onPreExecute();
		}

		@Override		
		protected Hashtable doInBackground(Void... params) {			
			Hashtable hashtable; 

			try {
				hashtable = new Hashtable ();
				
				// When two layouts share a dataKey, the data is fetched twice; the later result
				// replaces the earlier under that key, and both layouts receive it.
				for (int i = 0; i < _scoreBoards.size(); i++) {
					Hashtable layout = (Hashtable)((LinearLayout) _scoreBoards.get(i)).getTag();
			
					if (layout != null)	{
						if (layout.containsKey("dataKey")){
							String dataName = (String)layout.get("dataKey");
							// The instance call comes before the static getFlexData on every pass,
							// and its return value is not kept.
							PMMobileReqRes.instance(mContext, PMIDCollections.sqlCollection);							
							JSONObject gameData = PMMobileReqRes.getFlexData(dataName, mContext, url); 
							hashtable.put(dataName, gameData);
						}
					}
				}				
			} catch (Exception err) {
				PMLog.e ("PMScoreboardUpdateReceiver/GetTopSection failure @ ", err);
				// Any failure discards all results fetched so far; onPostExecute then fails on
				// data.get for each tagged layout and logs each failure.
				hashtable = null;
			}
			return hashtable;
		}

		@Override
		protected void onPostExecute(Hashtable data){
			for (int i = 0; i < _scoreBoards.size(); i++) {
				try {
					// A new PMScoreboard is made for each layout. Layouts with no tag, no dataKey
					// or no fetched object are left unchanged.
					PMScoreboard score = new PMScoreboard();
					Hashtable layout = (Hashtable)((LinearLayout) _scoreBoards.get(i)).getTag();
					if (layout != null) { 
						String dataKey = (String)layout.get("dataKey");
						if (dataKey != null) { 
							JSONObject gameData = (JSONObject)data.get(dataKey);
							if (gameData != null) {
								score.updateData(gameData, (LinearLayout) _scoreBoards.get(i));
							}
						}
					}
				} catch (Exception err) {
					PMLog.e ("PMScoreboardUpdateReceiver/OnPostExecute faliure @", err);
				}
			}
		}
	}
}
