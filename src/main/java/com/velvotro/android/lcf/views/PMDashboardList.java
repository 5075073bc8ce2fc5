/*
 * Base vertical LinearLayout for dashboard lists. init casts the context to PMActivity, keeps an
 * inflater and sets full-width, wrap-height layout; each constructor calls init. Subclasses share
 * the static colour lists for read and unread text and use setHeader to add a section header bar.
 * When an update time is given, the header registers a PMRefreshHeaderUpdateTime receiver for
 * "RefreshUpdatelcf" broadcasts. When enabled, tapping the header opens PMSectionActivity for that
 * section.
 */
package com.velvotro.android.lcf.views;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.PMSectionActivity;
import com.velvotro.android.lcf.receivers.PMRefreshHeaderUpdateTime;

public class PMDashboardList extends LinearLayout {
	protected LayoutInflater mInflater;
	
	/**
	 * ColorStateList uses the first state set that matches, and the empty set is the default. This
	 * one is black in every state.
	 */
	protected static ColorStateList sectionHeaderCSL = new ColorStateList(
			new int[][] { new int[] { android.R.attr.state_selected },
			new int[] { android.R.attr.state_pressed }, 
			new int[] { android.R.attr.state_focused }, 
			new int[] { } },
			new int[] { Color.BLACK, Color.BLACK, Color.BLACK,
			Color.BLACK }
		);
	
	// Unread articles color
	protected static ColorStateList unreadCSL = new ColorStateList(
			new int[][] { 
				new int[] { android.R.attr.state_selected }, 
				new int[] { android.R.attr.state_pressed }, 
				new int[] { android.R.attr.state_focused },
				new int[] { } },
			new int[] { Color.rgb(1, 52, 103), 
				Color.rgb(1, 52, 103), 
				Color.rgb(1, 52, 103),
				Color.rgb(1, 52, 103) }
		);
	// Read articles color
	protected static ColorStateList readCSL = new ColorStateList(
			new int[][] { 
				new int[] { android.R.attr.state_selected }, 
				new int[] { android.R.attr.state_pressed }, 
				new int[] { android.R.attr.state_focused },
				new int[] { } },
			new int[] { Color.rgb(114, 114, 114), 
				Color.BLACK, 
				Color.rgb(114, 114, 114),
				Color.rgb(114, 114, 114) }
		);
	// Unread articles date color
	protected static ColorStateList unreadDateCSL = new ColorStateList(
			new int[][] { 
				new int[] { android.R.attr.state_selected }, 
				new int[] { android.R.attr.state_pressed }, 
				new int[] { android.R.attr.state_focused },
				new int[] { } },
			new int[] { Color.rgb(102, 102, 102), 
				Color.rgb(255, 255, 255), 
				Color.rgb(102, 102, 102),
				Color.rgb(102, 102, 102) }
		);
	// Read articles date color
	protected static ColorStateList readDateCSL = new ColorStateList(
			new int[][] { 
				new int[] { android.R.attr.state_selected }, 
				new int[] { android.R.attr.state_pressed }, 
				new int[] { android.R.attr.state_focused },
				new int[] { } },
			new int[] { Color.rgb(114, 114, 114), 
				Color.BLACK, 
				Color.rgb(114, 114, 114),
				Color.rgb(114, 114, 114) }
		);
	
	
	/**
	 * Set by init; the cast throws if the context is not a PMActivity.
	 */
	protected PMActivity mContext;

	public PMDashboardList(Context mContext, AttributeSet attrs) {
		super(mContext, attrs);
		init(mContext);
	}
	public PMDashboardList(Context mContext) {
		super(mContext);
		init(mContext);
	}

	/**
	 * Both constructors call init, so every list is vertical and fills the parent's width.
	 */
	public void init(Context ctx) {
		mContext = (PMActivity) ctx;
		mInflater = LayoutInflater.from(mContext);
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/* Set header view for each section */
	public void setHeader(String sectionName) {
		// Visible, not clickable and with no update time, so no receiver is registered and the
		// update label is hidden.
		setHeader(null, sectionName, false, true, "");
	}
	public void setHeader(String sectionID, String sectionName, boolean headerEnabled, boolean visible, String updateTime){
		// When visible is false nothing is added at all.
		if (visible){
			LinearLayout sectionHeaderBar = (LinearLayout) mInflater.inflate(R.layout.section_header, this, false);
			TextView sectionHeader = (TextView)sectionHeaderBar.findViewById(R.id.header_text);
			sectionHeader.setText(sectionName);
			TextView sectionUpdate = (TextView)sectionHeaderBar.findViewById(R.id.section_header_update);
			// Only a non-empty time registers the refresh receiver; a null updateTime also takes
			// this branch, since it is not equal to "".
			if(!"".equals(updateTime))
			{
				PMRefreshHeaderUpdateTime refreshUpdateTimeReceiver = new PMRefreshHeaderUpdateTime();
				
				refreshUpdateTimeReceiver.setSectionHeaderLayout(sectionHeaderBar);
				refreshUpdateTimeReceiver.setUpdateTime(updateTime);
				// The receiver is given the header bar and the time, so a later "RefreshUpdatelcf"
				// broadcast can update this header.
				mContext.registerReceiver(refreshUpdateTimeReceiver, new IntentFilter("RefreshUpdatelcf"));
				sectionUpdate.setText(PMStringHelper.getUpdatedInHMS(updateTime));
			}
			else
				sectionUpdate.setVisibility(View.GONE);
			
			// Clickable headers get the black header colour; others get the no-click background.
			if (headerEnabled) {
				sectionHeaderBar.setOnClickListener(new SubSectionClickListener(sectionID));
				sectionHeader.setTextColor(sectionHeaderCSL);
			}
			else {
				sectionHeaderBar.setBackgroundResource(R.drawable.section_header_noclick);
			}
			addView((View)sectionHeaderBar);
		}
	}
	
	/**
	 * Remembers the section ID for the header it was attached to.
	 */
	private class SubSectionClickListener implements View.OnClickListener {
		String mSecId;
		
		public SubSectionClickListener(String secId) {
			mSecId = secId;
		}
		
		public void onClick(View v) {
			v.setPressed(true);

			Intent pmIntent = new Intent(mContext, PMSectionActivity.class);
			pmIntent.putExtra("sectionId", mSecId);
			// Request code 2 identifies this launch when the host activity receives the result.
			mContext.startActivityForResult(pmIntent, 2);
		}
	}
}
