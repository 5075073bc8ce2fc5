package com.velvotro.android.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.velvotro.android.lcf.activities.core.PMEditorialListAdView;

import java.util.Hashtable;

/**
 * The banner of an ad slot: the ad view of the editorial lists, with its popup.
 */
public class PMAdLayout {

	public PMAdLayout(Context context, Hashtable resourceIDS) {
	}

	/**
	 * @param top the top slot (position 1), else the bottom one (position 2)
	 * @param slot the name of the slot, such as "StaticTopAd"
	 * @return the banner, filled in once its ad is picked
	 */
	public LinearLayout createAd(boolean top, boolean activity, Context context, String slot,
			Integer sectionId, boolean online) {
		PMEditorialListAdView adView = new PMEditorialListAdView();
		// A null sectionId reaches the ad view as 0. The slot reaches it as position 1 for the top
		// slot and 2 for the bottom one.
		return (LinearLayout) adView.getAd(context, LayoutInflater.from(context),
				sectionId == null ? 0 : sectionId, top ? 1 : 2);
	}
}
