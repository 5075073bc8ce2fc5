/*
 * Builds the article list for one news section as a vertical stack of stub views. The
 * eight-argument constructor starts GetArticles, which runs a section query through the host
 * activity off the UI thread. Its onPostExecute either passes the rows to setArticles or adds the
 * header and a "no articles" text. setArticles records the display limit in mItemsToShow and then
 * starts SetupArticlesViewsTask, which builds one stub per row entry, as a plain list or as a
 * two-wide grid for "view8", and adds the header and views. Each thumbnail is queued on
 * PMDashBoardActivity.blockQ together with a broadcast action, and a receiver registered for that
 * action fills in the ImageView.
 */
package com.velvotro.android.lcf.views;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.PMDashBoardActivity;
import com.velvotro.android.lcf.receivers.PMImageDownloadReceiver;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class PMArticleList extends PMDashboardList {
	/**
	 * Number of outer entries the setup task turns into stubs: -1 shows all of them and 0 shows
	 * none. The task reads it, so setArticles assigns it before starting the task.
	 */
	private int mItemsToShow = 1;
	/**
	 * Section ID that the click listener passes to openArticle along with the article.
	 */
	private String mSectionID = "0";
	public LinearLayout holder;
	
	/**
	 * Must be set before any SetupArticlesViewsTask is created, because that task builds its tab
	 * and row layouts from this context when it is constructed.
	 */
	public Context _mContext;
	public String _sectionID;
	public String _sectionName;
	public boolean _headerEnabled;
	public boolean _headerVisible;
	public String _updateTime;
	public String _viewType;
	
	public PMArticleList(Context mContext) {
		super(mContext);
		init(mContext);
		_mContext = mContext;
		_viewType = "";
	}

	/**
	 * Stores the header settings that both tasks' onPostExecute later read, then starts loading at
	 * once with itemsToShow as the limit.
	 */
	public PMArticleList(Context ctx, String sectionID, String sectionName, 
			boolean headerEnabled,	int itemsToShow, boolean headerVisible, 
			String updateTime, String viewType){ 
		super(ctx);
		_mContext = ctx;
		this._updateTime = updateTime;
		this._sectionID = sectionID;
		this._sectionName = sectionName;
		this._headerEnabled = headerEnabled;
		this._headerVisible = headerVisible;
		this._viewType = viewType;
		holder = new LinearLayout(ctx);
		mContext = (PMActivity)_mContext;
		mSectionID = sectionID;
		setSectionViews(sectionID, itemsToShow);
	}
	private void setSectionViews(String sectionId, int itemsToShow)
	{
		(new GetArticles()).execute(new String[]{sectionId, String.valueOf(itemsToShow)});
	}
	
	/**
	 * Adds a simple header and then shows every given stub. With the one-argument constructor
	 * _headerVisible stays false, so the task's own setHeader call adds nothing and only this
	 * header appears.
	 */
	public void setArticlesCustomHeader(ArrayList<Hashtable> mEditorialModelArray, String sectionName) {
		setHeader(sectionName);
		setArticles(mEditorialModelArray, -1);
	}
	
	/**
	 * The limit is assigned before execute, so the background step sees the value meant for this
	 * batch.
	 */
	private void setArticles(ArrayList<Hashtable> modelsArticleStubs, int itemsToShow) {
		mItemsToShow = itemsToShow;
		(new SetupArticlesViewsTask()).execute(new ArrayList[]{modelsArticleStubs});
	}
	
	private View setVideoStubView(Hashtable videoStubHT, String viewType) {
		return null;
	}
	
	
	/*
	 * ArticleStubView tag corresponds to articleStubID. 
	 * Used to access in the article stub click listener in order to start activity with proper ID
	 */
	private View setArticleStubView(Hashtable articleStubHT, String viewType) {
			
		// The ID goes into the view tag; the click listener later parses it with Integer.parseInt,
		// so it must be numeric.
		String articleID = (String) articleStubHT.get("id");
		LinearLayout articleStubView;
		
		// "view8" inflates the grid stub layout; any other type uses the list layout.
		if (viewType.equals("view8"))
		{
			articleStubView = (LinearLayout) mInflater.inflate(R.layout.article_stub_grid, this, false);	
		}
		else
		{
			articleStubView = (LinearLayout) mInflater.inflate(R.layout.article_stub, this, false);
		}
		// The tag carries the ID and the bookmark flag under the PM.viewTags keys, so the click
		// listener can read them from the clicked view alone.
		Hashtable<Integer, String> tag = new Hashtable<Integer, String>();
		tag.put(PM.viewTags.ArticleStubView_ID, articleID);
		tag.put(PM.viewTags.ArticleStubView_Bookmarked,(String) articleStubHT.get("_bookmarked"));
		articleStubView.setTag(tag);
		
		/* Set Title */ 
		TextView aTitle = (TextView)articleStubView.findViewById(R.id.article_title);
		aTitle.setText((String)articleStubHT.get("title"));

		/* Set Date */ 
		TextView aDate = (TextView)articleStubView.findViewById(R.id.article_date);	
		String publishTimeString = (String) articleStubHT.get("publishTime");
		aDate.setText(PMStringHelper.getDate(publishTimeString, false));

		/* Set Summary */
		TextView aSummary = (TextView)articleStubView.findViewById(R.id.article_summary);
		aSummary.setText((String)articleStubHT.get("summary"));
		
		// Colors depend on the read state
		boolean articleRead = ((String)articleStubHT.get("_read")).equals("1");
		LinearLayout readStar = (LinearLayout)articleStubView.findViewById(R.id.article_read_star);
		if (articleRead) { 
			readStar.setBackgroundResource(android.R.drawable.btn_star_big_off); 
			aTitle.setTextColor(PMDashboardList.readCSL);
			aSummary.setTextColor(PMDashboardList.readCSL);
			aDate.setTextColor(PMDashboardList.readDateCSL);
		}
		else { 
			readStar.setBackgroundResource(android.R.drawable.btn_star_big_on); 
			aTitle.setTextColor(PMDashboardList.unreadCSL);
			aSummary.setTextColor(PMDashboardList.unreadCSL);
			aDate.setTextColor(PMDashboardList.unreadDateCSL);
		}
		// Thumbnail setup runs a further query for each stub.
		getImagesForStub(articleStubHT, articleStubView);
		
		
		/* Article Click Event Listener - Launches the new activity and sends the articleID */
		articleStubView.setOnClickListener(new View.OnClickListener() {
			// Switches the stub to the read colours right away, then asks the host activity, which
			// must be a PMArticlesContainerActivity, to open the article. The bookmark flag is
			// true only when the tag holds "1".
			public void onClick(View v) {
				TextView aDate = (TextView)v.findViewById(R.id.article_date);
				TextView aSummary =(TextView)v.findViewById(R.id.article_summary);
				TextView aTitle = (TextView)v.findViewById(R.id.article_title);
				
				aTitle.setTextColor(PMDashboardList.readCSL);
				aSummary.setTextColor(PMDashboardList.readCSL);
				aDate.setTextColor(PMDashboardList.readDateCSL);
				
				((PMArticlesContainerActivity)mContext).openArticle(Integer.parseInt(
						(String)((Hashtable) v.getTag()).get(PM.viewTags.ArticleStubView_ID)), 
						mSectionID, Boolean.valueOf("1".equals(((Hashtable) v.getTag()).get(PM.viewTags.ArticleStubView_Bookmarked))));
			}
		});
		
		// Keeps a touch from only focusing the stub, so the first tap reaches the click listener.
		articleStubView.setFocusableInTouchMode(false);
		
		return articleStubView;
	}

	/**
	 * Looks up the image stubs for one article and queues a download for each one that has a
	 * thumbnail. hasImage ends up false if the query returns null or any entry lacks a thumb; in
	 * that case the thumb view is set to GONE.
	 */
	private void getImagesForStub(Hashtable stubHT, LinearLayout articleStubView)
	{
		boolean hasImage = true;
		//get the relevant images
		String imageStubsInArticle = mContext.getText(R.sqlquery.ImageStubsByArticleStubId).toString();
		String stubID =(String) stubHT.get("id");
		// The article stub ID is the single query argument.
		ArrayList<Hashtable> mImageStubsInArticleArray = mContext.fetchEditorialModelsArray(
				imageStubsInArticle, new String[] { stubID }, "ImageStubsByArticleStubId");
		
			if (mImageStubsInArticleArray != null){
				Iterator<Hashtable> imageStubsHT_it = mImageStubsInArticleArray.iterator();
				while(imageStubsHT_it.hasNext()) 
					{
						Hashtable imageStubsHT = imageStubsHT_it.next();
						// Each row maps its keys to inner image-stub tables, the same shape as the
						// article rows.
						Set keySet = imageStubsHT.keySet();
						Object arr[] = keySet.toArray();
						for (Object k : arr) {
							String keyStr = (String) k;
							Hashtable imageStub = (Hashtable) imageStubsHT.get(keyStr);
							// "hasThumb" must be present; only "1" queues a download.
							boolean hasThumb=((String)imageStub.get("hasThumb")).equals("1");
							
							if (hasThumb)
							{
								//set up a receiver for this image if it has a thumb
								ImageView imageThumb = (ImageView)articleStubView.findViewById(R.id.article_thumb);
								PMImageDownloadReceiver imageReceiver = new PMImageDownloadReceiver();
								
								// A one-off broadcast action, so each thumbnail's receiver reacts
								// only to its own download intent.
								String filerName = PMStringHelper.uniqueAction();
								IntentFilter filter = new IntentFilter(filerName);
								
								imageThumb.setTag("0");
								imageReceiver.setImageHolder(imageThumb);
								// Registered on the host activity, so it remains active after this
								// method returns.
								mContext.registerReceiver(imageReceiver, filter);
								
								// The queued item holds the intent to broadcast for this image,
								// the image stub, and isDynamic set to "false".
								Hashtable blockItem = new Hashtable();
								Intent rs = new Intent(filerName);
								blockItem.put("intent", rs);
								blockItem.put("image", imageStub);
								
								imageThumb.setImageResource(R.drawable.image_placeholder);
				
								blockItem.put("isDynamic", "false");
								// Until the download arrives, the placeholder drawable set below
								// stays visible.
								PMDashBoardActivity.blockQ.push(blockItem);
								
								imageThumb.setVisibility(View.VISIBLE);
								((LinearLayout) articleStubView.findViewById(R.id.article_thumb_layout)).setVisibility(View.VISIBLE);
							}
							else
							{
								hasImage = false;
								
							}
						}
					}
			}
			else
			{
				hasImage = false;
				
			}
			
			// Hides only the ImageView; the surrounding thumb layout keeps its visibility.
			if (!hasImage)
			{
				ImageView imageLayout = (ImageView) articleStubView.findViewById(R.id.article_thumb);
				imageLayout.setVisibility(View.GONE);
			}
	}
	
	/**
	 * Runs the section query on a worker thread and hands the result to the UI thread.
	 */
	private class GetArticles extends AsyncTask<String, Integer, ArrayList<Hashtable>>{
		/**
		 * Holds the limit from params[1] so that onPostExecute can pass it on as an int.
		 */
		private String taskItemsToShow = "1";
		
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected ArrayList<Hashtable> doInBackground(String... params) {
			// params[0] is the section ID, params[1] is the #items to show
			taskItemsToShow  = params[1];
			// Retrieve editorial models for given section source (a query).
			String undeletedArticleStubsBySection = mContext.getText(R.sqlquery.UndeletedArticleStubsBySectionWithCP).toString();
			
			// The section ID fills the first three placeholders and the limit fills the fourth.
			ArrayList<Hashtable> modelsArticleStubs = mContext.fetchEditorialModelsArray(undeletedArticleStubsBySection, 
					new String[] { params[0], params[0], params[0] , params[1] }, "UndeletedArticleStubsBySection");
			
			return modelsArticleStubs;
		}
	
		/**
		 * A null result shows the header and a "no articles" text. Any exception, such as a
		 * non-numeric limit, is logged rather than thrown.
		 */
		protected void onPostExecute(ArrayList<Hashtable> modelsArticleStubs) {
			try {
				if (modelsArticleStubs != null)
					setArticles(modelsArticleStubs, Integer.parseInt(taskItemsToShow));
				else {//No article stubs: show the header and a placeholder text
					setHeader(_sectionID,_sectionName,_headerEnabled,_headerVisible,_updateTime);
					TextView noArticles = new TextView(mContext);
					noArticles.setText(R.string.no_articles);
					PMArticleList.this.addView(noArticles);
				}
			}
			catch(Exception err) { 
				PMLog.e(err.toString());
			}
		}		
	}
	
	/**
	 * Turns fetched rows into views and adds them together with the header.
	 */
	private class SetupArticlesViewsTask extends AsyncTask<ArrayList, Integer, ArrayList> {
		/**
		 * These are fields, so the grid rows collected by doInBackground are still here when its
		 * result is used.
		 */
		LinearLayout tab = new LinearLayout(_mContext);//holder for the grid rows
		LinearLayout row = new LinearLayout(_mContext);//one grid row, 2 items wide
		@SuppressWarnings("unchecked")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Paired with unregisterTask in onPostExecute, so the activity tracks the task while
			// it runs.
			mContext.registerTask(this);
		}

		/**
		 * Each outer entry can hold several stubs, and the limit counts entries, not stubs. In
		 * list mode every stub is added to the result on its own; in grid mode only the finished
		 * tab is added.
		 */
		protected ArrayList doInBackground(ArrayList... arg) 
		{
		// Now create the views for each article in the section.
			ArrayList<Hashtable> modelsArticleStubs = arg[0];
			
			ArrayList<View> viewsList = new ArrayList<View>();
			int articleStubsCount = 0, rec = 0;
			
			tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			tab.setOrientation(LinearLayout.VERTICAL);
			
			
			row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setMinimumHeight(70);
			
			Iterator<Hashtable> itr = modelsArticleStubs.iterator();
			while(itr.hasNext()) 
			{
				Hashtable articleStub = itr.next();
				
				Set articleStubK = articleStub.keySet();
				Object articleStubKeys[] = articleStubK.toArray();
				
				// A limit of 0 stops the loop before any stub is built, leaving an empty result.
				if (mItemsToShow == 0)  
				{
					break;
				}
				for (Object articleStubKey : articleStubKeys) {
					Hashtable articleStubHT = (Hashtable) articleStub.get((String) articleStubKey);
					View oneStubView = setArticleStubView(articleStubHT, PMArticleList.this._viewType);
					oneStubView.setLayoutParams(new LinearLayout
							.LayoutParams(LinearLayout
							.LayoutParams.FILL_PARENT, 
							LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
					/* grid view: two stubs per row, full rows are collected in tab */
					if (PMArticleList.this._viewType.equals("view8"))
					{
						
						row.addView(oneStubView);
						// For example, with three stubs the first two fill a row that goes into
						// tab, and the third stays in the fresh row until after the loop.
						rec++;
						
						if (rec==2)
						{ 
							rec = 0;
							tab.addView(row); 
							row= new LinearLayout(_mContext); 
							row.setMinimumHeight(70);
							row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
						}
					}
					else
					{
						viewsList.add(oneStubView);
					}
						// Lets a long press on the stub open the host activity's context menu.
						mContext.registerForContextMenu(oneStubView);
				}
				// For example, with a limit of 2 and five entries, the loop stops after the second
				// entry.
				articleStubsCount++;
				// -1 means show all
				if (articleStubsCount >=  mItemsToShow && mItemsToShow != -1) 
					break;
			} // end loop through arrays of articles

			// a half-filled last grid row still belongs to the grid
			if (row.getChildCount()>0)
				tab.addView(row);

			if (tab.getChildCount()>0)
				viewsList.add(tab);
			
			return viewsList;
		}
	
		
		/**
		 * The header is added first so it sits above the stubs.
		 */
		protected void onPostExecute(ArrayList views) {

			Iterator<View> viewsIt = views.iterator();
			PMArticleList.this.setHeader(_sectionID, _sectionName, _headerEnabled, _headerVisible, _updateTime);
			while(viewsIt.hasNext()) 
			{PMArticleList.this.addView(viewsIt.next());}
			
			mContext.unregisterTask(this);
		}
	}
}
