/*
 * Fetches Twitter search results for an article's link and builds a header bar for the discussion
 * screen.
 */
package com.velvotro.android.editorial.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.sharing.PMTwitter;
import com.velvotro.android.sharing.Twitter;

import java.util.Hashtable;
import java.util.List;

public class PMDiscussionBuilder {

	public PMDiscussionBuilder() {
	}

	
	/**
	 * Only the article string reaches the search; the context and the table are unused. It blocks
	 * on the network, so callers run it off the UI thread.
	 */
	public List<Twitter.Status> getDiscussionItems(String article, Context context, Hashtable resourceIDTable) {
		PMTwitter twitterHelper = new PMTwitter();
		return twitterHelper.getSearchResults(article);
	}
	
	/**
	 * Inflates the "headerBar" layout with no parent and sets a fixed title on the view found
	 * through the "headerText" key.
	 */
	public View headerView(Context context, Hashtable resourceIDTable){
		LinearLayout header;
		
	    LayoutInflater inflater = LayoutInflater.from(context);
	    header = (LinearLayout) inflater.inflate((Integer)resourceIDTable.get("headerBar"), null);
	    TextView title = (TextView) header.findViewById((Integer)resourceIDTable.get("headerText"));    
	    title.setText("View article discussion");
	    return header;
	}

}
