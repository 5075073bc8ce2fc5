/*
 * Base for activities that list article stubs. It adds delete and refresh items to the options
 * menu, opens article and finance screens, and calls the subclass's refresh() when a started
 * activity or the refresh task finishes. The resource ID table is static, so it is shared by every
 * instance and must be set by the constructor or setResourceIDTable before the menu, onStart or
 * the refresh task look up keys in it. Delete marks the focused stub as user-deleted in the model
 * and hides its row. Refresh syncs through PMMobileReqRes in the background and then reloads the
 * list.
 */
package com.velvotro.android.editorial.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.editorial.interfaces.IPMArticlesContainerActivity;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Abstract class implemented by list-based activity classes
 * that can display multiple articles
 */
public abstract class  PMArticlesContainerActivity extends PMActivity implements IPMArticlesContainerActivity{
	protected String mSectionID;
	/**
	 * Static and replaced on every onStart, so it holds the instance obtained by the most recently
	 * started container.
	 */
	protected static PMDataAccess dbAccess;
	
	/**
	 * Static: whichever table was assigned last is used by every container instance.
	 */
	public static Hashtable resourceIDTable;
	
	public PMArticlesContainerActivity() { }
	
	public void setResourceIDTable(Hashtable resourceIDTable){
		PMArticlesContainerActivity.resourceIDTable = resourceIDTable;
	}
	
	public PMArticlesContainerActivity(Hashtable resourceIDTable){
		PMArticlesContainerActivity.resourceIDTable = resourceIDTable;
		// Also hands the table to the base class, which the no-argument constructor does not do.
		super.setResourceIDs(resourceIDTable);
	}
	
	protected ImageView mTopAdImage;
	protected LinearLayout mTopAdLayout;
	protected ImageView mBottomAdImage;
	protected LinearLayout mBottomAdLayout;
    /**
     * Read only in onCreateOptionsMenu, so it must be set before the menu is first built.
     */
    public boolean showRefresh = true;
	
    //////////////////////////////////////////////////////////////////
    // Menu methods
    
    public class RefreshTask extends AsyncTask<Void, Integer, Boolean>{
        
        /**
         * Any exception from the sync is logged and reported as false. onPostExecute ignores that
         * value and refreshes either way.
         */
        protected Boolean doInBackground(Void... v) {
        	try{
	    		PMMobileReqRes pmMobileReqRes = PMMobileReqRes.instance(PMArticlesContainerActivity.this, resourceIDTable);
	    		// The sync point name is looked up as a string resource through the
	    		// "SYNC_POINT_FLAT" key.
	    		return pmMobileReqRes.refresh(PMArticlesContainerActivity.this, getText((Integer)resourceIDTable.get("SYNC_POINT_FLAT")).toString(), 
	    				  resourceIDTable);
        	}
        	catch(Exception e){
        		PMLog.e("PMArticlesContainerActivity: Error in refreshing this container ", e);
        		return false;
        	}
        	
        }    

        protected void onPostExecute(Boolean results) {            
            // Marks the result dirty so the activity that started this one sees RESULT_OK, whether
            // or not the sync succeeded.
            setResult(RESULT_OK);
            refresh();
            super.onPostExecute(results);
        }
        
        protected void onPreExecute() {
	        try
	        {        
	        	// Failures while showing progress are swallowed so the background sync still runs.
	        	showProgress(4, PMArticlesContainerActivity.this);
	        }
	        catch(Exception e)
	        {
	        }
	        super.onPreExecute();
        }
    }    
	
    public boolean onCreateOptionsMenu (Menu menu) {
    	// Pushes the static table to the base class before its menu code runs, covering instances
    	// built with the no-argument constructor.
    	super.setResourceIDs(resourceIDTable);
  	 	//get base menu options
  	 	super.onCreateOptionsMenu(menu);
  	 	
  	 	//add the delete article to the menu
  	 	MenuItem item = menu.add(Menu.NONE, 10007, Menu.CATEGORY_SECONDARY, getString((Integer)resourceIDTable.get("DELETE_ARTICLE")));
  	 	item.setAlphabeticShortcut('d');
  	 	item.setIcon(android.R.drawable.ic_menu_delete);
  	 	// The delete item starts disabled; onPrepareOptionsMenu shows and enables it each time a
  	 	// stub has focus.
  	 	item.setEnabled( false );
  	 	
  	 	if (this.showRefresh) {
 	 		// Item IDs 10007 (delete) and 10008 (refresh) must match the cases in
 	 		// onOptionsItemSelected and onPrepareOptionsMenu.
 	 		item = menu.add(Menu.NONE, 10008, Menu.CATEGORY_SECONDARY, getString((Integer)resourceIDTable.get("MENU_REFRESH_TEXT")));
 	 		item.setAlphabeticShortcut('r');
 	 		item.setIcon((Integer)resourceIDTable.get("MENU_REFRESH_ICON"));
  	 	}
  	 	
  	 	return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        boolean result = true;
    	
        View focus = null;
        switch (item.getItemId()) {

    	// Delete acts on the focused view's tag only when that tag is a Hashtable holding a stub
    	// ID. Any other tag type throws ClassCastException, and a non-numeric ID throws
    	// NumberFormatException; both are logged at the catch.
    	case 10007:
    		
    		focus = getCurrentFocus();
            if(focus!=null) {
            	
            	Object tag = focus.getTag();
            	if(tag!=null) {
	            	try {
		        		Hashtable map = (Hashtable) tag;
		        		String id = (String) map.get(PM.viewTags.ArticleStubView_ID);
		        		if(id!=null) {
		        			
		        			// update the user deleted key...
		        			updateEditorialModel(Integer.parseInt(id), "editorial::articleStub", "_userDeleted", "1");
		        			
		        			// hide the row: a ListView's rows can't be removed one by one
		        			focus.setVisibility(View.GONE);
		        			
		        			// notify the user
		        			Toast.makeText( this, 
		        				 	   getText((Integer)resourceIDTable.get("ARTICLE_DELETED")), 
		    						   Toast.LENGTH_SHORT).show();
		        			
		        			// set the result dirty...
		        			setResult(RESULT_OK);
		        			
		        		}	        		
					} catch (Exception e) {
						PMLog.e("Tag error", e);
					}
            	}
            }
    		
    		break;
    	
    	// The task runs asynchronously, so the dirty flag and result are set at once, before the
    	// sync finishes.
    	case 10008:
    		(new RefreshTask()).execute(new Void[0]);
    		setDirty(true);
    		setResult(RESULT_OK);
    		break;

    	default:
    		// Any other item is handled by the base class, and its return value is passed back.
    		result = super.onOptionsItemSelected(item);
    		break;
        }
        
	 	return result;
    }
    
    /**
     * Shows and enables the delete item only while an article stub has focus
     */
    public boolean onPrepareOptionsMenu (Menu menu) {
    	
    	super.onPrepareOptionsMenu(menu);
    	
    	View focusView	=	this.getCurrentFocus();
    	
    	boolean isArticleStub	=	this.isArticleStub( focusView );
    	
    	menu.findItem(10007).setVisible(isArticleStub);
    	menu.findItem(10007).setEnabled(isArticleStub);
    	
    	return( true );
    	
    }
    
    ////////////////////////////////////////////////////////////////////
    
    protected void onStart() {
    	super.onStart();
    	
    	// The data access instance is fetched on every start with the current static table.
    	dbAccess = PMDataAccess.instance(this, resourceIDTable);    	
    }    
    
    /**
     * Request code 1 means a RESULT_OK return from the article screen triggers refresh() in
     * onActivityResult.
     */
    public void openArticle(int articleID, String sectionId, Boolean bookmarked)
    {
        Intent articleIntent = new Intent(PMArticlesContainerActivity.this, PMArticleActivity.class);
        articleIntent.putExtra("articleId", articleID);
        articleIntent.putExtra("sectionId", sectionId);
        articleIntent.putExtra("_bookmarked", bookmarked);
		articleIntent.putExtra("ids", resourceIDTable);

        this.startActivityForResult(articleIntent, 1);
    }
    
    /**
     * Started with startActivity, so returning from this screen does not reach onActivityResult.
     * Any exception while starting it, such as no activity matching the class, is ignored.
     */
    public void openFinance(Hashtable financeStub, String sectionId, boolean showButton, Class financeActivityClass, Hashtable ids )
    {
        try{

	        Intent financeIntent = new Intent(this, financeActivityClass); 
	        financeIntent.putExtra("financeStub", financeStub);
	        financeIntent.putExtra("sectionId", sectionId);
	        financeIntent.putExtra("showButton", showButton);
			financeIntent.putExtra("ids", ids);
	        this.startActivity(financeIntent);
        }
        catch(Exception ex){
        }
    }
    
    public abstract void refresh();
    
    /**
     * True only when the view's tag is a Hashtable containing a stub ID. A tag of any other type
     * is logged and gives false.
     */
    public boolean isArticleStub( View theView )
    {
    	
    	if( theView == null )
    		return( false );
    	
    	Object tag = theView.getTag();
    	if(tag!=null) {
        	try {
        		
        		Hashtable map = (Hashtable) tag;
        		String id = (String) map.get(PM.viewTags.ArticleStubView_ID);
        		if(id!=null) {	        			
        			return( true );
        		}
        		
			} catch (Exception e) {
				PMLog.e("Tag error", e);
			}
    	}
    	
    	return( false );
    	
    }

    /**
     * Returns true when the tag can be cast to JSONObject. A failed cast is logged and gives
     * false.
     */
    public boolean isScoreboardStub( View theView )
    {
    	
    	if( theView == null )
    		return( false );
    	
    	Object tag = theView.getTag();
        try {
        	JSONObject result = (JSONObject) tag;            	
        	return (true);
        	
		} catch (Exception e) {
			PMLog.e("Tag error", e);
		}

    	
    	return( false );
    	
    }
    
	// refresh the list when a started activity returns RESULT_OK
    
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Any request code counts: every child that returns RESULT_OK reloads the list and hides
		// the progress indicator.
		if (resultCode == RESULT_OK) {
			refresh();
			hideProgress();
		}

		super.onActivityResult(resultCode, resultCode, data);
	}


}
