/*
 * A LinearLayout node in a tree of section views. Each node holds the section IDs it shows
 * directly, its child nodes keyed by string, its parent section ID and its depth.
 * getViewSectionBelongsTo finds the node that contains a section, checking its own list before
 * searching children recursively. getChildView finds the node whose parent section matches. Both
 * searches return null until the collections have been filled.
 */
package com.velvotro.android.lcf.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class PMRootControlView extends LinearLayout{
	public static String NO_PARENT = "0";
	protected static String NO_SECTION_SELECTED = "-1";
	protected static String mAllSubsectionsOfSectionQuery;
	public int DEFAULT_VIEW_DEPTH = 0;
	
	protected int mCount, mViewDepth;
	protected String mCurrentSection, mCurrentSectionViewType,mCurrentSectionOrdinal, mParentSection;
	protected Hashtable<String, PMRootControlView> mViewChildren = new Hashtable<String, PMRootControlView>();
	protected Hashtable<Integer, String> mCurrentSectionTag = new Hashtable<Integer, String>();
	protected LinearLayout mButtonManager;
	protected ArrayList<String> mContainedSections = new ArrayList<String>();
	
	private LayoutInflater mInflater;
	private Context mContext;
	
	public PMRootControlView(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		// The context must be a PMArticlesContainerActivity or the cast throws.
		mContext = (PMArticlesContainerActivity) context;
		
	}
	public PMRootControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		mContext = (PMArticlesContainerActivity) context;
	}
	
	public String getCurrentSection() {
		return mCurrentSection;
	}
	public String getCurrentSectionViewType() {
		return mCurrentSectionViewType;
	}
	public String getCurrentSectionOrdinal() {
		return mCurrentSectionOrdinal;
	}
	public Hashtable<Integer, String> getCurrentSectionTag(){
		return mCurrentSectionTag;
	}
	public int getCount() {
		return mCount;
	}
	
	public void setCurrentSection(String mainSection) {
		mCurrentSection = mainSection;
	}
		
	
	public Hashtable<String, PMRootControlView> getChildrenViews() {
		return mViewChildren;
	}
	public String getParentViewID() {
		return mParentSection;
	}
	public int getViewDepth() {
		return mViewDepth;
	}
	public LinearLayout getButtonManager(){
		return null;
	}
	
	/**
	 * Depth-first search in which the first hit wins. For example, if the root holds "1" and "2"
	 * and child A holds "5", searching "5" misses the root's list, then A returns itself.
	 */
	public PMRootControlView getViewSectionBelongsTo(String sectionID) {

		Iterator<String> containedSectionsIterator = mContainedSections.iterator();
		while (containedSectionsIterator.hasNext()) {
			String sectionIDCandidate = containedSectionsIterator.next();
			if (sectionIDCandidate.equals(sectionID))
				return this;
		}

		PMRootControlView currentView;
		PMRootControlView searchView = null;
		
		// not contained here: search the child views recursively
		Enumeration<String> viewChildrenKeys = mViewChildren.keys();
		while (viewChildrenKeys.hasMoreElements()) {
			currentView = mViewChildren.get(viewChildrenKeys.nextElement());
			if ( currentView != null) 
			{ searchView = currentView.getViewSectionBelongsTo(sectionID);
			  if (searchView != null)
				  return searchView;}
		}
		
		return null;
	}
	
	/**
	 * mParentSection must be set before this is called, because it is compared without a null
	 * check.
	 */
	public PMRootControlView getChildView(String sectionID) {
		
		if (this.mParentSection.equals(sectionID)) {
			return this;
		}
		
		PMRootControlView currentView;
		PMRootControlView searchView = null;
		
		Enumeration<String> viewChildrenKeys = mViewChildren.keys();
		while (viewChildrenKeys.hasMoreElements()) {
			currentView = mViewChildren.get(viewChildrenKeys.nextElement());
			if ( currentView != null) 
			{ 
				// Recurses with the same rule, so the first matching node found depth-first is
				// returned.
				searchView = currentView.getChildView(sectionID);
				if (searchView != null)
					return searchView;
				}
		}
		
		return null;
	}
}
