package com.velvotro.android.config;

import android.content.Context;
import android.os.Build;

import com.velvotro.android.lcf.R;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Static configuration of the application: device facts, feature flags, the type names of the
 * flex layouts and the addresses of the publisher's servers.
 */
public final class PM {

	public static final String OS_VERSION = Build.VERSION.RELEASE;
	public static final String DEVICE_MODEL = Build.MODEL;
	public static final String DEVICE_MANUFACTURER = Build.MANUFACTURER;
	/** The brand a device is sold under, which is the carrier's on carrier-built phones. */
	public static final String CARRIER = Build.BRAND;

	public static final boolean SHOW_SPLASH_AD = false;
	public static final boolean DART_ENABLED = false;
	public static final boolean ADMARVEL_ENABLED = false;
	/** 0 shows the top sections as tabs, 1 as a drop-down. */
	public static final int ROOT_CONTROL_VIEW = 0;

	private static final String DEFAULT_BASE_URL = "http://apps.samplehost.example/";
	private static final String DEFAULT_SHORT_NAME = "lcf";

	/** Keys of the Hashtable tags set on section tabs and article stubs. */
	public static final class viewTags {
		public static final int TabSectionView = 1;
		public static final int TabSectionView_Ordinal = 2;
		public static final int TabSectionView_ViewType = 3;
		public static final int TabSectionView_ViewURL = 4;
		public static final int TabSectionView_ViewAccessKeyAlt = 5;
		public static final int TabSectionView_Protected = 6;
		public static final int TabSectionView_Active = 7;
		public static final int TabSectionView_PromoURL = 8;
		public static final int ArticleStubView_ID = 9;
		public static final int ArticleStubView_Bookmarked = 10;
	}

	/** A flex node's "type" to the case of PMCreateDynamicView.getControl. */
	public static final Hashtable<String, Integer> _typeList = new Hashtable<String, Integer>();

	/** A sync point's _query name to the SQL whose column 3 is the payload of that sync. */
	public static final Map<String, Integer> SYNCPOINTS_TABLE = new HashMap<String, Integer>();

	static {
		// The index in this array is the type's code, so "tabs" is 0, "ad" is 2 and "video" is 15.
		// The order must match the cases of PMCreateDynamicView.getControl. Inserting a type
		// shifts every code after it.
		String[] types = { "tabs", "view", "ad", "scoreboard", "button", "subsection", "dropdown",
				"table", "header", "image", "gametile", "webcontent", "compactscoreboard", "spacer",
				"label", "video" };
		for (int i = 0; i < types.length; i++) {
			_typeList.put(types[i], i);
		}
		SYNCPOINTS_TABLE.put("editorial_fullArticleBodies", R.syncpointquery.SelectArticlesPayload);
	}

	/**
	 * Static members only; never instantiated.
	 */
	private PM() {
	}

	/**
	 * All overrides live in the "lcfPreferences" file. An unset key gives null, which selects the
	 * default.
	 */
	private static String getOverride(Context context, String key) {
		return context.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE).getString(key, null);
	}

	/**
	 * @return the publisher server's base URL, ending in "/"; the baseURLOverride preference wins.
	 */
	public static String getBaseURL(Context context) {
		// A stored value wins unchecked. It should end in "/" like the default, because
		// getDynamicUrl appends "flex/" to it.
		String override = getOverride(context, "baseURLOverride");
		return override != null ? override : DEFAULT_BASE_URL;
	}

	/**
	 * @return the flex server prefix put before a section's viewAccessKey; under baseURLOverride
	 * the flex server is the "flex/" path of the overriding server.
	 */
	public static String getDynamicUrl(Context context) {
		String override = getOverride(context, "baseURLOverride");
		// Without an override the flex address comes from resources, not from DEFAULT_BASE_URL.
		return override != null ? override + "flex/" : context.getString(R.string.dynamic_ServerAddress);
	}

	public static String getPublicationShortName(Context context) {
		String override = getOverride(context, "shortNameOverride");
		return override != null ? override : DEFAULT_SHORT_NAME;
	}
}
