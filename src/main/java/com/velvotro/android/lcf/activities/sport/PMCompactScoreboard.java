/*
 * Builds one compact scoreboard row: it picks a section id from the page URL, inflates the row
 * layout, and fills scores, stats and a possession marker from the game data object. Each team
 * logo gets an image download receiver registered on a fresh broadcast action, and a block
 * carrying an intent for that action is pushed onto the dashboard's shared block queue. The row's
 * tag ends up as a small string table of keys from the layout object, which the click listener
 * reads to route the tap through clickActionPlanner. The inflater, context, section id and
 * possession icons are inherited fields shared by every build on the same instance.
 */
package com.velvotro.android.lcf.activities.sport;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.PMDashBoardActivity;
import com.velvotro.android.lcf.activities.core.PMDynamicActivity;
import com.velvotro.android.lcf.activities.editorial.PMExternalWeb;
import com.velvotro.android.lcf.receivers.PMImageDownloadReceiver;
import com.velvotro.android.lcf.receivers.PMScoreboardUpdateReceiver;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PMCompactScoreboard extends PMScoreboard {

	/**
	 * murl must be non-null, because the section check runs before the try block and would throw
	 * out of the method.
	 */
	public RelativeLayout PMCompactScoreboardBuild(JSONObject json, JSONObject gameData, Context con, String murl) {

		RelativeLayout v = null;

		// Case-sensitive substring test: a URL such as ".../scores/week1" selects "14802", while
		// ".../news" selects "14801".
		if (murl.contains("scores")) {
			sectionID = "14802";
		} else {
			sectionID = "14801";
		}

		try {

			// mContext is overwritten on every build, but mInflater is created only once, from the
			// first context passed, and reused afterwards.
			mContext = con;
			if (mInflater == null) {
				mInflater = LayoutInflater.from(con);
			}
						
			noPossessionIcon = mContext.getResources().getDrawable(R.drawable.no_possession);
			// A layout object without "sport" is only logged and leaves possessionIcon as any
			// earlier build set it.
			try {			
				String sport = json.getString("sport");
				possessionIcon = determinePossessionIcon(sport);
			} catch (JSONException e) {
				PMLog.v("PMScoreboard : Couldn't retreive a 'sport' layout property!");
			}

			long startTimeSBImage = System.currentTimeMillis();
			
			int homeLogoSet = 0;
			Bitmap homeLogoBMP = null;
			int awayLogoSet = 0;
			Bitmap awayLogoBMP = null;

			long endTimeSBImage = System.currentTimeMillis();
			PMLog.v("Dynamic scoreboard image: " + String.valueOf(endTimeSBImage - startTimeSBImage));

			// The layout object is only the first tag; it is replaced further down by a string
			// table, and only when gameData is present.
			v = (RelativeLayout) mInflater.inflate(R.layout.scoreboard_relative_sn, null);
			v.setTag(json);
			v.setBackgroundResource(R.drawable.style_scoreboard_selector);
			v.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// The cast expects that string table, so on a row still tagged with the
					// JSONObject the cast throws and the click is only logged; a missing clickKey
					// is passed on as an empty string.
					try {
						Hashtable<String, String> actions = (Hashtable<String, String>) v.getTag();
						String clickaction = actions.get("clickAction");

						String clickKey = "";
						if (actions.containsKey("clickKey")) {
							((PMActivity) v.getContext()).setBusyLoad(true);
							clickKey = actions.get("clickKey");
							((PMActivity) v.getContext()).setBusyLoad(false);
						}

						// Uses the mContext field as it stands at click time, which is the context
						// of the latest build on this instance.
						clickActionPlanner(clickaction, clickKey, mContext);
					} catch (Exception err) {
						PMLog.e(err.toString());
					}
				}
			});

			ImageView homeLogo = (ImageView) v.findViewById(R.id.teamALogo);
			ImageView awayLogo = (ImageView) v.findViewById(R.id.teamBLogo);


			/***** Receiver for teamALogo ****/
			PMImageDownloadReceiver homeLogoReceiver = new PMImageDownloadReceiver();
			// A unique broadcast action ties this receiver to its queued download intent.
			String filerName = PMStringHelper.uniqueAction();
			IntentFilter filter = new IntentFilter(filerName);
			homeLogo.setTag("0");

			homeLogoReceiver.setImageHolder(homeLogo);
			con.registerReceiver(homeLogoReceiver, filter);

			Hashtable<String, Object> homeBlock = new Hashtable<String, Object>();
			// The block carries an intent for the same action the receiver listens on, plus the
			// logo key under "clickKey", the page URL and a dynamic flag.
			Intent rs = new Intent(filerName);
			homeBlock.put("intent", rs);
			// If "teamALogo" is missing, getString throws into the outer catch, so the away logo
			// is never queued although the home receiver is already registered.
			homeBlock.put("clickKey", json.getString("teamALogo"));
			homeBlock.put("url", murl);
			homeBlock.put("isDynamic", "true");
			PMDashBoardActivity.blockQ.push(homeBlock);

			/***** Receiver for teamBLogo ****/
			PMImageDownloadReceiver awayLogoReceiver = new PMImageDownloadReceiver();
			// An action of its own, apart from the home logo's.
			filerName = PMStringHelper.uniqueAction();
			IntentFilter awayFilter = new IntentFilter(filerName);
			awayLogo.setTag("0");
			awayLogoReceiver.setImageHolder(awayLogo);
			con.registerReceiver(awayLogoReceiver, awayFilter);

			Hashtable<String, Object> awayBlock = new Hashtable<String, Object>();
			Intent awayIntent = new Intent(filerName);
			awayBlock.put("intent", awayIntent);
			awayBlock.put("clickKey", json.getString("teamBLogo"));
			awayBlock.put("url", murl);
			awayBlock.put("isDynamic", "true");
			PMDashBoardActivity.blockQ.push(awayBlock);

			// Without gameData the row keeps its layout defaults and its JSONObject tag.
			if (gameData != null) {

				if (homeLogoSet != 0) {
					homeLogo.setImageBitmap(homeLogoBMP);
				}

				if (awayLogoSet != 0) {
					awayLogo.setImageBitmap(awayLogoBMP);
				}

				String teamAScore   = gameData.getString("teamAScore");
				String teamBScore   = gameData.getString("teamBScore");

				// org.json returns a JSON null as the text "null", so {"teamAScore": null} shows
				// as a blank score instead of the word.
				if ( teamAScore.equals("null") ) { teamAScore = ""; }
				if ( teamBScore.equals("null") ) { teamBScore = ""; }

				// Missing stat3 keys are caught here so the remaining fields still get filled; the
				// stat lookups after this block have no such guard, so any one missing key ends
				// the build in the outer catch.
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
					// "sbStrong" is optional; without it setPossessionIcon is never called and the
					// marker stays as inflated.
					String strongProperty = gameData.getString("sbStrong");
					setPossessionIcon(strongProperty, v);
				} catch (JSONException e) {
					PMLog.v("PMScoreboard : Couldn't find a 'strong' data proprerty!");
				}
				
				/***** Store the data in the tag element *****/
				Hashtable<String, String> values = new Hashtable<String, String>();
				// "dataKey" is required, and its absence throws before the tag is replaced;
				// clickKey and clickAction are copied only when present.
				values.put("dataKey", json.getString("dataKey"));
				if (json.has("clickKey")) {
					values.put("clickKey", json.getString("clickKey"));
				}
				if (json.has("clickAction")) {
					values.put("clickAction", json.getString("clickAction"));
				}

				v.setTag(values);

			}

		} catch (Exception e) {
			// Any failure is logged and the partly built row is still returned; the result is null
			// only when the failure came before inflation.
			PMLog.e(e.toString());
		}

		return v;
	}

	/**
	 * Returns the inherited update receiver field as it is; nothing in this class assigns it.
	 */
	public PMScoreboardUpdateReceiver getIntent() {
		return intent;
	}

}
