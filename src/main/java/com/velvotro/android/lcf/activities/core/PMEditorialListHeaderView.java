/*
 * Builds or recycles the header bar shown above a section's articles. getHeaderView reads the
 * section fields from the stub table and fills a ViewHolder kept in the view's tag. It makes the
 * bar open that section only when the stub allows it. SubSectionClickListener starts
 * PMSectionActivity for the section id, using the context from the most recent getHeaderView call.
 */
package com.velvotro.android.lcf.activities.core;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.lcf.R;

import java.util.Hashtable;

public class PMEditorialListHeaderView {
	/**
	 * Overwritten on every getHeaderView call; the click listener uses it to start the section
	 * screen.
	 */
	public Context _context;
	
	public View getHeaderView ( Hashtable articleStub, View convertView, Context context, ViewGroup parent)
	{
		ViewHolder holder;
		_context = context;
		
		String lastUpdated = String.valueOf(articleStub.get("lastSyncTime"));
		String secID = (String)articleStub.get("id");
		String provider = (String)articleStub.get("providerName");
		String sectionName = (String)articleStub.get("sectionName");

		LinearLayout sectionHeaderBar; 
		
		// A recycled convertView must come from this method, because its tag is cast to
		// ViewHolder.
		if (convertView == null) 
		{
			sectionHeaderBar = (LinearLayout) LayoutInflater.from(context).inflate( R.layout.section_header, parent, false);
								
				holder = new ViewHolder ();
				
				holder.sectionHeader = (TextView)sectionHeaderBar.findViewById(R.id.header_text);
				holder.sectionUpdate = (TextView)sectionHeaderBar.findViewById(R.id.section_header_update); 
	
				sectionHeaderBar.setTag(holder);
				
		}
		else
		{
 			sectionHeaderBar = (LinearLayout) convertView;
			holder = (ViewHolder)sectionHeaderBar.getTag();
		}

		// Reset the recycled view's values
		holder.sectionHeader.setText(sectionName);		

		if(lastUpdated != "" && !provider.equals("finance"))
		{
		}
		// The update line is hidden on every call, whatever the sync time.
		holder.sectionUpdate.setVisibility(View.GONE);

		// Set the appropriate background and click handler
		if(	((String)articleStub.get("showMore")).equals("1") && ((String)articleStub.get("headerClickable")).equals("1"))
		{
			// Clickable only when both showMore and headerClickable are "1". A missing key gives
			// null, and calling equals on it throws NullPointerException.
			sectionHeaderBar.setOnClickListener( new SubSectionClickListener ( secID ));
			sectionHeaderBar.setBackgroundResource(R.drawable.section_header_bg);
		}
		else
		{
			sectionHeaderBar.setBackgroundResource(R.drawable.section_header_noclick);
		}
		
		return sectionHeaderBar;
	}

	//Opens the clicked section
	private class SubSectionClickListener implements View.OnClickListener 
	{
		
		String mSecId = null;
		
		public SubSectionClickListener ( String secId )
		{
			mSecId = secId; 
		}
		
		public void onClick ( View v ) 
		{
			v.setPressed(true);
			
			// Request code 2 marks the section screen's result for the calling PMActivity, which
			// _context must be.
			Intent pmIntent = new Intent ( _context, PMSectionActivity.class );
			pmIntent.putExtra ( "sectionId", mSecId );
			
			((PMActivity)_context).startActivityForResult ( pmIntent, 2 );
			
		}
	}
	
//Viewholder
	private class ViewHolder
	{
		TextView sectionHeader;
		TextView sectionUpdate;
	}
}
