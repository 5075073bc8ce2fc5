/*
 * Builds a game's scoreboard from a flex layout node plus the game's JSON data. PMScoreboardBuild
 * inflates the layout and sets both logos through PMResourceHandler. It then fills scores and
 * statistics with updateData and tags the view with a Hashtable carrying the node's dataKey,
 * clickKey and clickAction. A click passes those values to clickActionPlanner, which maps the
 * action name through _actionList to a PMDynamicActivity or a PMExternalWeb screen. The possession
 * icons are picked on each build from the node's sport, and setPossessionIcon swaps them between
 * the teams.
 */
package com.velvotro.android.lcf.activities.sport;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.config.PMLog;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.PMDynamicActivity;
import com.velvotro.android.lcf.activities.editorial.PMExternalWeb;
import com.velvotro.android.lcf.receivers.PMScoreboardUpdateReceiver;
import com.velvotro.android.resources.PMResourceHandler;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game's scoreboard in a flex screen: logos, scores, statistics and possession, refreshed in
 * place by updateData when the game's data changes.
 */
public class PMScoreboard {

	/**
	 * Set again on every build from murl, and passed as the "sectionId" extra when a click opens a
	 * PMDynamicActivity.
	 */
	protected String sectionID;
	protected Context mContext;
	protected LayoutInflater mInflater;
	/**
	 * Null when the node has no known sport, so the possessing team's image is cleared rather than
	 * set.
	 */
	protected Drawable possessionIcon;
	protected Drawable noPossessionIcon;
	protected PMScoreboardUpdateReceiver intent;
	/** A layout's clickAction to the action of clickActionPlanner. */
	protected static final Hashtable<String, Integer> _actionList = new Hashtable<String, Integer>();

	static {
		// These names map to the two cases of the switch in clickActionPlanner.
		_actionList.put("OPEN_FDV", 0);
		_actionList.put("OPEN_WAP", 1);
	}

	public PMScoreboard() {
	}

	/**
	 * Builds the scoreboard of the layout node json, filled from gameData. Its tag is a Hashtable
	 * holding the "dataKey" of the game and the node's click action.
	 */
	public LinearLayout PMScoreboardBuild(JSONObject json, JSONObject gameData, Context con, String murl) throws JSONException {
		// A murl containing "scores" gives "14802", and any other gives "14801".
		sectionID = murl.contains("scores") ? "14802" : "14801";
		mContext = con;
		// The inflater comes from the first build's context and is reused by later builds on this
		// instance.
		if (mInflater == null) {
			mInflater = LayoutInflater.from(con);
		}
		noPossessionIcon = con.getResources().getDrawable(R.drawable.no_possession);
		// Without "sport", possessionIcon keeps the value of an earlier build on this instance, or
		// null on the first one.
		if (json.has("sport")) {
			possessionIcon = determinePossessionIcon(json.getString("sport"));
		}

		LinearLayout v = (LinearLayout) mInflater.inflate(R.layout.scoreboard_sn, null);
		v.setBackgroundResource(R.drawable.style_scoreboard_selector);
		((ImageView) v.findViewById(R.id.teamALogo)).setImageBitmap(
				PMResourceHandler.getImage(json.getString("teamALogo"), con, murl));
		((ImageView) v.findViewById(R.id.teamBLogo)).setImageBitmap(
				PMResourceHandler.getImage(json.getString("teamBLogo"), con, murl));
		// Runs before the tag and listener are set; with null gameData the text views keep what
		// the layout gives them.
		updateData(gameData, v);

		// Final so the click listener can read it, and the same table is the view's tag.
		final Hashtable<String, String> values = new Hashtable<String, String>();
		values.put("dataKey", json.getString("dataKey"));
		if (json.has("clickKey")) {
			values.put("clickKey", json.getString("clickKey"));
		}
		if (json.has("clickAction")) {
			values.put("clickAction", json.getString("clickAction"));
		}
		v.setTag(values);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A node without clickKey passes "" as the extra of the screen that opens.
				String clickKey = values.containsKey("clickKey") ? values.get("clickKey") : "";
				// mContext is read at click time, so it is the context of this instance's latest
				// build.
				clickActionPlanner(values.get("clickAction"), clickKey, mContext);
			}
		});
		return v;
	}

	public void updateData(JSONObject gameData, View v) {

		/**** Grabs the score data ******/
		if (gameData != null) {
			try {

				// Every getString of a required key throws JSONException when the key is missing.
				// The outer catch then logs it, and every view set before the throw keeps its new
				// text while the rest keep their old.
				String teamAScore   = gameData.getString("teamAScore");
				String teamBScore   = gameData.getString("teamBScore");

				/* The literal string "null" is shown as an empty score */
				if ( teamAScore.equals("null") ) { teamAScore = ""; }
				if ( teamBScore.equals("null") ) { teamBScore = ""; }

				// The third statistics are optional: their absence is only logged and the update
				// goes on.
				try {
					String teamAStat3 = gameData.getString("sbTeamAStat3");
					String teamBStat3 = gameData.getString("sbTeamBStat3");

					if ( !( teamAStat3.equals("0") ) ) {
					}
					if ( !( teamBStat3.equals("0") ) ) {
					}
				} catch (JSONException e) {
					PMLog.v("PMScoreboard : No teamStat3's were returned! Continue without them... ");
				}

				((TextView)v.findViewById(R.id.teamBScore)).setText(teamBScore);
				((TextView)v.findViewById(R.id.teamAScore)).setText(teamAScore);
				((TextView)v.findViewById(R.id.sbTeamBStat1)).setText(gameData.getString("sbTeamBStat1"));
				((TextView)v.findViewById(R.id.sbTeamBStat2)).setText(gameData.getString("sbTeamBStat2"));
				((TextView)v.findViewById(R.id.sbTeamAStat1)).setText(gameData.getString("sbTeamAStat1"));
				((TextView)v.findViewById(R.id.sbTeamAStat2)).setText(gameData.getString("sbTeamAStat2"));
				((TextView)v.findViewById(R.id.sbGameStat2)).setText(gameData.getString("sbGameStat2"));
				((TextView)v.findViewById(R.id.sbGameStat1)).setText(gameData.getString("sbGameStat1"));
				((TextView)v.findViewById(R.id.gtLine3)).setText(gameData.getString("gtLine3"));

				/* POSSESSION ICON CONTROL */
				
				try {
					// A missing sbStrong leaves both possession images as they were.
					String strongProperty = gameData.getString("sbStrong");

					setPossessionIcon(strongProperty, v);
				} catch (JSONException e) {
					PMLog.v("PMScoreboard : Couldn't find a 'strong' data proprerty!");
				}

			} catch (Exception err) {
				PMLog.e("Scoreboard error " + err.toString());
				err.printStackTrace();
			}
		}

	}

	/**
	 * Reads mContext, so it must run after PMScoreboardBuild has set it.
	 */
	protected Drawable determinePossessionIcon(String sport)
	{
		Drawable d = null;

		if (sport.equals("american-football"))
			d = mContext.getResources().getDrawable(R.drawable.american_football);
		else if (sport.equals("volleyball"))
			d = mContext.getResources().getDrawable(R.drawable.volleyball);

		return d;
	}

	protected void setPossessionIcon(String strongProperty, View v)
	{
		if (strongProperty.equals("A")) {
			((ImageView) v.findViewById(R.id.teamAStrong)).setImageDrawable(possessionIcon);
			((ImageView) v.findViewById(R.id.teamBStrong)).setImageDrawable(noPossessionIcon);
		}
		else if (strongProperty.equals("B")) {
			((ImageView) v.findViewById(R.id.teamAStrong)).setImageDrawable(noPossessionIcon);
			((ImageView) v.findViewById(R.id.teamBStrong)).setImageDrawable(possessionIcon);
		} // any other value leaves the icons unchanged
		
	}	
	
	protected void clickActionPlanner(String clickAction, String clickKey, Context con) {

		try {

			// A null clickAction makes Hashtable.get throw, and an unknown one returns null, whose
			// unboxing throws; either way the outer catch logs it and nothing opens.
			int actionCode = _actionList.get(clickAction);

			switch (actionCode) {
			case 0:
				Intent pmIntent = new Intent(con, PMDynamicActivity.class);
				pmIntent.putExtra("dynamicJSON", clickKey);
										
				if (con instanceof com.velvotro.android.lcf.activities.core.PMDynamicActivity) {
					pmIntent.putExtra("sectionId", sectionID);
				} else {
					pmIntent.putExtra("sectionId", sectionID);
				}

				con.startActivity(pmIntent);
				break;
			case 1:
				Intent webIntent = new Intent(con, PMExternalWeb.class);
				webIntent.putExtra("viewURL", clickKey);
				con.startActivity(webIntent);
				break;
			}

		} catch (Exception err) {

			PMLog.e(err.toString());
		}

	}

}
