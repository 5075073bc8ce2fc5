/*
 * Shows sections as a horizontally scrolling row of buttons, one per section model: mButtonManager
 * holds the buttons, a HorizontalScrollView holds mButtonManager, and this view holds the scroll
 * view. setModels builds each button through createTopSectionView, which sets the section's tag on
 * the button, wires its click handler and builds a child PMSectionTabView for subtab sections.
 * setModels then chooses the starting section and the highlighted button. A click highlights its
 * button through highlightView, records the section as current and passes it to the hosting
 * PMDashBoardActivity via changeTab, along with mViewChildren. highlightedView is the state shared
 * by setModels, the click handler and highlightView.
 */
package com.velvotro.android.lcf.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.PMDashBoardActivity;

import java.util.ArrayList;
import java.util.Hashtable;

public class PMSectionTabView extends PMRootControlView implements PMHighlightableView {

	private LayoutInflater mInflater;
	private HorizontalScrollView container;
	/**
	 * The button shown as selected; highlightView reads it before replacing it, so it must already
	 * be set.
	 */
	private View highlightedView;
	private Context mContext;

	/**
	 * Parent id that marks a top-level row of tabs.
	 */
	private static String NO_PARENT = "0";
	
	/**
	 * Tag of the button that createTopSectionView built most recently; setModels reads it right
	 * after each build.
	 */
	private Hashtable<Integer, String> mCurrentTopSectionTagCandidate = null;
	
	public PMSectionTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mInflater = LayoutInflater.from(context);
		// This cast throws ClassCastException unless the context is a PMArticlesContainerActivity.
		mContext = (PMArticlesContainerActivity) context; 
	}
	
	public PMSectionTabView(Context context) {
		super(context);
		
		mInflater = LayoutInflater.from(context);
		mContext = (PMArticlesContainerActivity) context; 
	}
	
	public PMSectionTabView(Context context, ArrayList<Hashtable> models)
	{
		// Defaults: no section chosen ("-1"), no parent and top depth.
		this(context, models, "-1", NO_PARENT, 0);
	}

	
	public PMSectionTabView(Context context, ArrayList<Hashtable> models,
			String currentSection, String parentSection, int depth)
	{
		this(context);
		
		mCount = 0;
		container = new HorizontalScrollView(context);

		mParentSection = parentSection;

		// A top-level parent forces depth 0 whatever depth is passed; depths above 1 get no
		// background.
		if (mParentSection.equals(NO_PARENT)) {
			mViewDepth = 0;
		} else {
			mViewDepth = depth;
		}

		switch (mViewDepth)
		{
			case 0:
				setBackgroundResource(R.drawable.topnav_tab_bg);
				break;
			case 1:
				setBackgroundResource(R.drawable.secondary_topnav_tab_bg);
		}

		// The button row must exist before setModels adds buttons to it.
		mButtonManager = new LinearLayout(context);
		mButtonManager.setOrientation(LinearLayout.HORIZONTAL);
		mButtonManager.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Loaded before setModels, because createTopSectionView runs this query for every subtab
		// section.
		mAllSubsectionsOfSectionQuery = context.getText(R.sqlquery.EnabledSubsectionsOfSectionFLAT).toString();
				
		mCurrentSection = setModels(models, currentSection);
		
		// Colours the first button as selected whatever section was chosen; with no models there
		// is no button to colour.
		if (mButtonManager.getChildCount() > 0)
		switch (mViewDepth) {
			case 0:
				( (Button) mButtonManager.getChildAt(0) ).setBackgroundResource(R.drawable.topnav_tab_on);
				break;
			case 1: 
				( (Button) mButtonManager.getChildAt(0) ).setBackgroundResource(R.drawable.secondary_topnav_tab_on);
				break;
		}
		
	}

	/**
	 * Adds one button per model and returns the starting section id, or null if models is null or
	 * empty. With a section given, the first row is taken while nothing is highlighted, and a
	 * later row with a matching id replaces it. So ids 5, 7, 9 with currentSection 7 pick 7, and
	 * with 8 they pick 5. With no section given, the lowest ordinal wins, and the first of any
	 * ties.
	 */
	public String setModels(ArrayList<Hashtable> topSectionsModels,
			String currentSection) {
		
		String mainSection = null;
		
		boolean tabSelected = false;
		if (!currentSection.equals("-1"))
			tabSelected = true;

		int currentOrdinal = Integer.MAX_VALUE;

		if (topSectionsModels != null) {
			for (Hashtable topSectionModel : topSectionsModels) {
				String sectionID = String.valueOf(topSectionModel.get("id"));
				String sectionOrdinal = String.valueOf(topSectionModel.get("ordinal"));
				String viewType = String.valueOf(topSectionModel.get("viewType"));
				String url = "";
				String viewAccessKeyAlt = "";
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

				// Building the button also sets mCurrentTopSectionTagCandidate to that button's
				// tag, which the selection step below copies, so this call has to come first.
				Button button = createTopSectionView(sectionID,
						(String) topSectionModel.get("sectionName"),
						sectionOrdinal,
						viewType,
						url,
						viewAccessKeyAlt,
						protectedFlag,
						activeFlag,
						promoURL
						);
				mButtonManager.addView(button);

				mCount += 1;

				if (tabSelected) {
					if (sectionID.equals(currentSection) || highlightedView == null) {
						mainSection = sectionID;
						mCurrentSectionViewType = viewType;
						mCurrentSectionOrdinal = sectionOrdinal;
						mCurrentSectionTag = mCurrentTopSectionTagCandidate;
						
						highlightedView = button;
					}
				} else {
					// An ordinal that is missing or not numeric throws NumberFormatException here.
					int modelOrdinal = Integer.valueOf(sectionOrdinal);

					if (modelOrdinal < currentOrdinal) {
						mainSection = sectionID;
						mCurrentSectionViewType = viewType;
						mCurrentSectionOrdinal = sectionOrdinal;
						mCurrentSectionTag = mCurrentTopSectionTagCandidate;
						currentOrdinal = modelOrdinal;
						
						highlightedView = button;
					}
				}
				
				// Colours whichever button is chosen so far red after each row.
				if (highlightedView != null)
					((Button)highlightedView).setTextColor(Color.RED);

			}

			// The scroll view and button row are attached only when models exist; with null models
			// this view stays empty.
			container.addView(mButtonManager);			
			addView(container);

		} else {
			mainSection = null;
			
		}


		return mainSection;

	}

	/**
	 * Inflates a button for this depth and sets the section's tag, click handler and any subtab
	 * child on it. It returns the button unattached, and setModels adds it to the row.
	 */
	private Button createTopSectionView(String sectionID, String label, String sectionOrdinal, String viewType, String url, String viewAccessKeyAlt, String protectedFlag, String activeFlag, String promoURL) {

		Button but;
		// Depth 1 uses the secondary button layout; depth 0 and any deeper level use the top-level
		// layout.
		switch (this.mViewDepth) {
			case 0:
				// Inflating with this as parent but without attaching gives the button layout
				// params from the parent without adding it yet.
				but = (Button) mInflater.inflate(
							R.layout.sections_tab_button, this, false);
				break;
			case 1:
				but = (Button) mInflater.inflate(
							R.layout.sections_secondary_tab_button, this, false);
				break;
			default:
				but = (Button) mInflater.inflate(
							R.layout.sections_tab_button, this, false);
		}
		
		but.setText(label);
		but.setFocusable(true);
		
		Hashtable<Integer, String> tag = new Hashtable<Integer, String>();
		tag.put(PM.viewTags.TabSectionView, sectionID);
		tag.put(PM.viewTags.TabSectionView_Ordinal, sectionOrdinal);
		tag.put(PM.viewTags.TabSectionView_ViewType, viewType);
		tag.put(PM.viewTags.TabSectionView_ViewURL, url);
		tag.put(PM.viewTags.TabSectionView_ViewAccessKeyAlt, viewAccessKeyAlt);
		tag.put(PM.viewTags.TabSectionView_Protected, protectedFlag);
		tag.put(PM.viewTags.TabSectionView_Active, activeFlag);
		tag.put(PM.viewTags.TabSectionView_PromoURL, promoURL);
		
		but.setTag(tag);
		
		mCurrentTopSectionTagCandidate = tag;

		but.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// v's parent is mButtonManager and its grandparent is the scroll view. Scrolling
				// is disabled while the tab changes and enabled again at the end.
				PMLog.e("LOG== ON CLICK CALLED");
				((HorizontalScrollView) v.getParent().getParent()).setEnabled(false);
				v.requestFocus();

				Hashtable<Integer, String> sectionTag = (Hashtable<Integer, String>) v.getTag();

				String viewType = sectionTag.get(PM.viewTags.TabSectionView_ViewType);
				String isProtected = (String) sectionTag.get(PM.viewTags.TabSectionView_Protected);
				String isActive = (String) sectionTag.get(PM.viewTags.TabSectionView_Active);
				
				String viewURL = (String) sectionTag.get(PM.viewTags.TabSectionView_ViewURL);

				// A protected section keeps its normal URL only when it is also active; otherwise
				// the alternate access key is used.
				if (isProtected.equals("1")) {
					if (isProtected.equals("1") && isActive.equals("1")) {
						viewURL = (String) sectionTag.get(PM.viewTags.TabSectionView_ViewURL);
					} else {
						viewURL = (String) sectionTag.get(PM.viewTags.TabSectionView_ViewAccessKeyAlt);
					}
				}

				
				String currentSection = sectionTag.get(PM.viewTags.TabSectionView);

				// Three levels up from v is this tab view, which repaints the old and new
				// highlighted buttons.
				if (currentSection != null) {
	
					((PMHighlightableView) v.getParent().getParent().getParent()).highlightView(v);

					String sectionOrdinal = sectionTag.get(PM.viewTags.TabSectionView_Ordinal);
					
					mCurrentSection = currentSection;
					
					mCurrentSectionTag = sectionTag;
				
					// Transition to a new tab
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

				((HorizontalScrollView) v.getParent().getParent()).setEnabled(true);
			}
		});

		mContainedSections.add(sectionID);
		
		// subtab sections get a child tab view of their own
		if (viewType.equals("subtabs")) {
			// Each subtab section runs a subsection query and builds a nested tab view one level
			// deeper, which recurses in the same way for its own subtab rows.
			ArrayList<Hashtable> subTabViewModels = ((PMDashBoardActivity)mContext).fetchModelsArray(mAllSubsectionsOfSectionQuery, new String[] {sectionID}, "SubTabSections");
			PMSectionTabView subTabView =
				new PMSectionTabView(mContext, subTabViewModels,
										NO_SECTION_SELECTED, sectionID, mViewDepth + 1);
			mViewChildren.put(sectionID, subTabView);
		
		}

		return but;
	}

	/**
	 * Resets the old highlighted button to the plain background with white text, then marks v with
	 * the selected background and red text. Depth 1 uses the secondary drawables and every other
	 * depth uses the top-level ones. It throws NullPointerException if nothing is highlighted yet.
	 */
	public void highlightView(View v)
	{
		switch (mViewDepth) {
		case 0:
			highlightedView.setBackgroundResource( R.drawable.sections_tab_but_bg );
			( (Button) highlightedView ).setTextColor(Color.WHITE);

			highlightedView = v;
			highlightedView.setBackgroundResource( R.drawable.sections_tab_but_selected_bg );
			( (Button) highlightedView ).setTextColor(Color.RED);
			break;
		case 1: 
			highlightedView.setBackgroundResource( R.drawable.sections_secondary_tab_but_bg );
			( (Button) highlightedView ).setTextColor(Color.WHITE);

			highlightedView = v;
			highlightedView.setBackgroundResource( R.drawable.sections_secondary_tab_but_selected_bg );
			( (Button) highlightedView ).setTextColor(Color.RED);
			break;
		default: 
			highlightedView.setBackgroundResource( R.drawable.sections_tab_but_bg );
			( (Button) highlightedView ).setTextColor(Color.WHITE);

			highlightedView = v;
			highlightedView.setBackgroundResource( R.drawable.sections_tab_but_selected_bg );
			( (Button) highlightedView ).setTextColor(Color.RED);
		}
	}


	/**
	 * Returns the row that holds the buttons, through which callers reach each button and its tag.
	 */
	public LinearLayout getButtonManager()
	{
		return mButtonManager;
	}

}
