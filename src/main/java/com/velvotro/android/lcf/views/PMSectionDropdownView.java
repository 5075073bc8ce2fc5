/*
 * Shows a list of sections as a Spinner dropdown. The constructor turns each section model into a
 * tag table keyed by PM.viewTags ids, picks the section to start on, and fills the spinner with
 * the section names. When the user selects an entry, the listener looks up that name's tag,
 * chooses a URL from the protected and active flags, and passes the section to the hosting
 * PMDashBoardActivity through changeTab. Sections of view type subtabs get a child
 * PMSectionTabView, built at once and kept in mViewChildren, which goes along with every changeTab
 * call. The context must be a PMArticlesContainerActivity, an Activity and a PMDashBoardActivity,
 * or the casts throw ClassCastException.
 */
package com.velvotro.android.lcf.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.PMDashBoardActivity;

import java.util.ArrayList;
import java.util.Hashtable;

public class PMSectionDropdownView extends PMRootControlView {

	private LayoutInflater mInflater;
	private Spinner mDropdownView;
	private ArrayList<String> mOptionNames;
	/**
	 * Maps each section name to its tag table; if two sections share a name, the later section's
	 * tag replaces the earlier one, while mOptionNames still lists the name twice.
	 */
	private Hashtable<String, Hashtable<Integer, String>> mDropdownData = new Hashtable<String, Hashtable<Integer, String>>();
	private Context mContext;
	
	/**
	 * Last model row read by setModels, copied into mCurrentSectionTag when that row becomes the
	 * starting section.
	 */
	private Hashtable<Integer, String> mCurrentTopSectionTagCandidate = null;

	public PMSectionDropdownView(Context context) {
		super(context);
		
		mInflater = LayoutInflater.from(context);
		// This cast throws ClassCastException unless the context is a PMArticlesContainerActivity.
		mContext = (PMArticlesContainerActivity) context; 
		mOptionNames = new ArrayList<String>();
	}
	
	public PMSectionDropdownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mInflater = LayoutInflater.from(context);
		mContext = (PMArticlesContainerActivity) context; 
		mOptionNames = new ArrayList<String>();
	}
	
	public PMSectionDropdownView(Context context, ArrayList<Hashtable> models)
	{
		// Defaults: no section chosen ("-1"), parent "0" and top depth.
		this(context, models, "-1", "0", 0);
	}

	public PMSectionDropdownView(Context context, ArrayList<Hashtable> models,
			String currentSection, String parentSection, int depth)
	{
		this(context);
		
		mCount = 0;
		mParentSection = parentSection;

		// A parent of "0" forces depth 0 whatever depth is passed; only depths 0 and 1 get a
		// background below, deeper levels keep none.
		if (mParentSection.equals("0")) mViewDepth = 0;
		else mViewDepth = depth;

		switch (mViewDepth) {
			case 0:
				setBackgroundResource(R.drawable.topnav_tab_bg);
				break;
			case 1: 
				setBackgroundResource(R.drawable.secondary_topnav_tab_bg);
				break;
		}
		
		// Loaded before setModels, because setModels runs this query for every subtab section.
		mAllSubsectionsOfSectionQuery = context.getText(R.sqlquery.EnabledSubsectionsOfSectionFLAT).toString();
		
		// The spinner has to exist before setModels, which gives it its listener and adapter.
		mDropdownView = new Spinner(mContext);
	

		mCurrentSection = setModels(models, currentSection);
		
		// The minimum spinner width is the screen width less 20 pixels, so a 480-pixel display
		// gives 460.
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setGravity(Gravity.CENTER_HORIZONTAL);
		mDropdownView.setMinimumWidth( width -20 );
		addView(mDropdownView);
	}

	/**
	 * Fills the spinner and returns the id of the starting section, or null if models is null or
	 * empty, or if no id matches a given section. When currentSection is not "-1", the row whose
	 * id equals it wins. Otherwise the lowest ordinal wins, and the first of any ties: ordinals 3,
	 * 1, 1 pick the second row.
	 */
	private String setModels(ArrayList<Hashtable> topSectionsModels, String currentSection) {
		String mainSection = null;
		
		boolean optionSelected = false;
		if (!currentSection.equals("-1")) optionSelected = true;
		
		int currentOrdinal = Integer.MAX_VALUE;
		
		if (topSectionsModels != null) {
			for (Hashtable topSectionModel : topSectionsModels) {
				// String.valueOf turns a missing key into "null", so these strings are never null.
				// A missing ordinal reaches Integer.valueOf as "null" and throws
				// NumberFormatException when no section is given.
				String sectionID = String.valueOf(topSectionModel.get("id"));
				String sectionOrdinal = String.valueOf(topSectionModel.get("ordinal"));
				String viewType = String.valueOf(topSectionModel.get("viewType"));
				String url = "";
				String viewAccessKeyAlt = "";
				// Only dynamic sections carry a URL and an alternate access key; other sections
				// keep empty strings.
				if (viewType.equals("dynamic")) {
					url = (String) topSectionModel.get("viewAccessKey");
					if (topSectionModel.get("viewAccessKeyAlt") != null)
						viewAccessKeyAlt = (String) topSectionModel.get("viewAccessKeyAlt");
				}
				String protectedFlag = String.valueOf(topSectionModel.get("protected"));
				String activeFlag = String.valueOf(topSectionModel.get("active"));
				String promoURL = "";
				if (topSectionModel.get("promo_url") != null)
					promoURL = (String) topSectionModel.get("promo_url");
					
				Hashtable<Integer, String> tag = new Hashtable<Integer, String>();
				tag.put(PM.viewTags.TabSectionView, sectionID);
				tag.put(PM.viewTags.TabSectionView_Ordinal, sectionOrdinal);
				tag.put(PM.viewTags.TabSectionView_ViewType, viewType);
				tag.put(PM.viewTags.TabSectionView_ViewURL, url);
				tag.put(PM.viewTags.TabSectionView_ViewAccessKeyAlt, viewAccessKeyAlt);
				tag.put(PM.viewTags.TabSectionView_Protected, protectedFlag);
				tag.put(PM.viewTags.TabSectionView_Active, activeFlag);
				tag.put(PM.viewTags.TabSectionView_PromoURL, promoURL);
									
				mDropdownData.put((String) topSectionModel.get("sectionName"), tag);
				mOptionNames.add((String) topSectionModel.get("sectionName"));
				
				mCount++;
				
				mContainedSections.add(sectionID);
				
				// Here the candidate is the raw model row with its string keys, not the tag built
				// above.
				mCurrentTopSectionTagCandidate = (Hashtable<Integer, String>)topSectionModel;
				
				
				if (optionSelected) {
					if (sectionID.equals(currentSection)) {
						mainSection = sectionID;
						mCurrentSectionViewType = viewType;
						mCurrentSectionOrdinal = sectionOrdinal;
						mCurrentSectionTag = mCurrentTopSectionTagCandidate;
					}
				} else {
					int modelOrdinal = Integer.valueOf(sectionOrdinal);

					if (modelOrdinal < currentOrdinal) {
						mainSection = sectionID;
						mCurrentSectionViewType = viewType;
						mCurrentSectionOrdinal = sectionOrdinal;
						mCurrentSectionTag = mCurrentTopSectionTagCandidate;
						currentOrdinal = modelOrdinal;
					}
				}
				
				// subtab sections get a child tab view of their own
				if (viewType.equals("subtabs")) {
					// Each subtab section runs a subsection query and builds a nested tab view one
					// level deeper, and that view does the same for its own subtab rows.
					ArrayList<Hashtable> subTabViewModels = ((PMDashBoardActivity)mContext).fetchModelsArray(mAllSubsectionsOfSectionQuery, new String[] {sectionID}, "SubTabSections");
					PMSectionTabView subTabView =
						new PMSectionTabView(mContext, subTabViewModels,
												NO_SECTION_SELECTED, sectionID, mViewDepth + 1);
					mViewChildren.put(sectionID, subTabView);
				} else if (viewType.equals("dropdown")) {
					
				} 
				
			}
			mDropdownView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
					// pos indexes mOptionNames, which holds one name per model in adapter order,
					// so the name leads back to its tag.
					String optionName = mOptionNames.get(pos);
					
					Hashtable<Integer, String> sectionTag = mDropdownData.get(optionName);
					String viewType = sectionTag.get(PM.viewTags.TabSectionView_ViewType);
					String isProtected = sectionTag.get(PM.viewTags.TabSectionView_Protected);
					String isActive = sectionTag.get(PM.viewTags.TabSectionView_Active);

					String viewURL = sectionTag.get(PM.viewTags.TabSectionView_ViewURL);
					// A protected section keeps its normal URL only when it is also active;
					// otherwise the alternate access key is used. An unprotected section always
					// keeps its normal URL.
					if (isProtected.equals("1")) {
						if (isProtected.equals("1") && isActive.equals("1")) {
							viewURL = sectionTag.get(PM.viewTags.TabSectionView_ViewURL);
						} else {
							viewURL = sectionTag.get(PM.viewTags.TabSectionView_ViewAccessKeyAlt);
						}
					}
					
					String currentSection = sectionTag.get(PM.viewTags.TabSectionView);
					
					if (currentSection != null) {
						String sectionOrdinal = sectionTag.get(PM.viewTags.TabSectionView_Ordinal);
						// The selection becomes current before changeTab runs, so the activity and
						// this view agree on the section.
						mCurrentSection = currentSection;
						
						mCurrentSectionTag = sectionTag;
						
						((PMDashBoardActivity) mContext).changeTab(
								currentSection,
								sectionOrdinal,
								viewType,
								viewURL,
								sectionTag,
								mViewChildren);
					} else {
					    PMLog.e("Invalid tag");
					}
				}
				public void onNothingSelected(AdapterView<?> parent) {
					// do nothing
				}
			});
			
			String dropdownText[] = new String[mOptionNames.size()];
			
			// Copies the names in the same order, so each spinner position equals its index in
			// mOptionNames.
			for (int i = 0; i < mOptionNames.size(); i++)
			    dropdownText[i] = mOptionNames.get(i);
			
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					mContext, 		 
				  	R.layout.spinner_text,
				  	dropdownText);
			
			mDropdownView.setAdapter(dataAdapter);
			// The spinner opens on the chosen section, so its first selection does not switch away
			// from it.
			if (mainSection != null)
				mDropdownView.setSelection(mContainedSections.indexOf(mainSection));
	
		}
			
		// The constructor stores this id as mCurrentSection.
		return mainSection;
		
	}
	
}
