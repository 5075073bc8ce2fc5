/*
 * Shows the user's bookmarked articles as a list, built from a SQL query resource and headed by a
 * static top ad and a title row, and lets the user unbookmark the focused article from the options
 * menu. createSubSections builds the list and adds it to content_layout. onCreate, refresh and a
 * RESULT_OK for request code 1 each call it, and the last two clear the layout first so only one
 * list shows. Unbookmarking updates the stored article stub, hides its row and sets RESULT_OK for
 * the caller.
 */
package com.velvotro.android.lcf.activities.editorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.velvotro.android.ads.PMAdLayout;
import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.PMEditorialListAdView;
import com.velvotro.android.lcf.activities.core.adapters.PMEditorialListAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * The Class PMBookmarkedActivity.
 */
public class PMBookmarkedActivity extends PMArticlesContainerActivity
{
	
	/** The ad views. */
	PMEditorialListAdView adViewTop = new PMEditorialListAdView(),adViewBottom = new PMEditorialListAdView();
	
	/** The top and bottom ads. */
	View topAd, bottomAd;
	
	/** The m content layout. */
	private LinearLayout mContentLayout;

	/**
	 * Instantiates a new pM bookmarked activity.
	 *
	 * @param resourceIDS the resource ids
	 */
	public PMBookmarkedActivity( Hashtable resourceIDS )
	{
		super( resourceIDS );
	}

	/**
	 * Instantiates a new pM bookmarked activity.
	 */
	public PMBookmarkedActivity()
	{
		// The default constructor passes sqlCollection to the base class, the same collection
		// later given to PMAdLayout.
		super( PMIDCollections.sqlCollection );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate( Bundle icicle )
	{
		super.onCreate( icicle );

		setContentView( R.layout.sub_section);

		showRefresh = false;
		
		mSectionID = "0";

		// Only found after setContentView has set sub_section as the layout.
		mContentLayout = (LinearLayout) findViewById( R.id.content_layout );
		createSubSections(mContentLayout );
	}
	
	@Override
	public void init()
	{
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if( resultCode == RESULT_OK )
		{
			// Only request code 1 with RESULT_OK rebuilds the list; any other code or result
			// leaves it as it is.
			switch( requestCode )
			{
				case 1:
					// Clearing first keeps the rebuilt list from stacking under the old one.
					mContentLayout.removeAllViews();
					createSubSections(mContentLayout );
					break;
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Creates the sub sections.
	 *
	 * @param contentLayout the content layout
	 */
	private void createSubSections( LinearLayout contentLayout )
	{
		// The query text is kept as a resource and read here each time the list is built.
		String articleStubsBookmarked = getText(R.sqlquery.BookmarkedArticleStubs).toString();
		ListView articlesListView = new ListView(this);
		articlesListView.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));

		PMAdLayout layoutAd = new PMAdLayout(this, PMIDCollections.sqlCollection);
		LinearLayout adLayout = layoutAd.createAd(true, false,this, "StaticTopAd", new Integer(0), false);
		// The ad is added as a header before setAdapter, an order older Android versions require
		// for ListView headers.
		articlesListView.addHeaderView(adLayout);
		
		// Each row is a Hashtable whose "type" names its kind and whose "text" gives its label.
		ArrayList<Hashtable> packageOfItems = new ArrayList<Hashtable>();
		articlesListView.setPadding( 0, 0, 5, 0 );
		articlesListView.setFocusable( true );
		articlesListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		articlesListView.setItemsCanFocus( true );
		
		Hashtable header = new Hashtable();
		
		header.put("type", "headerView" );
		header.put("text", getText(R.string.bookmarks_title) );
		header.put("tag", new JSONObject());
		packageOfItems.add(header);
		
		// Called with no query arguments. A null result adds the "no bookmarks" row, while a
		// non-null empty list adds nothing and leaves only the title row.
		ArrayList<Hashtable> modelsArray = fetchEditorialModelsArray(articleStubsBookmarked, new String[] {}, "ArticleStubsBookmarked");
		if( modelsArray != null )
		{
			packageOfItems.addAll( modelsArray );
		}else
		{
			Hashtable noViews = new Hashtable();
			noViews.put("type", "textView" );
			noViews.put("text", getText(R.string.no_bookmarks) );
			packageOfItems.add(noViews);
		}	
		
		PMEditorialListAdapter arrayAdapter = new PMEditorialListAdapter( this, R.layout.article_stub, packageOfItems );

		articlesListView.setAdapter( arrayAdapter );
		// The params passed here replace those set on the list earlier, so the list gets
		// WRAP_CONTENT height in this layout.
		contentLayout.addView( articlesListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	public void refresh()
	{
		mContentLayout.removeAllViews();
		createSubSections( mContentLayout );
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu pMenu )
	{		
		super.onCreateOptionsMenu( pMenu );
		
		// Item id 10010 is matched again in onOptionsItemSelected and onPrepareOptionsMenu.
		pMenu.add( 0, 10010, Menu.CATEGORY_SECONDARY, R.string.remove_bookmark_article ).setIcon( android.R.drawable.ic_input_delete );

		return true;
	}
	
	/**
	 * Open finance.
	 *
	 * @param newHT the new ht
	 * @param securitiesList the securities list
	 * @param isComplexLookup the is complex lookup
	 */
	@Override
	public void openFinance( Hashtable newHT, String securitiesList, boolean isComplexLookup )
	{
		
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem pItem )
	{
		boolean result = false;
		
		switch ( pItem.getItemId() )
		{			
			case 10010:
				View currentFocus = getCurrentFocus();
				
				if( currentFocus != null )
				{
					// The focused row's tag must be a Hashtable mapping ArticleStubView_ID to the
					// article id as text.
					Object tag = currentFocus.getTag();
								
					if( tag != null )
					{					
						// A tag of the wrong type or a non-numeric id throws, and the exception is
						// caught and logged. For an id of "42", the stub with id 42 gets
						// _bookmarked set to "0".
						try
						{
							Hashtable<Integer, String> tagHT = ( Hashtable<Integer, String> ) tag;
							String articleID = tagHT.get( PM.viewTags.ArticleStubView_ID );
							
							if( articleID != null )
							{						
								updateEditorialModel( Integer.parseInt(articleID), "editorial::articleStub","_bookmarked", "0" );
								Toast.makeText(this, getText( R.string.article_unbookmarked), Toast.LENGTH_SHORT ).show();
								
								// The row is only hidden; it stays in the adapter until the list
								// is next rebuilt.
								currentFocus.setVisibility(View.GONE);
								
								setResult(RESULT_OK );
							}
						}
						catch( Exception e )
						{
							PMLog.e("Tag error", e );
						}
					}
				}
				// The item counts as handled even when nothing is focused or the tag has no id.
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected( pItem );
		}

		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu( Menu pMenu )
	{
		super.onPrepareOptionsMenu( pMenu );
		
		// Checked on each menu opening, so the remove item shows only while an article stub has
		// focus.
		boolean isArticleView = isArticleStub( getCurrentFocus() );
		       
		pMenu.findItem( 10010 ).setVisible( isArticleView );
		pMenu.findItem( 10010 ).setEnabled( isArticleView );
		
		return true;
	}
	
	@Override
	public void setBusyLoad( boolean pBusy )
	{
		super.setBusyLoad( pBusy, R.id.progress_main );
	}

}
