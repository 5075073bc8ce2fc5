/*
 * Shows the article list of one section, whose id arrives in the "sectionId" extra. onCreate reads
 * that id, sets the sub_section layout and calls buildLayout. buildLayout appends a list view
 * built from the section query and, when the DART flag is set, replaces the section ad. refresh
 * clears the content and rebuilds it, and onStart does so when isDirty reports stale data. onStop
 * records a page-view event with the time spent on the screen.
 */
package com.velvotro.android.lcf.activities.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.velvotro.android.ads.PMAdLayout;
import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMConfig;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.core.PMGetListView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PMSectionActivity extends PMArticlesContainerActivity {

	private ArrayList<Hashtable>	mModelsArray;
	private LinearLayout mContentLayout; 
	private LinearLayout mSubsectionAd;
	private PMEditorialListAdView adViewTop;
	
	
	/**
	 * Passes the given resource tables to the container; the no-argument form uses the shared SQL
	 * collection.
	 */
	public PMSectionActivity ( Hashtable resourceIDS )
	{
		super(resourceIDS);
	}
	
	public PMSectionActivity ()
	{
		super ( PMIDCollections.sqlCollection );
	}
	
  @Override
  public void onCreate(Bundle icicle) 
  {
		super.onCreate(icicle);
		
		Bundle extras = getIntent().getExtras(); 
		// The launching intent must carry extras, as SubSectionClickListener provides; without
		// them getExtras gives null and this call throws.
		mSectionID = extras.getString("sectionId");
	
        setContentView(R.layout.sub_section);
 
        adViewTop = new PMEditorialListAdView( );
        mContentLayout = (LinearLayout)findViewById (R.id.content_layout);
        
        buildLayout();
    }
	public void init()
	{
		
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
  
  @Override
  protected void onStart()
  {
	  super.onStart();
	    
	  if ( isDirty())
	  	refresh();

    
  }
  protected void onStop()
  {
	  super.onStop();
	  
	  Boolean isConnected = PMConfig.isOnline(this);

	  long currentTime = System.currentTimeMillis();
	  
	  JSONObject event = new JSONObject();
	  try 
	  {
		  event.put("timestamp", String.valueOf(currentTime / 1000));
		  event.put("event", "pageView");
		  // timeSpent is in whole seconds since getStartTime; a start of 10,000 ms and a stop at
		  // 73,500 ms give "63".
		  event.put("timeSpent", String.valueOf(((currentTime - getStartTime()) / 1000)));
		  event.put("type", "more");
		  event.put("online", isConnected ? "1" : "0");
		  event.put("component", "editorial");
		  event.put("sectionID", mSectionID);
		  event.put("viewType", "view2");
		  event.put("providerName", "editorial");
	  } 
	  catch (JSONException e) 
	  {
		  PMLog.e("JSON Error", e);
	  }
	  PMAnalyticsStore.instance().addEvent ( event );
  }
  public void refresh()
  {
		// Clearing the content first keeps the rebuilt list from being added after the old one.
		hideProgress();
		mContentLayout.removeAllViews();
		buildLayout();  
  }
  
  private void buildLayout()
  {
	   PMGetListView listBuilder = new PMGetListView();
	   // The section id is passed as the only query argument for SectionByIdFLAT and again as its
	   // own parameter.
	   View view = listBuilder.getListView(this, new String[]{mSectionID}, "queryName", getText( R.sqlquery.SectionByIdFLAT).toString(), mSectionID, true, null);
	   
	   // Each rebuild replaces the ad view in subsection_ad.
	   if ( PM.DART_ENABLED )
	   {
		   PMAdLayout layoutAd = new PMAdLayout ( this , PMIDCollections.sqlCollection);
		   mSubsectionAd = (LinearLayout)findViewById ( R.id.subsection_ad );
		   mSubsectionAd.removeAllViews();
		   mSubsectionAd.addView ( layoutAd.createAd ( true, true, this, "SectionAd", new Integer ( "14801" ), true ) );
	   }

	   mContentLayout.addView ( view );
  }

@Override
	public void openFinance(Hashtable arg0, String arg1, boolean arg2) {
		
	}

@Override
	public void setBusyLoad(boolean arg0) {
		
		// Shows or hides the busy indicator in the progress_main view.
		super.setBusyLoad (arg0, R.id.progress_main);

	}

}
