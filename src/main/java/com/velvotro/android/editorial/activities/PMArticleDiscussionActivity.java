/*
 * Shows a list of Twitter statuses found for an article's link. onCreate reads the resource ID map
 * and the "desktopLink" extra from the intent, sets the layout named in that map, then starts
 * LoadDiscussionTask. The task fetches the statuses off the UI thread through PMDiscussionBuilder
 * and binds them to the list view in onPostExecute. The list lookup depends on setContentView
 * having run in onCreate before the task was started.
 */
package com.velvotro.android.editorial.activities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.velvotro.android.editorial.adapters.PMDiscussionAdapter;
import com.velvotro.android.sharing.Twitter;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class PMArticleDiscussionActivity extends Activity {

	String articleLink;
	Context mContext;
	Hashtable resourceIDTable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		
        mContext = this;
        
        Bundle extras = this.getIntent().getExtras();
        // The "ids" extra must be a HashMap; if the intent has no extras, reading from them throws
        // before anything is shown.
        resourceIDTable = new Hashtable((HashMap)extras.get("ids"));
        articleLink = (String) extras.get("desktopLink");
        
        setContentView((Integer)resourceIDTable.get("DISCUSSION_ARTICLE_LAYOUT"));
        
	    // Start lengthy operation in a background thread
        new LoadDiscussionTask().execute();

	}

    public class LoadDiscussionTask extends AsyncTask<Void, Integer, List<Twitter.Status>>{

		@Override
		protected List<Twitter.Status> doInBackground(Void... params) {
			// Runs on a background thread because the search goes over the network; only
			// articleLink is used by the builder.
			return new PMDiscussionBuilder().getDiscussionItems(articleLink, mContext, resourceIDTable);
		}
		@Override
		protected void onPostExecute(List<Twitter.Status> discussionItems) {
			PMDiscussionAdapter adapter = new PMDiscussionAdapter(mContext, discussionItems, resourceIDTable);
			ListView l = (ListView) findViewById((Integer)resourceIDTable.get("DISCUSSION_LIST_VIEW"));
			// A cache color hint of 0 makes the list's scroll cache transparent, so the window
			// background shows through while scrolling.
			l.setCacheColorHint(0);
			l.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
			
	        l.setAdapter(adapter);
		}
    	
    }

}
