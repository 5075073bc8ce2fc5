package com.admarvel.android.ads;

/**
 * Stand-in for the AdMarvel ad SDK, which no package registry serves: it keeps the partner and
 * site ids the app hands it, and shows no ads. The app calls it only when PM.ADMARVEL_ENABLED.
 */
public class AdMarvelDisplayContext {

	private static String partnerId;
	private static String siteId;

	public static void setPartnerAndSiteId(String partner, String site) {
		partnerId = partner;
		siteId = site;
	}
}
