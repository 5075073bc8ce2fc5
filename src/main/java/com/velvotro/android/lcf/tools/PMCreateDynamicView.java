/*
 * Builds an Android view tree from a JSON layout description and wires up the broadcasts that
 * refresh it. createDynamicView sets the shared static state (context, url, inflater, scoreboard
 * list), then calls getControl, which reads each node's "type" through PM._typeList and recurses
 * into container children. Tab rows and drop-down selectors build only their first content at
 * once; other tabs are built later on a PMDynamicThread, whose result PMLayoutReciever moves into
 * the tab container when a broadcast named after the tab's short name arrives. Web views are
 * recorded per short name so a tab switch can restore them, and scoreboards are collected for the
 * update receiver that createDynamicView registers and removeIntents later unregisters.
 * createDynamicView must run before getControl, because getControl depends on the inflater, url
 * and context it stores.
 */
package com.velvotro.android.lcf.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velvotro.android.ads.PMAdLayout;
import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMConfig;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.Manifest;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.PMDashBoardActivity;
import com.velvotro.android.lcf.activities.core.PMDynamicActivity;
import com.velvotro.android.lcf.activities.core.PMEditorialListAdView;
import com.velvotro.android.lcf.activities.editorial.PMExternalWeb;
import com.velvotro.android.lcf.activities.sport.PMScoreboard;
import com.velvotro.android.lcf.activities.sport.PMScoreboardScroller;
import com.velvotro.android.lcf.core.PMsectionBuilder;
import com.velvotro.android.lcf.dynamic.PMAnalyticsLogging;
import com.velvotro.android.lcf.dynamic.PMDynamicThread;
import com.velvotro.android.lcf.receivers.PMScoreboardUpdateReceiver;
import com.velvotro.android.network.PMMobileReqRes;
import com.velvotro.android.resources.PMResourceHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep per-layout state such as th, mSelected, tabContainer and mCurrentShortName, but
 * much of the working state is static and shared by every instance: the context, url, inflater,
 * dirty flag, scoreboard list, web view holders and hasTabView. Building a second layout therefore
 * overwrites what the first one set in those fields.
 */
public class PMCreateDynamicView {
	
	/**
	 * Alignment codes stored as the values of _alignment; the table's column style and the text
	 * label switch on them to pick a Gravity.
	 */
	private static final int ALIGNMENT_CENTER = 0;
	private static final int ALIGNMENT_LEFT = 1;
	private static final int ALIGNMENT_RIGHT = 2;
	
	/**
	 * Font style codes stored as the values of _fontDraw. The table cell code only acts on BOLD,
	 * ITALIC, BOLDITALIC and NONE; the underline codes leave the cell in its default bold face.
	 */
	private static final int BOLD = 0;
	private static final int ITALIC = 1;
	private static final int UNDERLINE = 2;
	private static final int BOLDITALIC = 3;
	private static final int BOLDITALICUNDERLINE = 4;
	private static final int ITALICUNDERLINE = 5;
	private static final int BOLDUNDERLINE = 6;
	private static final int NONE = 7;
	
	/**
	 * Action codes stored as the values of _actionList and switched on by clickActionPlanner.
	 */
	private static final int ACTION_OPENURL = 0;
	private static final int ACTION_OPENWAP = 1;
	private static final int ACTION_OPENVIDEO = 2;
	protected static final int GUIUPDATEIDENTIFIER = 0x101;
	/**
	 * Keys are three flag characters in the order bold, italic, underline, so "110" means bold and
	 * italic and maps to BOLDITALIC, while "001" maps to UNDERLINE.
	 */
	private static Hashtable<String, Integer> _fontDraw = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> _alignment;
	private static Hashtable<String, Integer> _actionList;
	/**
	 * Created anew by each createDynamicView call, filled by the scoreboard case of getControl and
	 * handed to that call's update receiver; clearScoreboards empties it and sets it to null.
	 */
	private static Vector scoreBoards;
	/**
	 * The most recent tab-loading thread; PMLayoutReciever reads its return view when the thread's
	 * broadcast arrives.
	 */
	private PMDynamicThread th;
	
	public ArrayList<Hashtable> scoreboardsArray;
	/**
	 * Start time of the page view now being measured. Before a tab or selector change, it is
	 * passed to pageViewEvent together with the previous short name, and then reset to the current
	 * time.
	 */
	private static long mStartTime=0;
	
	/**
	 * Set to true at the start of each createDynamicView call and to false when building fails,
	 * either by an exception reaching createDynamicView or by a JSONException caught in
	 * getControl.
	 */
	public boolean createView = true;
	/**
	 * The tab button that is currently shown with red text; the click listener turns it back to
	 * black before marking the new one.
	 */
	private Button mSelected=null;
	/**
	 * The broadcast action sent after a tab's content has been shown; it is set through
	 * setTabChangeFilter.
	 */
	private static String tabFilter="";
	private static String murl;
	public static Context mContext;
	/**
	 * Last dirty flag given to createDynamicView, passed on to buildSubsection when a subsection
	 * is built.
	 */
	private static Boolean isDirty=false;
	/**
	 * Receiver registered for the clicked tab's short name while its content loads on a worker
	 * thread.
	 */
	private PMLayoutReciever mPLR;
	/**
	 * Starts as the url given to createDynamicView. A tab click sets it to the url followed by the
	 * tab's short name. It is the key into tabWebHolder and the name reported to page view
	 * analytics.
	 */
	public String mCurrentShortName="";
	/**
	 * The ScrollView under the tab row. Like any ScrollView it can hold only one child, so its
	 * content is always replaced as a whole, never added to.
	 */
	private ScrollView tabContainer;
	public PMsectionBuilder sectionBuilder= new PMsectionBuilder();
	
	private SharedPreferences mSettings;	
	
	
	/**
	 * Source of a table cell's style: its own cell entry, its row entry, its column entry, or the
	 * default table style from PMConfig.
	 */
	private static final int cellStyleInt = 0;
	private static final int rowStyleInt = 1;
	private static final int columnStyleInt= 2;
	private static final int defaultStyleInt=3;
	
	/**
	 * Static, so calling disableEmbeddedFlexAds on one instance also affects the ad case in every
	 * other instance.
	 */
	private static boolean _disableAds = false;

	public void disableEmbeddedFlexAds(boolean val){
		_disableAds=val;
	}
	
	/**
	 * Each createDynamicView call adds one receiver here, whether building succeeded or not;
	 * removeIntents unregisters them and removes those that unregistered.
	 */
	public static ArrayList<PMScoreboardUpdateReceiver> intentReceivers = new ArrayList<PMScoreboardUpdateReceiver>();
	public IntentFilter intentFilter;
	public PMScoreboardUpdateReceiver intentReceiver;
	public PMAdLayout layoutAd;
	
	static{
		
		//font styles
		_fontDraw.put("111",BOLDITALICUNDERLINE);
		_fontDraw.put("011",ITALICUNDERLINE);
		_fontDraw.put("101",BOLDUNDERLINE);
		_fontDraw.put("100",BOLD);
		_fontDraw.put("010",ITALIC);
		_fontDraw.put("001",UNDERLINE);
		_fontDraw.put("110",BOLDITALIC);
		_fontDraw.put("000", NONE);
		
		//Alignment values
		_alignment = new Hashtable<String, Integer>();
		_alignment.put("CENTER", ALIGNMENT_CENTER);
		_alignment.put("LEFT", ALIGNMENT_LEFT);
		_alignment.put("RIGHT", ALIGNMENT_RIGHT);
		
		//Actions for buttons
		_actionList = new Hashtable<String, Integer>();
		// OPEN_FDV maps to ACTION_OPENURL, which opens a PMDynamicActivity with the click key as
		// its layout JSON. OPEN_WAP opens PMExternalWeb with the key as its URL.
		_actionList.put("OPEN_FDV", ACTION_OPENURL);
		_actionList.put("OPEN_WAP", ACTION_OPENWAP);
		_actionList.put("OPEN_VIDEO", ACTION_OPENVIDEO);
	}
	
	/**
	 * Entry point for building a layout. It fetches the dynamic data for url, builds the root
	 * control and registers a scoreboard update receiver. If anything throws, the result is a
	 * fixed "unavailable" TextView and createView is false. The receiver is registered on both the
	 * success path and the error path, and kept in intentReceivers for removeIntents.
	 */
	public View createDynamicView(JSONObject table, Context con,
			String url, Boolean dirty,Boolean addScroll, String sectionID) {
		
    // Looper.prepare throws when the thread already has a Looper, so it is called only when there
    // is none yet.
    if(Looper.myLooper()==null)
    	Looper.prepare();
    	// Reset here so that a failure in an earlier build does not carry over into this one.
    	createView = true;
    	PMScoreboardUpdateReceiver scoresRec = new PMScoreboardUpdateReceiver();
        IntentFilter scoresFilter = new IntentFilter("UpdateScoreslcf");
        // A fresh vector collects only the scoreboards built by this call; the receiver created
        // above is given this same vector.
        scoreBoards = new Vector();
    	long startTimeSB=System.currentTimeMillis();
		// Tab clicks later extend this value with the tab's short name.
		mCurrentShortName = url;
		mStartTime=System.currentTimeMillis();
		mContext =con;
		
		long startTimeLOData=System.currentTimeMillis();
		// Runs before any control is built; the time it takes is logged on its own, apart from the
		// total build time.
		PMMobileReqRes.populateDynamicData(url,con);
	      long endTimeLOData=System.currentTimeMillis();
	      PMLog.v("Dynamic layout data: "+String.valueOf(endTimeLOData-startTimeLOData));
			// Both are static: getControl, the tab click listeners and the subsection builder read
			// them later.
			isDirty = dirty;
			murl=url;
		View viewOut=null;
        View view = new View(con);
    	try{
    		// The inflater is static and must be set before getControl, which inflates most of its
    		// controls through it.
    		mInflater=LayoutInflater.from(con);
    		
		viewOut = getControl(con,table,null,sectionID);
		// hasTabView is set by the tab row and the drop-down selector, which bring their own
		// ScrollView, so the full-screen ScrollView wraps only layouts that have none and only
		// when addScroll is true.
		if(!hasTabView&&addScroll){
			
			ScrollView viewFullScreen=new ScrollView(con);
			viewFullScreen.setVerticalScrollBarEnabled(false);
			viewFullScreen.addView(viewOut);
			viewOut=viewFullScreen;
		}
		viewOut.setId(7);
		// The url is broadcast only to receivers that hold the ACCESS_DYNAMIC_REFRESH permission.
		Intent intent = new Intent("SetDynamicUrllcf");
        intent.putExtra("url",url);
        con.sendBroadcast(intent, Manifest.permission.ACCESS_DYNAMIC_REFRESH);
        // Cleared after a successful build so that the next layout starts without the flag.
        hasTabView=false;
        long endTimeSB=System.currentTimeMillis();
        PMLog.v("LOG= dynamic layout creation Time "+String.valueOf(endTimeSB-startTimeSB));
    	} catch (Exception err) {
            
         // Fallback shown when anything in the build throws: a centered, bold, full-size message
         // on the watermark background.
         TextView text = new TextView(con);
         text.setText("View currently unavailable please check network connection and try again later");
         text.setLayoutParams(new ViewGroup.LayoutParams(
                 ViewGroup.LayoutParams.FILL_PARENT,
                 ViewGroup.LayoutParams.FILL_PARENT));
         text.setGravity(Gravity.CENTER);
         text.setPadding(10, 0, 10, 0);
         text.setTextSize(16);
         text.setBackgroundResource(R.drawable.watermark_p);
         text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
         viewOut = text;
         createView = false;
         dirty = false;
         PMLog.e(err.toString());
     }
    	// The receiver is bound to this call's url and scoreboard vector, then registered for
    	// "UpdateScoreslcf" broadcasts.
    	scoresRec.setURL(url);
		scoresRec.setScoreboards(scoreBoards);
		con.registerReceiver(scoresRec, scoresFilter);
		intentReceivers.add(scoresRec);
		return viewOut;
	}
	
	/**
	 * Builds one control from json according to the integer that PM._typeList gives for its
	 * "type", recursing for containers. A JSONException from any case is caught: createView
	 * becomes false and whatever returnedView holds at that point, at first an empty View, is
	 * returned. Other exceptions go to the caller, which in createDynamicView turns them into the
	 * unavailable message.
	 */
	public View getControl(Context con,JSONObject json,View returnView,String sectionID){
		View returnedView= new View(con);
		LinearLayout viewLayout = null;
		JSONArray subLayout=null;
		int type = -1;
		try {
			//checks if the json has a sublayout if it is it pulls it here
			if(json.has("sublayout"))
				subLayout = json.getJSONArray("sublayout");
			type=PM._typeList.get(json.getString("type"));
			switch(type){
				case 8: // section header
					long startTime=System.currentTimeMillis();
					// The header keeps its JSON as the tag and uses a background that does not
					// react to taps.
					TextView textView = (TextView) mInflater.inflate(R.layout.dynamic_header,null);
					textView.setText((String) json.get("name"));
					textView.setTextColor(Color.BLACK);
					textView.setTag(json);
					textView.setBackgroundDrawable(con.getResources().getDrawable(
							R.drawable.section_header_noclick));
					returnedView=textView;
					long endTime=System.currentTimeMillis();
					PMLog.v("Dynamic headerCreation: "+String.valueOf(endTime-startTime));
				break;
				case 0: // tab row
					// Marks that this layout owns a scroll container, so createDynamicView does not
					// add another ScrollView around it.
					hasTabView=true;
					LinearLayout tabHolder = (LinearLayout) mInflater.inflate(R.layout.tabholder,null);
					final HorizontalScrollView tabScroll = (HorizontalScrollView) tabHolder.findViewById(R.id.scroll_tab_holder);
					final TableLayout tabTable = (TableLayout) tabHolder.findViewById(R.id.table_tabs);
					tabScroll.setBackgroundResource(R.drawable.tertiary_topnav_tab_bg);
					LinearLayout tabRow= new LinearLayout(con);
					// Only the middle column of the tab table is shown, and it may shrink to fit
					// the width.
					tabTable.setColumnCollapsed(0, true);
					tabTable.setColumnCollapsed(2, true);
					
					tabTable.setColumnShrinkable(1, true);
					tabScroll.setHorizontalScrollBarEnabled(false);
					final ScrollView holder= new ScrollView(con);
					// Kept in a field because the click listener and PMLayoutReciever run later
					// and must swap this holder's content.
					tabContainer=holder;
					tabContainer.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					tabContainer.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
					holder.setVerticalScrollBarEnabled(false);
					holder.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
					JSONObject tabObject = null;
					JSONArray tabs=null;
					// Index of the tab shown first; getInt throws a JSONException when "default"
					// is missing, which the catch at the end of this method handles.
					int tabDefault=json.getInt("default");
					if(json.has("tabs"))
					tabs= json.getJSONArray("tabs");
						for(int i = 0; i < tabs.length(); i++){
							tabObject = tabs.getJSONObject(i);
							Button tab = getTabButton(con);
							tab.setText(tabObject.getString("name"));
							tab.setTextColor(Color.BLACK);
							// Final copies so the click listener can use the context and section
							// id after this method has returned.
							final Context ln=con;
							final String secID=sectionID;
							tab.setOnClickListener(new View.OnClickListener(){
								
								@Override
								public void onClick(final View v) {
									
									// Prepares a Looper on the calling thread only if it has none
									// yet.
									if(Looper.myLooper()==null)
										Looper.prepare();
									((PMActivity) ln).showProgress(
											4,
											mContext);
									if(mSelected!=null){
									}
									// The previous selection returns to black text and the clicked
									// button is marked red.
									mSelected.setTextColor(Color.BLACK);
									mSelected=(Button)v;
									mSelected.setTextColor(Color.RED);
									// The container is cleared before the new content is chosen,
									// whether that content is reused or built.
									tabContainer.removeAllViews();
									tabContainer.scrollTo(0, 0);
										// The tag was set when the tab was built and holds
										// "layout" (the content view), "JSON" (the sublayout
										// array) and "shortname".
										Hashtable hash = (Hashtable)v.getTag();
										try{
										// Detaches the cached layout from a LinearLayout parent.
										// When the parent is not a LinearLayout the cast throws
										// and the error is ignored; the ScrollView parent case is
										// handled further down.
										LinearLayout view = (LinearLayout)((LinearLayout) hash.get("layout")).getParent();
										if(view!=null)
											view.removeView((LinearLayout) hash.get("layout"));
										}catch(Exception err){
										}
										// Logs the page view of the tab being left, with its own
										// short name and start time, before both fields are
										// replaced.
										PMAnalyticsLogging.pageViewEvent(
												mCurrentShortName,
												con,
												murl, mStartTime,secID);
										// The url comes first, so url "news" and short name "top"
										// give "newstop".
										mCurrentShortName=murl + (String)hash.get("shortname");
										mStartTime=System.currentTimeMillis();
										LinearLayout layout = (LinearLayout) hash.get("layout");
										// A layout that already has children was built on an
										// earlier visit and is reused; an empty one means the tab
										// must be built now.
										if(layout.getChildCount()>0){
											// Restores the web views recorded for this tab so that
											// getWebHolder returns them again.
											if(tabWebHolder.containsKey(mCurrentShortName))
												webViewsHolder = (Hashtable) tabWebHolder.get(mCurrentShortName);
											Intent t = new Intent(tabFilter);
											ln.sendBroadcast(t, null);
											// A view can have only one parent, so the layout is
											// detached from its previous ScrollView before it is
											// added to the container.
											ScrollView lay = (ScrollView)layout.getParent();
											if(lay!=null){
												lay.removeView(layout);
												lay.scrollTo(0, 0);
											}
											tabContainer.addView(layout);
											tabContainer.scrollTo(0, 0);
											((PMActivity) con).hideProgress();
										}else{
											// First visit: the thread builds the sublayouts into
											// layout and then broadcasts the tab's short name.
											// mPLR is registered for that action before the thread
											// starts, so the broadcast cannot arrive before there
											// is a receiver; it then moves the result into
											// tabContainer.
											JSONArray subLayouts = (JSONArray) hash.get("JSON");
											th=new PMDynamicThread();
											th.setJSONArray(subLayouts);
											th.setReturnView(layout);
											th.setCurrentTab(mCurrentShortName);
											th.setCallback((String)hash.get("shortname"));
											th.setContext(ln);
											mPLR = new PMLayoutReciever();
											IntentFilter filter = new IntentFilter((String)hash.get("shortname"));
											ln.registerReceiver(mPLR, filter);
											th.start();
										
										}
								}
							});
							JSONArray tabSubLayout=null;
							if(tabObject.has("sublayout"))
								tabSubLayout = tabObject.getJSONArray("sublayout");
							View tabContent = new View(con);
							if(tabSubLayout!=null){
								
							
							// A tab is shown at build time when it is the default, or when it is
							// the last tab and nothing has been shown yet. With three tabs that
							// have sublayouts and a default of 5, no index matches until i is 2,
							// where the container is still empty, so the third tab is shown.
							if((tabs.length()-1==i&&tabContainer.getChildCount()<1)||i==tabDefault){
								// If a tab was shown earlier in this loop, it is replaced and the
								// earlier button's background is reset.
								if(tabContainer.getChildCount()>0){
							tabContainer.removeAllViews();
							mSelected.setBackgroundResource(R.drawable.sections_tab_but_bg);
								}
							// At build time the short name is used as given, without the url in
							// front that a tab click adds.
							mCurrentShortName=tabObject.getString("shortname");
								// The controls of all sub-layouts go, in order, into one column,
								// the single child that the tab container can hold.
								LinearLayout tabColumn = new LinearLayout(con);
								tabColumn.setOrientation(LinearLayout.VERTICAL);
								// Only the tab shown first is built here; every other tab waits
								// for its first click.
								for(int r=0; r < tabSubLayout.length(); r++){
									JSONObject sub =  tabSubLayout.getJSONObject(r);
									tabColumn.addView(getControl(con, sub, returnedView,sectionID));
								}
								tabContent = tabColumn;
								tabContainer.addView(tabContent);
								tab.setTextColor(Color.RED);
								tab.requestFocus();
								mSelected = tab;
							} else {
								// Other tabs get an empty layout, so on their first click the
								// listener finds no children and starts a background build.
								tabContent= new LinearLayout(con);
							}
							String shortName="";
							if(tabObject.has("shortname"))
								shortName = tabObject.getString("shortname");
							// This map becomes the button's tag, read by the click listener.
							Hashtable layoutJSON = new Hashtable();
							layoutJSON.put("layout", tabContent);
							layoutJSON.put("JSON", tabSubLayout);
							layoutJSON.put("shortname", shortName);
							tab.setTag(layoutJSON);
							}
							// Tabs without a sublayout are never added to the row.
							if(tabSubLayout!=null&&tabSubLayout.length()>0){
								tabRow.addView(tab);
							}
						}
						// The tab row goes into the horizontal scroller, and the content holder is
						// added below it in the tab holder.
						tabScroll.addView(tabRow);
						holder.setId(R.id.main_container);
						tabHolder.addView(holder);
						returnedView = tabHolder;
				break;
				case 1: // view container
					viewLayout = (LinearLayout) mInflater.inflate(R.layout.viewlayout,null);
					viewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					PMScoreboardScroller horz = null;
					String defaultPosition=null;
					if(json.has("default"))
						defaultPosition= json.getString("default");
					// "VERTICAL" and "FLOWVERTICAL" keep a vertical layout; any other orientation
					// gives a horizontal row wrapped in a PMScoreboardScroller that starts at the
					// default position, "0" when absent.
					if(json.getString("orientation").equalsIgnoreCase("VERTICAL")|| json.getString("orientation").equalsIgnoreCase("FLOWVERTICAL")){
						viewLayout = (LinearLayout) mInflater.inflate(R.layout.viewlayout,null);
					}
					else{
		        		if(Looper.myLooper()==null)
		        			Looper.prepare();
		        		scoreboardsArray = new ArrayList<Hashtable>();
		        		if(defaultPosition==null)
		        			defaultPosition="0";
			        	// A non-numeric default throws NumberFormatException, which is not a
			        	// JSONException and so goes to the caller.
			        	horz = new PMScoreboardScroller(con,Integer.valueOf(defaultPosition));
			        	horz.setLayoutParams(new ViewGroup.LayoutParams(
				                ViewGroup.LayoutParams.FILL_PARENT,
				                ViewGroup.LayoutParams.WRAP_CONTENT));
		        		viewLayout = (LinearLayout) mInflater.inflate(R.layout.viewlayout,null);
		        		viewLayout.setOrientation(LinearLayout.HORIZONTAL);
					}
					returnedView = viewLayout;
					// Each child is built recursively and appended in the order of the sublayout
					// array.
					if(subLayout!=null){
					for(int i = 0; i < subLayout.length(); i++){
						JSONObject obj = subLayout.getJSONObject(i);
						viewLayout.addView(getControl(con, obj, viewLayout,sectionID));
					}
					}
	        	// For a horizontal container, the scroller wraps the row and becomes the returned
	        	// view.
	        	if(horz!=null){
	        		horz.addView(returnedView);
	        		returnedView = horz;
	        	}
				break;
				case 5: // subsection
					Hashtable subSections= new Hashtable();
					
          		  // The sub-section is looked up by its id through the activity's query helper, so
          		  // con must be a PMActivity.
          		  String childSubsectionID = json.getString("sectionID");
          		  ArrayList<Hashtable> subSectionRS = ((PMActivity) con).fetchModelsArray(((PMActivity) con).getText(R.sqlquery.SectionByIdFLAT).toString(), new String[] {childSubsectionID},
          					"SectionByID");
          		  if(subSectionRS!=null){
          		  Iterator it =  subSectionRS.iterator();
          		  while(it.hasNext()){
          			  Hashtable sectionHT= (Hashtable) it.next();
          			  // Only rows whose "enabled" value parses to 1 are built; if several rows are
          			  // enabled, the last one built is returned.
          			  int res = Integer.valueOf((String)sectionHT.get("enabled")).intValue();
           			  if(res==1){
           				returnedView= sectionBuilder.buildSubsection(sectionHT, subSections, con,true,isDirty);
           			  }
          		  }
          		  }
          		  // Covers the case where buildSubsection returns null, so the caller always gets
          		  // a view to add.
          		  if(returnedView == null)
          			returnedView= new LinearLayout(con);
				break;
				case 2: // embedded list ad
	        		// With ads disabled an empty layout holds the ad's place.
	        		if(_disableAds)
	        			returnedView= new LinearLayout(con);
	        		else{
	        		boolean topPosition=false;
	        		// Only "TOP" gives the top banner position 1; any other value gives the bottom
	        		// position 2.
	        		if(json.getString("position").equals("TOP"))
	        			topPosition=true;
	        		PMEditorialListAdView polarAd = new PMEditorialListAdView();
					LayoutInflater _inflate = LayoutInflater.from(con);
					// Adtype 1 = top banner 2 = bottom banner
					int nbPosition =(topPosition)?1:2;
					// The section id comes from whichever of the two activity types mContext is;
					// for any other type returnedView stays the empty View.
					if(mContext instanceof PMDashBoardActivity)
					returnedView = polarAd.getAd(
							mContext,
							_inflate,
							new Integer(((PMDashBoardActivity)mContext)
									.getCurrentSection()),
									nbPosition);
					else if(mContext instanceof PMDynamicActivity)
						 returnedView = polarAd.getAd(
							mContext,
							_inflate,
							new Integer(((PMDynamicActivity)mContext)
									.getCurrentSection()),
									nbPosition);
					
	        		}
					
				break;
				case 3: // scoreboard
					try{
		        		// Any exception in this block, a JSONException included, gives an empty
		        		// View here, so it never reaches the outer catch and createView stays
		        		// true.
		        		String dataName = json.getString("dataKey");
		        		PMMobileReqRes.instance(con, PMIDCollections.sqlCollection);
		        		JSONObject gameData = PMMobileReqRes.getFlexData(dataName,con,murl);
		        	// The stored "subHash" value is passed to getFlexLayout before the scoreboard
		        	// is built.
		        	mSettings = mContext.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
						String hashKey = mSettings.getString("subHash", null);
				        PMMobileReqRes.instance(con, PMIDCollections.sqlCollection);
		        		PMMobileReqRes.getFlexLayout(murl,con,hashKey);
		        		board=new PMScoreboard();
		        		View scoreboardView=board.PMScoreboardBuild(json, gameData, con,murl);
		        		if(scoreboardView!=null){
		        			returnedView=scoreboardView;
		        			// Collected so that the update receiver registered by
		        			// createDynamicView can refresh this scoreboard.
		        			scoreBoards.add(scoreboardView);
		        		}
		        		else
		        			returnedView= new LinearLayout(con);
		        		
					}catch(Exception ex){
						returnedView= new View(con);
						break;
					}
				break;
				case 4: // button
        		// The button keeps its JSON as the tag; its "name" picks the background, and the
        		// click reads "clickAction" and "clickKey" from it.
        		Button buttonControl= (Button) mInflater.inflate(R.layout.sections_tab_button,null);
        		buttonControl.setTag(json);
        		getButtonBackground((String) json.get("name"),buttonControl);
        		buttonControl.setOnClickListener(new View.OnClickListener() {
            		public void onClick(View v) {
            			
            			try{
            				((PMActivity) mContext).setBusyLoad(true);
	            			Button clickedButton = (Button) v;
	    		            JSONObject ja = (JSONObject) clickedButton.getTag();
	    		            clickActionPlanner(v,ja.getString("clickAction"),ja.getString("clickKey"),mContext);
	            			((PMActivity) v.getContext()).setBusyLoad(false);
            			} catch (Exception ex){
            			}
            		}
            	});
        		returnedView=buttonControl;
				break;
				case 6: // drop-down selector
					// The selector brings its own ScrollView, so createDynamicView must not wrap
					// the layout in another one.
					hasTabView=true;
					// Maps each item index to a table holding the item's sublayout array under
					// "layout" and a LinearLayout under "items".
					final Hashtable holderTable = new Hashtable();
					final ScrollView selectorHolder = new ScrollView(con);
					LinearLayout selectorLayout = (LinearLayout) mInflater.inflate(R.layout.viewlayout,null);
					selectorLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					Spinner spinner = new Spinner(con);
					spinner.setFocusable(true);
					spinner.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
						public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
							// holderTable is keyed by item index and holds that item's sublayout.
							Hashtable values = (Hashtable) holderTable.get(position);
							LinearLayout itemLayout = (LinearLayout) values.get("items");
							itemLayout.setGravity(Gravity.CENTER_HORIZONTAL);
							selectorHolder.removeAllViews();
							// A non-empty "items" layout is shown as it is; otherwise the item's
							// controls are built again from its JSON on every selection.
							if(itemLayout.getChildCount()>0){
								selectorHolder.addView(itemLayout);
							} else {
								View temp = new View(con);
								// The entries go, in order, into one column, the single child
								// that the ScrollView can hold.
								JSONArray itemLayouts = (JSONArray) values.get("layout");
								LinearLayout itemColumn = new LinearLayout(con);
								itemColumn.setOrientation(LinearLayout.VERTICAL);
								for(int r = 0; r < itemLayouts.length(); r++){
									LinearLayout control = (LinearLayout) getControl(con,
											itemLayouts.optJSONObject(r), temp, sectionID);
									control.setGravity(Gravity.CENTER_HORIZONTAL);
									itemColumn.addView(control);
								}
								selectorHolder.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
								selectorHolder.addView(itemColumn);
							}
							PMAnalyticsLogging.pageViewEvent(
									mCurrentShortName,
									con,
									murl, mStartTime,sectionID);
							// After the page view is logged, the short name is cleared, so the
							// next selection reports an empty name with this start time.
							mCurrentShortName="";
							mStartTime=System.currentTimeMillis();
						}
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					// Both "items" and "default" are required; getJSONArray and getString throw a
					// JSONException when either is missing.
					JSONArray items = json.getJSONArray("items");
					String defaultSelection = json.getString("default");
					String[] selectionItems = new String[items.length()];
					for(int i = 0; i < items.length(); i++){
						JSONObject item = items.getJSONObject(i);
						selectionItems[i] = (String) item.get("name");
						// Every item must have a sublayout array, or the whole selector fails with
						// a JSONException.
						JSONArray itemSubLayout = item.getJSONArray("sublayout");
						Hashtable layoutViews = new Hashtable();
						layoutViews.put("layout", itemSubLayout);
						layoutViews.put("items", new LinearLayout(con));
						holderTable.put(i, layoutViews);
					}
					ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(con, R.layout.spinner_text, selectionItems);
					spinner.setAdapter(spinnerArrayAdapter);
					if(defaultSelection!=null)
						spinner.setSelection(Integer.valueOf(defaultSelection));
					selectorLayout.addView(spinner);
					selectorHolder.setId(R.id.main_container);
					selectorLayout.addView(selectorHolder);
					returnedView = selectorLayout;
				break;
				case 7: // data table
					HorizontalScrollView tableScroll = new HorizontalScrollView(con);
					tableScroll.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					LinearLayout tableHolder = (LinearLayout) mInflater.inflate(R.layout.viewlayout,null);
					tableHolder.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
					tableHolder.setGravity(Gravity.CENTER_HORIZONTAL);
					// The heading row is added only when the key is present and its value is not
					// an empty string.
					if(json.has("heading") && !json.get("heading").equals("")){
						TextView headingRow = (TextView) mInflater.inflate(R.layout.dynamic_header,null);
						headingRow.setText((String) json.get("heading"));
						headingRow.setTextAppearance(con, R.style.TableViewHeader);
						tableHolder.addView(headingRow);
					}
					// The sub-heading view is always inflated but added only when the key is
					// present.
					TextView subHeadingRow = (TextView) mInflater.inflate(R.layout.dynamic_header,null);
					if(json.has("subheading")){
						subHeadingRow.setText((String) json.get("subheading"));
						subHeadingRow.setTextAppearance(con, R.style.TableViewSubHeader);
						tableHolder.addView(subHeadingRow);
					}
					HorizontalScrollView horzTable = new HorizontalScrollView(con);
					horzTable.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
					horzTable.setHorizontalScrollBarEnabled(false);
					horzTable.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
					TableLayout table = new TableLayout(con);
					table.setPadding(10, 10, 10, 10);
					table.setGravity(Gravity.CENTER_HORIZONTAL);
					// Column 0 stretches to take up any spare width in the row.
					table.setColumnStretchable(0, true);
					table.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
					int columnsCount = json.getInt("columns");
					JSONArray cellMeta = new JSONArray();
					if(json.has("cellMetaData"))
						cellMeta = json.getJSONArray("cellMetaData");
					JSONArray rowMeta = new JSONArray();
					if(json.has("rowMetaData"))
						rowMeta = json.getJSONArray("rowMetaData");
					JSONArray columnMeta = new JSONArray();
					if(json.has("columnMetaData"))
						columnMeta = json.getJSONArray("columnMetaData");
					// styles keyed by row number followed by column number
					Hashtable cellStyle = new Hashtable();
					for(int i = 0; i < cellMeta.length(); i++){
						JSONObject cellMetaObj = cellMeta.getJSONObject(i);
						Hashtable styleHolder = new Hashtable();
						styleHolder.put("cell", cellMetaObj);
						// Row and column are joined without a separator: row "1" and column "2"
						// give the key "12".
						cellStyle.put(cellMetaObj.getString("row") + cellMetaObj.getString("column"), styleHolder);
					}
					// Column metadata is stored under the row-0 key "0" plus the column, merged
					// into any cell entry already stored there.
					for(int i = 0; i < columnMeta.length(); i++){
						JSONObject columnMetaObj = columnMeta.getJSONObject(i);
						Hashtable styleHolder = new Hashtable();
						if(cellStyle.containsKey("0" + columnMetaObj.getString("column"))){
							styleHolder = (Hashtable) cellStyle.get("0" + columnMetaObj.getString("column"));
							styleHolder.put("column", columnMetaObj);
						} else {
							styleHolder.put("column", columnMetaObj);
							cellStyle.put("0" + columnMetaObj.getString("column"), styleHolder);
						}
					}
					// Row metadata is stored under the row plus "0", merged the same way.
					for(int i = 0; i < rowMeta.length(); i++){
						JSONObject rowMetaObj = rowMeta.getJSONObject(i);
						Hashtable styleHolder = new Hashtable();
						if(cellStyle.containsKey(rowMetaObj.getString("row") + "0")){
							styleHolder = (Hashtable) cellStyle.get(rowMetaObj.getString("row") + "0");
							styleHolder.put("row", rowMetaObj);
						} else {
							styleHolder.put("row", rowMetaObj);
							cellStyle.put(rowMetaObj.getString("row") + "0", styleHolder);
						}
					}
					String[] tableImages = null;
					if(json.has("tableImages"))
						tableImages = json.getString("tableImages").split("\\|");
					// Cell values are pipe-separated in row order. The row count is the integer
					// quotient, so 7 values in 3 columns give 2 rows and the seventh value is not
					// shown; a columns value of 0 throws ArithmeticException.
					String[] rows = json.getString("tableData").split("\\|");
					int rowItem = 0;
					for(int rowCount = 0; rowCount < rows.length / columnsCount; rowCount++){
						TableRow tableRow = new TableRow(con);
						for(int colCount = 0; colCount < columnsCount; colCount++){
							// The cell's own key is tried first, and within it a cell entry beats
							// a row entry, which beats a column entry. Then the row key and then
							// the column key are tried. For cell (2,3) with only column 3
							// metadata, keys "23" and "20" are absent and "03" holds a column
							// entry, so the column style applies.
							int styleType = defaultStyleInt;
							Hashtable styleInfo = new Hashtable();
							String cellKey = String.valueOf(rowCount) + String.valueOf(colCount);
							if(cellStyle.containsKey(cellKey)){
								Hashtable hold = (Hashtable) cellStyle.get(cellKey);
								styleInfo = hold;
								if(hold.containsKey("cell"))
									styleType = cellStyleInt;
								else if(hold.containsKey("row"))
									styleType = rowStyleInt;
								else if(hold.containsKey("column"))
									styleType = columnStyleInt;
							} else if(cellStyle.containsKey(String.valueOf(rowCount) + "0")){
								Hashtable hold = (Hashtable) cellStyle.get(String.valueOf(rowCount) + "0");
								if(hold.containsKey("row")){
									styleInfo = hold;
									styleType = rowStyleInt;
								} else {
									styleType = defaultStyleInt;
								}
							} else if(cellStyle.containsKey("0" + String.valueOf(colCount))){
								Hashtable hold = (Hashtable) cellStyle.get("0" + String.valueOf(colCount));
								if(hold.containsKey("column")){
									styleInfo = hold;
									styleType = columnStyleInt;
								} else {
									styleType = defaultStyleInt;
								}
							} else {
								styleType = defaultStyleInt;
							}
							TextView text = new TextView(con);
							LinearLayout imageTextholder = null;
							if(tableImages != null && rowItem < tableImages.length && !tableImages[rowItem].equals("")){
								ImageView cellImage = new ImageView(con);
								imageTextholder = new LinearLayout(con);
								Bitmap imageHolder = PMResourceHandler.getImage(tableImages[rowItem], con, murl);
								cellImage.setImageBitmap(imageHolder);
								imageTextholder.addView(cellImage);
								imageTextholder.addView(text);
							}
							JSONObject styleInfoJSON = new JSONObject();
							// Only the column style sets alignment; the default style comes from
							// PMConfig's default table style.
							switch(styleType){
							case cellStyleInt:
								styleInfoJSON = (JSONObject) styleInfo.get("cell");
							break;
							case rowStyleInt:
								styleInfoJSON = (JSONObject) styleInfo.get("row");
							break;
							case columnStyleInt:
								styleInfoJSON = (JSONObject) styleInfo.get("column");
								switch(_alignment.get(styleInfoJSON.get("alignment"))){
								case ALIGNMENT_CENTER:
									text.setGravity(Gravity.CENTER);
								break;
								case ALIGNMENT_LEFT:
									text.setGravity(Gravity.LEFT);
								break;
								case ALIGNMENT_RIGHT:
									text.setGravity(Gravity.RIGHT);
								break;
								}
							break;
							case defaultStyleInt:
								PMConfig.instance();
								styleInfoJSON = PMConfig.getDefaultTableStyle();
							break;
							}
							// Row 0 gets the header row appearance; every other row gets the
							// default cell appearance.
							if(rowCount > 0)
								text.setTextAppearance(con, R.style.TableViewCellDefault);
							else
								text.setTextAppearance(con, R.style.TableHeaderRowDefault);
							if(styleInfoJSON.has("color")){
								// The color is parsed as hexadecimal, so "0000FF" gives 255, and
								// then converted from BGR order by PMStringHelper.
								int color = PMStringHelper.BGRColorToJavaColor(Integer.parseInt(styleInfoJSON.getString("color"), 16));
								text.setTextColor(color);
							}
							text.setText(rows[rowItem]);
							// Bold is the default face; a "style" value of BOLD, ITALIC,
							// BOLDITALIC or NONE replaces it.
							text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
							text.setPadding(0, 0, 5, 0);
							if(styleInfoJSON.has("style")){
								switch(_fontDraw.get(styleInfoJSON.getString("style"))){
								case BOLD:
									text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
								break;
								case ITALIC:
									text.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
								break;
								case BOLDITALIC:
									text.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
								break;
								case NONE:
									text.setTypeface(Typeface.DEFAULT);
								break;
								}
							}
							// A cell with an image puts the image and the text side by side in one
							// holder and adds that holder to the row instead of the text alone.
							if(imageTextholder != null){
								if(rowCount != 0){
									imageTextholder.setPadding(0, 0, 3, 0);
									imageTextholder.setBackgroundDrawable(con.getResources().getDrawable(R.drawable.chart_cell_a));
								}
								tableRow.addView(imageTextholder);
							} else {
								if(rowCount != 0){
									text.setPadding(0, 0, 3, 0);
									text.setBackgroundDrawable(con.getResources().getDrawable(R.drawable.chart_cell_a));
								} else {
									text.setBackgroundDrawable(con.getResources().getDrawable(R.drawable.chart_header));
								}
								tableRow.addView(text);
							}
							// The counter advances once per cell, so it indexes both the value
							// array and the image array.
							rowItem++;
						}
						tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
						table.addView(tableRow);
					}
					tableHolder.addView(table);
					tableHolder.addView(horzTable);
					tableScroll.addView(tableHolder);
					returnedView = tableScroll;
				break;
        	    case 14: // text label
        	    	// The label keeps its text as the tag; "alignment" must be CENTER, LEFT or
        	    	// RIGHT.
        	    	final TextView textLabel = new TextView(con);
        	    	textLabel.setTextColor(Color.BLACK);
        	    	textLabel.setTag(json.get("text"));
        	    	switch(_alignment.get(json.get("alignment"))){
        	    	case ALIGNMENT_CENTER:
        	    		textLabel.setGravity(Gravity.CENTER);
        	    	break;
        	    	case ALIGNMENT_LEFT:
        	    		textLabel.setGravity(Gravity.LEFT);
        	    	break;
        	    	case ALIGNMENT_RIGHT:
        	    		textLabel.setGravity(Gravity.RIGHT);
        	    	break;
        	    	}
        	    	textLabel.setText(json.getString("text"));
        	    	textLabel.setPadding(5, 0, 0, 0);
        	    	returnedView=textLabel;
        	    break;
        	    case 15: // video button
        	    	// The click reads the video's "url" from the JSON tag and uses it as the
        	    	// player's "videoURL" extra.
        	    	Button videoButtonControl= (Button) mInflater.inflate(R.layout.sections_tab_button,null);
	        		videoButtonControl.setTag(json);
	        		getButtonBackground((String) json.get("name"),videoButtonControl);
	        		videoButtonControl.setOnClickListener(new View.OnClickListener() {
	            		
	            		public void onClick(View v) {
	            			try{
	            				((PMActivity) mContext).setBusyLoad(true);
		            			Button clickedButton = (Button) v;
		    		            JSONObject ja = (JSONObject) clickedButton.getTag();
	
		    		            String clickKey = ja.getString("url");

		    		            boolean fr = "fr".equals("fr");
		    		            
		    		            if (fr) {
				    		        // When "videoDoNotShow" is stored as true the player starts at
				    		        // once; otherwise a PMVideoAlertDialog asks first, and both of
				    		        // its buttons save the do-not-show state while only OK plays
				    		        // the video.
				    		        SharedPreferences settings = con.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
									boolean doNotShowAgain = settings.getBoolean("videoDoNotShow", false);
									if (doNotShowAgain) {
		    		            		Intent videoIntent = new Intent(con, PMVideoPlayer.class);
		    		            		videoIntent.putExtra("videoURL", clickKey);
		    		        			con.startActivity(videoIntent);
									} else {
		    		           	 		final PMVideoAlertDialog diag = new PMVideoAlertDialog(con, clickKey);
		    		           	 		LayoutInflater inflater = LayoutInflater.from(con);
		    		    		      	final View layout = inflater.inflate(R.layout.video_dialog, (ViewGroup) v.findViewById(R.id.video_dialog));
		    		    		      	((TextView) layout.findViewById(R.id.message)).setText(R.string.video_dialog_message);
		    		    		      	
		    		    		      	diag.setView(layout);
		    		   	 				diag.setTitle("");
		    		   	 				diag.setButton(con.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			    			   	 			public void onClick(DialogInterface dialog, int which) {
			    			   	 				diag.saveDoNotShowState();
			    			   	 				dialog.cancel();
			    			   	 			}
		    			   	 		});
		    		   	 				diag.setButton2(con.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
		    			   	 			public void onClick(DialogInterface dialog, int which) {
		    			   	 				diag.saveDoNotShowState();
		    			   	 				diag.playVideoFlex();
		    			   	 			}
		    			   	 		});
		    		   	 				diag.show();
			    		           }
			    		            
			    		        } else {
			    		   			Intent videoIntent = new Intent(con, PMVideoPlayer.class);
				    		        videoIntent.putExtra("videoURL", clickKey);
				    		        con.startActivity(videoIntent);
			    		   		}
		    		            
	            			((PMActivity) v.getContext()).setBusyLoad(false);
	            			} catch (Exception ex){
	            			}
	            		}
	            	});
	        		returnedView=videoButtonControl;
        	    break;
        	    case 9: // image
        	    	ImageView image = new ImageView(con);
        	    	// The image is resolved by name through PMResourceHandler with the current
        	    	// url.
        	    	Bitmap bmpThumb = PMResourceHandler.getImage(json.getString("url"), con, murl);
        	    	image.setImageBitmap(bmpThumb);
        	    	// The image takes neither focus nor clicks.
        	    	image.setFocusable(false);
        	    	image.setClickable(false);
		            
        	    	returnedView= image;
         	    break;
        	    case 11: // web content
        	    	Hashtable viewWeb = new Hashtable();
        	    	if(Looper.myLooper()==null)
        	    		Looper.prepareMainLooper();
        	    	final WebView webView = new WebView(con);
        	    	final String escaped = json.getString("content");
        	    	// JavaScript is enabled and the "content" value is loaded directly as UTF-8
        	    	// HTML.
        	    	webView.getSettings().setJavaScriptEnabled(true);
        	    	webView.setLayoutParams(new ViewGroup.LayoutParams(
		                    ViewGroup.LayoutParams.FILL_PARENT,
		                    ViewGroup.LayoutParams.FILL_PARENT));
        	    	webView.loadData(escaped, "text/html", "utf-8");
                	webView.setVisibility(View.VISIBLE); 
                	returnedView = webView;
                	// Each web view is recorded with its content wrapped in an HTML page, keyed by
                	// the current time in milliseconds.
                	viewWeb.put("webview", webView);
                	viewWeb.put("content", String.valueOf("<html><head></head><body>"+
                	        "<div class=\"wrapper\">"+
                	        		escaped+"</wrapper></body></html>"));
                	webViewsHolder.put(System.currentTimeMillis(), viewWeb); 
                	// The holder is filed under the current short name, so a later click on the
                	// same tab can restore it.
                	tabWebHolder.put(mCurrentShortName, webViewsHolder);
        	    break;
        	    case 12: // compact scoreboard
        	    	// Logos come from the layout JSON, while scores and the three status lines
        	    	// come from the flex data looked up by "dataKey".
        	    	String dataKey = json.getString("dataKey");
        	    	
				    LinearLayout gameScoreCompact = (LinearLayout) mInflater.inflate(R.layout.compactscoreboard, null);

					Bitmap homeLogoBMPCP = PMResourceHandler.getImage(json.getString("teamALogo"),con,murl);
					Bitmap awayLogoBMPCP = PMResourceHandler.getImage(json.getString("teamBLogo"),con,murl);
					
					ImageView awayLogoCP = (ImageView) gameScoreCompact.findViewById(R.id.teamBLogo);
					ImageView homeLogoCP = (ImageView) gameScoreCompact.findViewById(R.id.teamALogo);
					TextView awayScoreCP = (TextView) gameScoreCompact.findViewById(R.id.teamBScore);
					TextView homeScoreCP = (TextView) gameScoreCompact.findViewById(R.id.teamAScore);
					TextView gameTimeCP = (TextView) gameScoreCompact.findViewById(R.id.sbGameStat1);
					TextView gameStat2CP = (TextView) gameScoreCompact.findViewById(R.id.sbGameStat2);
					TextView gameStat3CP = (TextView) gameScoreCompact.findViewById(R.id.sbGameStat3);
					JSONObject gameDataCP = PMMobileReqRes.getFlexData(dataKey,con,murl);
					homeLogoCP.setImageBitmap(homeLogoBMPCP);
					awayLogoCP.setImageBitmap(awayLogoBMPCP);
					// Team A is the home team, team B the away team.
					awayScoreCP.setText(gameDataCP.getString("teamBScore"));
					homeScoreCP.setText(gameDataCP.getString("teamAScore"));
					
					gameTimeCP.setText(gameDataCP.getString("sbGameStat1"));
					gameStat2CP.setText(gameDataCP.getString("sbGameStat2"));
					gameStat3CP.setText(gameDataCP.getString("sbGameStat3"));
                	gameScoreCompact.setTag(json);
					returnedView = gameScoreCompact;
        	    break;
        	    case 13: // spacer
	        		// Both pads are required integers; when the unit is not "PC" they are used
	        		// directly as the width and height in pixels.
	        		int xPad = json.getInt("xPad");
	        		int yPad =  json.getInt("yPad");
	        		TextView spacer = new TextView(con);
	        		// With "PC", the pads are percentages of the display size: with a width of 480
	        		// and xPad 50, the width is 240.
	        		if(json.getString("unit").equals("PC")){
	        			Display display = 
	        				    ((WindowManager) con.getSystemService(Context.WINDOW_SERVICE)) 
	        				        .getDefaultDisplay(); 
	        				int height = display.getHeight();
	        				spacer.setWidth(display.getWidth() * xPad / 100);
	        				spacer.setHeight(height * yPad / 100);
	        		} else {
	        			spacer.setWidth(xPad);
	        			spacer.setHeight(yPad);
	        		}
					returnedView= spacer;
        	    break;
        	    case 10: // game tile
				    LinearLayout gameTile = (LinearLayout) mInflater.inflate(R.layout.gametilelayout, null);
		
				    TextView gtLineLeft = (TextView) gameTile.findViewById(R.id.gtLine1Left);
				    TextView gtLine2Left = (TextView) gameTile.findViewById(R.id.gtLine2Left);
				    TextView gtLine3Left = (TextView) gameTile.findViewById(R.id.gtLine3Left);
				    TextView gtLineRight = (TextView) gameTile.findViewById(R.id.gtLine1Right);
				    TextView gtLine2Right = (TextView) gameTile.findViewById(R.id.gtLine2Right);
				    
				    // The tile's five text lines are filled from the flex data looked up by
				    // "dataKey"; each value must be a string, or the cast throws.
				    String dataURL = json.getString("dataKey");
				    JSONObject flexData = PMMobileReqRes.getFlexData(dataURL,con,murl);
				    
				    gtLineLeft.setText((String)flexData.get("gtTeamAStat"));
				    gtLine2Left.setText((String)flexData.get("gtTeamBStat"));
				    gtLine3Left.setText((String)flexData.get("gtLine3"));
				    gtLineRight.setText((String)flexData.get("gtLine1"));
				    gtLine2Right.setText((String)flexData.get("gtLine2"));
				    
                 returnedView= gameTile;
                 gameTile.setTag(json);
                break;
                // Any type number without a case gives a visible "Unknown Type" label.
                default:
                	returnedView= new TextView(con);
                	((TextView) returnedView).setText("Unknown Type");
        	}
		} catch (JSONException e) {
			// Building stops at the first JSONException, and the view built so far is returned.
			PMLog.e("JSONException Thrown @ PMCreateDynamicView/getControl : " , e);
			createView = false;
		}	
		return returnedView;	
	}
	/**
	 * Returns the static holder shared by all instances, that is, the web views of the page
	 * currently shown.
	 */
	public Hashtable getWebHolder(){
		return webViewsHolder;
	}
	/**
	 * webViewsHolder maps creation times to a table with "webview" and "content"; tabWebHolder
	 * maps short names to such holders.
	 */
	public static Hashtable webViewsHolder = new Hashtable();
	public static Hashtable tabWebHolder = new Hashtable();
	/**
	 * Reports the current short name and the page view start time, the time given as a string of
	 * milliseconds.
	 */
	public Hashtable getShortNameTime() {
		Hashtable analytics = new Hashtable();
		analytics.put("time", String.valueOf(mStartTime));
		analytics.put("shortname", mCurrentShortName);
		return analytics;
	}
	/**
	 * Only the static field is replaced with a new map; a holder already filed in tabWebHolder is
	 * kept there.
	 */
	public void resetWebHolder(){
		webViewsHolder = new Hashtable();
	}
	/**
	 * Runs the action on a new thread, looking clickAction up in _actionList. The try only covers
	 * creating and starting the thread, so errors inside run are not caught here.
	 */
	private void clickActionPlanner(View v,String clickAction,final String clickKey,final Context con){
		try {
			Thread th = new Thread(){		
				@Override
				public void run(){
					switch(_actionList.get(clickAction).intValue()){
					case ACTION_OPENURL:
						// The click key becomes the new activity's layout JSON, and the section id
						// comes from the current activity.
						Intent pmIntent = new Intent(con, PMDynamicActivity.class);
						pmIntent.putExtra("dynamicJSON", clickKey);
						if(con instanceof PMDynamicActivity)
						pmIntent.putExtra("sectionId",((PMDynamicActivity)mContext).getCurrentSection());
						else
							pmIntent.putExtra("sectionId",((PMDashBoardActivity)mContext).getCurrentSection());
						con.startActivity(pmIntent);
						// run is not on the UI thread, so the busy state is cleared through
						// runOnUiThread.
						endBusyLoad();
					break;
					case ACTION_OPENWAP:
						Intent webIntent = new Intent(con, PMExternalWeb.class);
						webIntent.putExtra("viewURL", clickKey);
						con.startActivity(webIntent);
						endBusyLoad();
					break;
					case ACTION_OPENVIDEO:
						boolean fr = "fr".equals("en");
						
						if (fr) {
							SharedPreferences settings = con.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
							boolean doNotShowAgain = settings.getBoolean("videoDoNotShow", false);
							
							if(doNotShowAgain) {
								Intent videoIntent = new Intent(con, PMVideoPlayer.class);
								videoIntent.putExtra("videoURL", clickKey);
								con.startActivity(videoIntent);
							} else {
								final PMVideoAlertDialog diag = new PMVideoAlertDialog(con, clickKey);
					   	 		LayoutInflater inflater = LayoutInflater.from(con);
					      		final View layout = inflater.inflate(R.layout.video_dialog, (ViewGroup) v.findViewById(R.id.video_dialog));
					      		((TextView) layout.findViewById(R.id.message)).setText(R.string.video_dialog_message);
					      		
					      		diag.setView(layout);
					 				diag.setTitle("");
					 				diag.setButton(con.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
						   	 			public void onClick(DialogInterface dialog, int which) {
						   	 				diag.saveDoNotShowState();
						   	 				dialog.cancel();
						   	 			}
					 				});
					 				diag.setButton2(con.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
					   	 			public void onClick(DialogInterface dialog, int which) {
					   	 				diag.saveDoNotShowState();
					   	 				diag.playVideoFlex();
					   	 			}
					 				});
					 				diag.show();
					           }
					        } else {
					 			// Starts PMVideoPlayer with the click key as its "videoURL" extra.
					 			Intent videoIntent = new Intent(con, PMVideoPlayer.class);
					  	        videoIntent.putExtra("videoURL", clickKey);
					  	        con.startActivity(videoIntent);
					 		}
					break;
					// Any other action code does nothing but clear the busy state.
					default:
						endBusyLoad();
					break;
					}
				}
			};
			th.start();
		} catch (Exception err){
			((PMActivity) con).setBusyLoad(false);
		}
	}
	/** Hides the busy spinner from a worker thread: views belong to the UI thread. */
	private void endBusyLoad() {
		((PMActivity) mContext).runOnUiThread(new Runnable() {
			// Runs on the UI thread of the activity held in mContext.
			public void run() {
				((PMActivity) mContext).setBusyLoad(false);
			}
		});
	}
	/**
	 * Static and set by createDynamicView, so getControl and getTabButton need that call to have
	 * run first.
	 */
	private static LayoutInflater mInflater;
	/**
	 * Inflates a tertiary tab button with a minimum width of 100 pixels.
	 */
	public Button getTabButton(Context con){
		Button b =(Button) mInflater.inflate(R.layout.sections_tertiary_tab_button,null,false);
		b.setMinimumWidth(100);
		return b;
	}
	/**
	 * The scoreboard builder used most recently.
	 */
	private static PMScoreboard board;
	/**
	 * Static and shared: the tab row and the selector set it, and createDynamicView reads it and
	 * clears it after a successful build.
	 */
	public static boolean hasTabView = false;
	public static boolean detectedRootLayout = false;

	/**
	 * The names scores, stats, standings and schedule, matched without regard to case, get fixed
	 * backgrounds and no text; schedule uses the news style. Any other name gets the generic style
	 * with the name as its text.
	 */
	public static void getButtonBackground(String buttonName,Button button){
		if(buttonName.equalsIgnoreCase("scores")){
    		button.setBackgroundResource(R.drawable.scores_button_style);
    	} else if(buttonName.equalsIgnoreCase("stats")){
    		button.setBackgroundResource(R.drawable.stats_button_style);
    	} else if(buttonName.equalsIgnoreCase("standings")){
    		button.setBackgroundResource(R.drawable.standings_button_style);
    	} else if(buttonName.equalsIgnoreCase("schedule")){
    		button.setBackgroundResource(R.drawable.news_button_style);
    	} else {
    		button.setBackgroundResource(R.drawable.dynamic_button_style);
    		button.setText(buttonName);
    	}
		
	}

	/**
	 * After this, scoreBoards stays null until the next createDynamicView call creates a new
	 * vector.
	 */
	public static void clearScoreboards() {
		if(scoreBoards!=null){
			scoreBoards.clear();
			scoreBoards=null;
		}
		
	}

	/**
	 * Unregisters every receiver in the static intentReceivers list. A receiver that fails to
	 * unregister stays in the list for a later try. Receivers are removed after the loop so the
	 * iterator is not changed while iterating.
	 */
	public void removeIntents(Context con) {
		ArrayList removals= new ArrayList();
		Iterator iter = intentReceivers.iterator();
		while(iter.hasNext()){
			try{
			BroadcastReceiver broad = (BroadcastReceiver) iter.next();
			// unregisterReceiver throws when the receiver is not registered; that receiver is then
			// left out of the removals.
			con.unregisterReceiver(broad);
			removals.add(broad);
			}catch(Exception err){
			}
		}
		for(int i = 0; i< removals.size(); i++){
			intentReceivers.remove(removals.get(i));
		}
	}
	public static View highlightedView=null;
	/**
	 * An inner class, so it works on the tabContainer, th and mCurrentShortName of the instance
	 * that registered it.
	 */
	public class PMLayoutReciever  extends BroadcastReceiver{

		public void onReceive(Context context, Intent intent) {
			tabContainer.removeAllViews();
			LinearLayout viewOut = th.getReturnView();
			// It unregisters itself, so each registration handles exactly one finished tab.
			context.unregisterReceiver(this);
			
			// Children are moved one at a time, because a view can have only one parent. Each one
			// is removed from the thread's layout before being added to a column, the single child
			// that tabContainer can hold.
			LinearLayout tabColumn = new LinearLayout(context);
			tabColumn.setOrientation(LinearLayout.VERTICAL);
			tabContainer.addView(tabColumn);
			while(viewOut.getChildCount()>0){
				View x = viewOut.getChildAt(0);
				viewOut.removeView(x);
				// Each moved child is stretched to fill the column.
				x.setLayoutParams(new ViewGroup.LayoutParams(
		                ViewGroup.LayoutParams.FILL_PARENT,
		                ViewGroup.LayoutParams.FILL_PARENT));
				tabColumn.addView(x);
			}
			// Shows the new content from its top and clears the busy and progress indicators.
			tabContainer.scrollTo(0, 0);
			((PMActivity) context).setBusyLoad(false);
			((PMActivity) context).hideProgress();
			Intent t = new Intent(tabFilter);
			// Restores the web views filed for the current short name, or starts an empty holder
			// when none are filed, before the tab-change broadcast goes out.
			if(tabWebHolder.containsKey(mCurrentShortName))
				webViewsHolder = (Hashtable) tabWebHolder.get(mCurrentShortName);
			else{
			resetWebHolder();	
			}
			context.sendBroadcast(t, null);
		}
		
	}
	/**
	 * Stores the broadcast action sent after each tab switch; it is static, so it applies to every
	 * instance.
	 */
	public void setTabChangeFilter(
			String filterTabChange) {
		tabFilter=filterTabChange;
		
	}
	
}
