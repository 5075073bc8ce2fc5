package com.velvotro.android.ads.entry;

import android.content.Context;

import com.velvotro.android.ads.PMAdvertisement;
import com.velvotro.android.client.dataaccess.PMDataAccessService;
import com.velvotro.android.data.PMAdsDBAdapter;
import com.velvotro.android.lcf.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;

/**
 * Picks the advertisement to show in a slot from the ads the app has stored.
 */
public class PMGetAds {

	private final Context mContext;
	private final Hashtable mResourceIDS;
	private final Random mRandom = new Random();

	public PMGetAds(Context context, Hashtable resourceIDS) {
		mContext = context;
		mResourceIDS = resourceIDS;
	}

	/**
	 * @param online an ad served online (PMAdsDBAdapter.getRandomAdvertisement) or one of the
	 * offline ads
	 * @param top the top slot, else the bottom one
	 * @param sectionId the section shown; an offline ad without sections shows in all of them
	 * @return a random ad for the slot, or null when there is none
	 */
	public PMAdvertisement getAd(boolean online, boolean top, Integer sectionId, boolean activity) {
		if (online) {
			PMAdsDBAdapter adapter = new PMAdsDBAdapter(mContext, mContext.getString(R.sqlquery.AllOfflineAdvertisements));
			adapter.open();
			try {
				// The adapter is closed in the finally block, even when the lookup throws.
				Hashtable<String, String> row = adapter.getRandomAdvertisement(true, top);
				return row == null ? null : new PMAdvertisement(row);
			} finally {
				adapter.close();
			}
		}
		ArrayList<Hashtable<String, String>> matching = new ArrayList<Hashtable<String, String>>();
		ArrayList ads = PMDataAccessService.instance(mContext, mResourceIDS).getAllOfflineAds();
		for (Object o : ads) {
			Hashtable<String, String> row = (Hashtable<String, String>) o;
			String position = row.get("position");
			String sections = row.get("inSectionIDs");
			// A row without a position shows in both slots. Otherwise the position is matched as a
			// substring, so a value holding both "top" and "bottom" fits either slot.
			boolean inSlot = position == null || position.contains(top ? "top" : "bottom");
			// inSectionIDs is a comma list matched item by item. For sectionId 12, "12,40" matches
			// but "112" does not, and neither does "40, 12", whose item is " 12". A null sectionId
			// accepts every ad.
			boolean inSection = sections == null || sections.length() == 0 || sectionId == null
					|| Arrays.asList(sections.split(",")).contains(String.valueOf(sectionId));
			if (inSlot && inSection) {
				matching.add(row);
			}
		}
		// Every matching row is equally likely. No match gives null.
		return matching.isEmpty() ? null : new PMAdvertisement(matching.get(mRandom.nextInt(matching.size())));
	}
}
