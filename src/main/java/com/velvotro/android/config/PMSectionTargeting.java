package com.velvotro.android.config;

import java.util.Hashtable;

/**
 * This class is a map of the specific section targeting sites for mobile ads
 * 
 */
public class PMSectionTargeting {
	
	//Need a mapping for the section/manual ad site id maps
	public static final Hashtable<String,String> dashboardSectionSiteIDMap = new Hashtable<String, String>();
	
	public static final Hashtable<String,String> activitySectionSiteIDMap = new Hashtable<String, String>();
	
	private static PMSectionTargeting _instance = null;
	
	private PMSectionTargeting(){
	
	
	}
	
	/**
	 * The instance holds no state; both maps are static and shared whether or not it exists.
	 */
	public static PMSectionTargeting instance(){
		if(_instance == null){
			_instance = new PMSectionTargeting();
		}
		return _instance;
	}
	
	/**
	 * This returns the applicable site id for specific dashboard section.
	 * @param sectionID
	 * @return
	 */
	public String getSiteIDForDashboardSection(String sectionID){
		// Hashtable throws on a null key, so sectionID must not be null; an unmapped section gives
		// null.
		return dashboardSectionSiteIDMap.get(sectionID);
	}
	/**
	 * This returns the applicable site id for specific activity section.
	 * @param sectionID
	 * @return
	 */
	public String getSiteIDForActivitySection(String sectionID){
		return activitySectionSiteIDMap.get(sectionID);
	}
	
	
	static final class sectionIDs{
	}
	
	static final class DashboardAdSiteIDs{
	}

	static final class NonDashboardAdSiteIds{
	}
	
	
}
