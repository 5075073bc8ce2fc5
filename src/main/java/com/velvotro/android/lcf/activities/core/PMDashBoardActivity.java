/*
 * Runs the main dashboard screen: a row of section controls at the top and, below it, the content
 * of the selected section. GetTabSections loads the top sections in the background and builds the
 * root control. createCurrentSection and changeTab then pick the content by the section's view
 * type: nested subtab rows, an editorial list or promotion page built by GetSubSections, or a
 * dynamic layout built on an mSuccessSection thread and attached by a one-shot dynIntentReceiver.
 * Built views are cached in static tables keyed by section ID or dynamic URL. The cached views are
 * cleared when editorial content is refreshed and discarded, along with the process, in onDestroy.
 * Page views are recorded as analytics events.
 */
package com.velvotro.android.lcf.activities.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelDisplayContext;
import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMConfig;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;
import com.velvotro.android.finance.activities.PMFinanceActivity;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.Manifest;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.adapters.PMEditorialListAdapter;
import com.velvotro.android.lcf.activities.debug.PMDebugActivity;
import com.velvotro.android.lcf.activities.editorial.PMBookmarkedActivity;
import com.velvotro.android.lcf.core.PMGetListView;
import com.velvotro.android.lcf.dynamic.PMDynamicUpdateThread;
import com.velvotro.android.lcf.receivers.PMAnalyticsReceiver;
import com.velvotro.android.lcf.tools.PMBlockingQueue;
import com.velvotro.android.lcf.tools.PMCreateDynamicView;
import com.velvotro.android.lcf.tools.PMCustomExceptionHandler;
import com.velvotro.android.lcf.tools.PMHtmlGenerator;
import com.velvotro.android.lcf.tools.PMImageThread;
import com.velvotro.android.lcf.views.PMRootControlView;
import com.velvotro.android.lcf.views.PMSectionDropdownView;
import com.velvotro.android.lcf.views.PMSectionTabView;
import com.velvotro.android.network.PMMobileReqRes;
import com.velvotro.android.network.receivers.PMDynamicUpdateReceiver;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main dashboard activity: shows the root section control and the content of
 * the currently selected section (editorial lists, promotions or dynamic
 * layouts).
 */
public class PMDashBoardActivity extends PMArticlesContainerActivity {
	/**
	 * Worker that builds the current dynamic layout. A Thread can be started only once, so a fresh
	 * instance is stored here each time a new build is needed.
	 */
	private mSuccessSection addDynamicView = new mSuccessSection();
	/**
	 * Root tab or dropdown control, assigned in GetTabSections.onPostExecute; every method that
	 * reads it needs that step to have run first.
	 */
	private PMRootControlView mRootSectionView;
	/**
	 * Section selected in the root control. It is passed to the control's constructor so a rebuilt
	 * control opens on the same section.
	 */
	private String mCurrentControlSectionID;
	/**
	 * Wrapper built by GetSubSections around the list or promotion page of the last "view1"
	 * section it rendered.
	 */
	private LinearLayout mCurrentControlSectionLayout;

	private boolean isTopLevelTabs = true;
	private String mParentSectionID = "";

	/**
	 * Content wrappers cached by section ID, so changeTab can show a section again without
	 * building it anew.
	 */
	private static Hashtable<String, LinearLayout> mTopSectionsLinearLayouts;
	/**
	 * Editorial list views cached by section ID. Only non-null lists are put here.
	 */
	private static Hashtable<String, ListView> mSubSectionsPMDashBoardLists;
	/**
	 * Dynamic section views cached by their layout URL, filled by mSuccessSection.run and
	 * addDynamicView.
	 */
	private static Hashtable<String, View> mDynamicSectionsLinearLayouts;
	/**
	 * Area below the controls that holds the current section's content; it is static so the static
	 * dynIntentReceiver can reach it.
	 */
	private static LinearLayout mContentLayout;
	/**
	 * Holds one row per control depth: the root control at index 0 and each nested subtab row
	 * below it.
	 */
	private static LinearLayout mControlSectionsLayout;
	public static final String NO_SECTION_SELECTED = "-1";

	/**
	 * SQL text for these queries is read from resources in onCreate, before any query is run.
	 */
	private static String mArticleStubsBySectionQuery;
	private static String mAllSubsectionsOfSectionQuery;
	private static String mEnabledSubsectionsOfSectionQuery;
	private static String mSectionByIDQuery;
	private static String mTopParentSectionsQuery;
	private static LinearLayout mainContainer;
	/**
	 * Queue passed to mImageThread in onCreate. It is set to null in onDestroy.
	 */
	public static PMBlockingQueue blockQ = new PMBlockingQueue();
	PMEditorialListAdapter adapter;
	private boolean mAutoUpdatesOn;
	/**
	 * URL of the dynamic section on screen, or empty. onResume broadcasts it again.
	 */
	private String currentDynamicURL = "";
	private ArrayList intListener = new ArrayList();
	private PMCreateDynamicView dynamicView;
	/**
	 * Keys typed so far toward a debug code; reset by onKeyDown when they stop matching.
	 */
	private String typedDebugCode = "";

	/**
	 * Last dynamic view built by mSuccessSection, read by dynIntentReceiver when it attaches the
	 * view.
	 */
	static private View dynamic;
	private PMAnalyticsReceiver analyticsReceiver;
	private PMDynamicUpdateReceiver receiver;
	private PMImageThread mImageThread = new PMImageThread();
	private static ArrayList list;
	PMEditorialListAdView adViewTop = new PMEditorialListAdView();
	PMEditorialListAdView adViewBottom = new PMEditorialListAdView();
	
	/**
	 * Hands the resource ID table to the superclass; the no-argument form uses the shared SQL
	 * collection.
	 */
	public PMDashBoardActivity(Hashtable resourceIDS) {
		super(resourceIDS);
	}
	public PMDashBoardActivity() {
		super(PMIDCollections.sqlCollection);
	}
	/**
	 * Registered in onCreate for "StockAddedlcf". The cast relies on the receiver having been
	 * registered by this activity, whose context is the one passed in.
	 */
	public static class stockAddedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intentView) {

			((PMDashBoardActivity) ctx).refresh();

		}

	}

	/**
	 * Registered in onCreate for "RefreshEditoriallcfComplete" and rebuilds the sections when that
	 * action arrives.
	 */
	public static class contentChanged extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intentView) {
			PMLog.v("contentChanged called");

			if (ctx != null) {
				((PMDashBoardActivity) ctx).rebuildContentSections();
			}

		}

	}

	/**
	 * One-shot receiver that attaches a finished dynamic build on the main thread: it swaps each
	 * placeholder web view for a loaded one, puts the shared dynamic view at the top of the
	 * content area, then unregisters itself and clears the busy state.
	 */
	public static class dynIntentReceiver extends BroadcastReceiver {
		/**
		 * Set by mSuccessSection to the builder whose placeholders should be filled. When null,
		 * only the shared dynamic view is attached.
		 */
		public PMCreateDynamicView dynamicViewRec;

		@Override
		public void onReceive(Context ctx, Intent intentView) {
			try {

				PMLog.v("dynIntentReceiver called ");
				// Clears whatever section was showing so only the dynamic view remains.
				mContentLayout.removeAllViews();

				if (dynamicViewRec != null) {

					// Each entry maps "content" to HTML text and "webview" to the placeholder view
					// put in the layout by the builder.
					Hashtable webViews = dynamicViewRec.getWebHolder();

					Enumeration keys = webViews.keys();

					while (keys.hasMoreElements()) {
						Hashtable webLayoutContent = (Hashtable) webViews
								.get(keys.nextElement());

						WebView webLayout = new WebView(ctx);
						webLayout.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));

						String web = (String) webLayoutContent.get("content");

						// No CSS is injected here; the empty buffer only satisfies
						// injectCSStoHtml's signature.
						CharSequence css = "";
						StringBuffer sbCSS = new StringBuffer(css);

						web = PMHtmlGenerator.injectCSStoHtml(web, sbCSS);
						// A null base URL loads the HTML as plain data with no origin to resolve
						// relative links against.
						webLayout.loadDataWithBaseURL(null, web, "text/html",
								"utf-8", null);
						webLayout.setFocusable(true);
						webLayout.setFocusableInTouchMode(true);
						webLayout.setPadding(0, 10, 0, 0);

						// replace the placeholder web view with the freshly loaded one
						WebView temp = (WebView) webLayoutContent.get("webview");

						LinearLayout parent = (LinearLayout) temp.getParent();

						// The new view goes in at the placeholder's index so the layout order is
						// kept.
						int index = parent.indexOfChild(temp);
						parent.removeViewAt(index);
						try {
							parent.addView(webLayout, index);
							parent.setFocusable(true);

							parent.forceLayout();
						} catch (Exception e) {

							// When adding to the placeholder's parent fails, the view is added at
							// the same index in the first child of the dynamic scroll view
							// instead.
							try {

								(((LinearLayout) ((ScrollView) dynamic)
										.getChildAt(0))).addView(webLayout,
										index);
							} catch (Exception erro) {
								PMLog.e("LoadDynamic " + erro.toString());

							}

						}
					}

					// Empties the holder so the next build starts without this build's
					// placeholders.
					dynamicViewRec.resetWebHolder();

				}
			} catch (Exception err) {
				PMLog.e("dynIntentReceiver " + err.toString());
				err.printStackTrace();

			}
			// Runs even after an error in the loop, so the dynamic view is still shown, at index
			// 0.
			mContentLayout.addView(dynamic, 0);

			// The action is unique per build, so the receiver is not needed after this one
			// delivery.
			ctx.unregisterReceiver(this);
			((PMDashBoardActivity) ctx).hideProgress();
			((PMDashBoardActivity) ctx).setBusyLoad(false);
		}

	}

	private static ListView view;
	private GestureDetector mGestureDetector;
	private PMDynamicUpdateThread th;

	/**
	 * Thread that fetches a flexible layout for url, builds its views, caches them by url and
	 * signals a dynIntentReceiver to attach them. setURL and setSectionID must be called before
	 * start.
	 */
	class mSuccessSection extends Thread {
		String url = "";
		String _sectionID = "";

		/**
		 * Cleared by require(false) to cancel the final broadcast of a build that has been
		 * superseded.
		 */
		private Boolean running = true;

		public void setURL(String urlIN) {
			this.url = urlIN;

		}

		public void setSectionID(String sectionID) {

			this._sectionID = sectionID;
		}

		public void require(Boolean req) {
			running = req;
		}

		@Override
		public void run() {
			// Gives this thread a Looper, which the view and network code run here may need.
			Looper.prepare();
			dynIntentReceiver rec = new dynIntentReceiver();
			// A unique action string, so each run's broadcast reaches only the receiver registered
			// just above it.
			String filter = PMStringHelper.uniqueAction();

			IntentFilter intentFilter = new IntentFilter(filter);

			// The receiver is registered before the build, so the broadcast sent at the end finds
			// it.
			PMDashBoardActivity.this.registerReceiver(rec, intentFilter);
			// Sets up the request object before getFlexLayout uses it.
			PMMobileReqRes.instance(
					PMDashBoardActivity.this, PMIDCollections.sqlCollection);

			JSONObject layout = PMMobileReqRes.getFlexLayout(url,
					PMDashBoardActivity.this, null);

			Intent inte = new Intent(filter);

			// Recorded before the build so onResume reports this URL even while the build is still
			// running.
			currentDynamicURL = url;

			ScrollView scroll = new ScrollView(PMDashBoardActivity.this);
			scroll.setBackgroundResource(R.drawable.watermark_p);

			dynamicView = new PMCreateDynamicView();
			// The receiver loads the web content of this build's placeholders.
			rec.dynamicViewRec = dynamicView;
			View hold = dynamicView.createDynamicView(layout,
					PMDashBoardActivity.this, url, false, false, _sectionID);

			// When createView is set, the built view is wrapped in a scrolling container with the
			// watermark background; otherwise it is cached and shown as built.
			if (dynamicView.createView) {

				scroll.setBackgroundResource(R.drawable.watermark_p);

				scroll.addView(hold);
				dynamic = scroll;
				// Cached by URL so changeTab can reuse the view without fetching the layout again.
				mDynamicSectionsLinearLayouts.put(url, dynamic);
			} else {

				dynamic = hold;
				mDynamicSectionsLinearLayouts.put(url, dynamic);
			}

			// When require(false) has been called, no broadcast is sent. The receiver unregisters
			// itself when the broadcast reaches it.
			if (running) {
				PMDashBoardActivity.this.sendBroadcast(inte, null);
			}

		}
	}

	/**
	 * Builds the content of a "view1" section. doInBackground does nothing, so all building
	 * happens in onPostExecute on the main thread. Other view types only get the progress state
	 * set and cleared.
	 */
	private class GetSubSections extends AsyncTask<String, Integer, Boolean> {

		private PMSectionTabView _currentTabsView;
		private String _sectionID;
		View SubTabAd;
		View bottomAd;
		private String _viewType = "";
		/**
		 * A field named view is declared here; the branches of onPostExecute use their own local
		 * view variables.
		 */
		final ListView view = new ListView(PMDashBoardActivity.this);
		private boolean topSectionHasSubsections = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PMDashBoardActivity.this.startLoading();
			// Dynamic sections manage their own progress and busy state, so they are skipped here
			// and in onPostExecute.
			if (!_viewType.equals("dynamic")) {
				PMDashBoardActivity.this.showProgress(4,
						PMDashBoardActivity.this);
				PMDashBoardActivity.this.setBusyLoad(true);
			}
		}

		@Override
		protected void onPostExecute(Boolean res) {

			// Tag of the current section in the control row this section belongs to, set in
			// execute.
			Hashtable currentTabTag = _currentTabsView.getCurrentSectionTag();
			if (_viewType.equals("view1")) {
				//Promotion Logic
				String isProtected = currentTabTag.get(
						PM.viewTags.TabSectionView_Protected).toString();

				String isActive = currentTabTag.get(
						PM.viewTags.TabSectionView_Active).toString();

				String promoURL = currentTabTag.get(
						PM.viewTags.TabSectionView_PromoURL).toString();
				

				// The list is shown unless all three hold: protected is "1", active is "0" and the
				// promo URL is non-empty. For example, protected "1", active "0" and a URL loads
				// the promotion page in a web view. Protected "1", active "1" shows the list.
				if ((!isProtected.equals("1") || !isActive.equals("0"))
						|| promoURL.equals("")) {
					// Builds the list of the section's enabled subsections, with the section ID as
					// the only query argument.
					PMGetListView listGet = new PMGetListView();
					View view = listGet.getListView(
							PMDashBoardActivity.this,
							new String[] { _sectionID },
							"EnabledSubsectionsOfSection",
							getText(R.sqlquery.EnabledSubsectionsOfSectionFLAT).toString(),
							_sectionID,
							false,
							null);
					// getListView may return null; a null view is neither added nor cached.
					if(view != null) {
					  ((ListView) view).setItemsCanFocus(true);
					  ((ListView) view).setFocusableInTouchMode(true);
					}
					mCurrentControlSectionLayout = new LinearLayout(
							PMDashBoardActivity.this);
					mCurrentControlSectionLayout
							.setOrientation(LinearLayout.VERTICAL);
					mCurrentControlSectionLayout
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
					if (view != null)
						mCurrentControlSectionLayout.addView(view);
					if (_viewType.equals("view1")) {
						mContentLayout.removeAllViews();
					}
					mContentLayout.addView(mCurrentControlSectionLayout);

					// The wrapper is cached even when no list was built, so later visits reuse it
					// without a rebuild.
					mTopSectionsLinearLayouts.put(_sectionID,
							mCurrentControlSectionLayout);
					if (view != null)
						mSubSectionsPMDashBoardLists.put(_sectionID,
								(ListView) view);
				}
				else {

					// Promotion branch: loads promoURL in a web view in place of the list; no list
					// is cached for this section.
					WebView view = new WebView(PMDashBoardActivity.this);
					view.loadUrl(promoURL);

					mCurrentControlSectionLayout = new LinearLayout(
							PMDashBoardActivity.this);
					mCurrentControlSectionLayout
							.setOrientation(LinearLayout.VERTICAL);
					mCurrentControlSectionLayout
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
					mCurrentControlSectionLayout.addView(view);
					if (_viewType.equals("view1")) {
						mContentLayout.removeAllViews();
					}
					mContentLayout.addView(mCurrentControlSectionLayout);

					mTopSectionsLinearLayouts.put(_sectionID,
							mCurrentControlSectionLayout);


				}
			}

			if (!_viewType.equals("dynamic")) {
				PMDashBoardActivity.this.hideProgress();
				PMDashBoardActivity.this.setBusyLoad(false);
			}
		}

		/**
		 * No background work; the result is fixed and onPostExecute builds from the data at hand.
		 */
		@Override
		protected Boolean doInBackground(String... sectionIDs) {
			return true;
		}

		/**
		 * Sets the fields before starting the task because onPreExecute reads _viewType. An empty
		 * viewType keeps the default "", which builds no content.
		 */
		public void execute(String viewType, String currentSectionID) {
			if (!viewType.equals(""))
				_viewType = viewType;
			_sectionID = currentSectionID;
			// The control row holding this section supplies the current tag that onPostExecute
			// reads.
			_currentTabsView=(PMSectionTabView)mRootSectionView
			.getViewSectionBelongsTo(currentSectionID);
			try{
			this.execute(new String[] { currentSectionID });
			}
			catch (RejectedExecutionException ree) {
				PMLog.e("Rejected execution GetSubSections"+ree.toString());
			}
		}

	}

	/**
	 * Loads the top parent sections off the main thread, then builds the root control, its subtab
	 * rows and the current section's content.
	 */
	private class GetTabSections extends
			AsyncTask<Void, Integer, ArrayList<Hashtable>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PMDashBoardActivity.this.startLoading();
			// Registers the task with the superclass while it runs; onPostExecute unregisters it.
			PMDashBoardActivity.this.registerTask(this);
		}

		@Override
		protected ArrayList<Hashtable> doInBackground(Void... params) {
			return fetchModelsArray(mTopParentSectionsQuery, null,
					"TopParentSection");

		}

		@Override
		protected void onPostExecute(ArrayList<Hashtable> mControlSectionModels) {
			// PM.ROOT_CONTROL_VIEW chooses the control: 0 builds tabs and 1 a dropdown. Any other
			// value leaves mRootSectionView as it was.
			switch (PM.ROOT_CONTROL_VIEW) {
			case 0:
				mRootSectionView = new PMSectionTabView(PMDashBoardActivity.this, 
						mControlSectionModels, mCurrentControlSectionID, "0",0);
				break;
			case 1:
				mRootSectionView = new PMSectionDropdownView(PMDashBoardActivity.this,
						mControlSectionModels, mCurrentControlSectionID, "0",0);
				break;
			default:
				break;
			}
			mControlSectionsLayout.addView(mRootSectionView,
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT));
			// Read back from the control, which may have chosen a section other than the one
			// passed in.
			mCurrentControlSectionID = mRootSectionView.getCurrentSection();
			String mCurrentControlSectionViewType = mRootSectionView
					.getCurrentSectionViewType();
			// Subtab rows are added to the control area before the section's content is created.
			if (mCurrentControlSectionViewType.equals("subtabs")) {
				renderSubView(mCurrentControlSectionID);
			} else if (mCurrentControlSectionViewType.equals("dropdown")) {
			}
			createCurrentSection(mCurrentControlSectionID);
			PMDashBoardActivity.this.unregisterTask(this);
		}

	}
	/**
	 * Registered in onCreate for "UpdateDynamicLayoutlcf". It rebuilds the content of the root
	 * control's current section when the layout changes.
	 */
	public class PMFlexLayoutUpdateReceiver extends BroadcastReceiver {

		private Context mContext;
		private SharedPreferences _sharedPref = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			mContext = context;
			PMLog.v("PMDashBoardActivity/PMFlexLayoutUpdateReceiver: Event Occured @ "
					+ context.toString());
			createCurrentSection(mRootSectionView.getCurrentSection());

		}

	}
	private void renderDropdownSubView(String parentSection) {

	}
	
	
	/**
	 * Adds the subtab row for parentSection below the control area, and the row of its current
	 * subtab when that one has subtabs too.
	 */
	private void renderSubView(String parentSection) {
		// Subtab row for this section, taken from the root control's children.
		PMSectionTabView subTabView = ((PMSectionTabView) mRootSectionView
				.getChildView(parentSection));

		mControlSectionsLayout.addView(subTabView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		String currentSubTabSectionViewType = subTabView
				.getCurrentSectionViewType();

		// Recurses while the current subtab is itself of type "subtabs", adding one row per level.
		if (currentSubTabSectionViewType.equals("subtabs")) {
			renderSubView(subTabView.getCurrentSection());

		} else if (currentSubTabSectionViewType.equals("dropdown")) {

		}

	}

	/**
	 * @param currentSectionID
	 *            the section whose content is shown
	 */
	public void createCurrentSection(String currentSectionID) {
		// Stays "" when the query returns no rows; GetSubSections then builds nothing.
		String viewType = "";
		ArrayList<Hashtable> models = fetchModelsArray(mSectionByIDQuery,
				new String[] { currentSectionID }, "SectionByID");

		// Runs once per row the query returns; the inner loop runs once per key of that row but
		// reads the same row each time, so viewType ends as that of the last row read.
		for (Hashtable currentTopSectionInfo : models) {

			Set sectionKeys = currentTopSectionInfo.keySet();
			Object[] sectionKeysArray = sectionKeys.toArray();

			for (int i = 0; i < sectionKeysArray.length; i++) {

				Hashtable sectionHT = currentTopSectionInfo;

				viewType = String.valueOf(sectionHT.get("viewType"));
				String sectionID = String.valueOf(sectionHT.get("sectionID"));
				// Dynamic sections are built on the mSuccessSection thread, and the busy state
				// stays on until dynIntentReceiver attaches the view.
				if (viewType.equals("dynamic")) {
					setBusyLoad(true);
					showProgress(4, this);
					currentDynamicURL = (String) sectionHT.get("viewAccessKey");
					// Acts only when no build thread is alive. The URL and section go onto the
					// current thread. Unless its state is RUNNABLE, that thread's broadcast is
					// cancelled with require(false) and a fresh thread with the same URL and
					// section is started.
					if(!addDynamicView.isAlive()) {
						addDynamicView.setURL((String) sectionHT.get("viewAccessKey"));
					addDynamicView.setSectionID(sectionID);
					if(addDynamicView.getState() == Thread.State.RUNNABLE)
						{
						
						addDynamicView.start();
						}
					else
						{
						addDynamicView.require(false);
						addDynamicView = new mSuccessSection();
						addDynamicView
								.setURL((String) sectionHT
										.get("viewAccessKey"));
						addDynamicView.setSectionID(sectionID);
						addDynamicView.start();
						}
					}
				} else if(viewType.equals("subtabs")) {
					// A subtab section has no content of its own, so the call moves to the current
					// section of its child row. It returns at once, and GetSubSections is not run
					// for the parent.
					createCurrentSection(((PMSectionTabView)mRootSectionView.getChildView(currentSectionID)).getCurrentSection());
					return;
				}
				else if(viewType.equals("dropdown")) {
					
				}
			}
		}
		
		// Runs for every view type except "subtabs", with the last viewType read from the rows.
		new GetSubSections().execute(viewType, currentSectionID);
	}

	/**
	 * sets up the layout for the top sections data
	 */
	private void renderChangeTabSectionLayout() {

		mControlSectionsLayout.addView(mRootSectionView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
		mCurrentControlSectionID = mRootSectionView.getCurrentSection();

		String mCurrentTabSectionViewType = mRootSectionView
				.getCurrentSectionViewType();

		if (mCurrentTabSectionViewType.equals("subtabs")) {
			renderSubView(mCurrentControlSectionID);
		} else if (mCurrentTabSectionViewType.equals("dropdown")) {

		}

	}

	/**
	 * @param currentTopSection
	 *            the section ID
	 * @param sectionOrdinal
	 *            is the relative index of the section in that control's list of
	 *            sections
	 * @param viewType
	 * @param url
	 *            is the dynamic widget's URL or empty string
	 * @param sectionTag
	 *            is the map of info associated with the key currentTopSection
	 * @param mViewChildren
	 *            is the custom control's list of sections
	 */
	public void changeTab(String currentTopSection, String sectionOrdinal,
			String viewType, String url,
			Hashtable<Integer, String> sectionTag,
			Hashtable<String, PMRootControlView> mViewChildren) {
		// Runs the collector before the previous content is dropped and the new content is built.
		System.gc();

		mContentLayout.removeAllViews();

		// Hides any open soft keyboard before the section switches.
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(mContentLayout.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		// The rows below the one that holds this section show other sections' subtabs.
		int depth = mRootSectionView.getViewSectionBelongsTo(currentTopSection).getViewDepth();
		// Example: the section is in the root row, depth 0, and the area holds three rows.
		// removeViewAt(1) runs twice, leaving only the root row.
		while (mControlSectionsLayout.getChildCount() > depth + 1) {
			mControlSectionsLayout.removeViewAt(depth + 1);
		}

		if (viewType.equals("subtabs")) {

			PMSectionTabView subTabView = (PMSectionTabView) mRootSectionView
					.getChildView(currentTopSection);

			// The subtab row goes in at the index equal to its depth, just below the row that was
			// kept.
			int subTabViewDepth = subTabView.getViewDepth();
			mControlSectionsLayout
					.addView(subTabView, subTabViewDepth);
			Hashtable<Integer,String> subTabSectionTag = subTabView.getCurrentSectionTag();
			// Reads the section currently selected in the new subtab row, so the content shown is
			// that of the nested selection.
			String subTabCurrentSection = subTabSectionTag.get(PM.viewTags.TabSectionView);
					
			String subTabSectionOrdinal = subTabSectionTag.get(PM.viewTags.TabSectionView_Ordinal);
			
			String subTabViewType = subTabSectionTag.get(PM.viewTags.TabSectionView_ViewType);
			
			String subTabURL = subTabSectionTag.get(PM.viewTags.TabSectionView_ViewURL);
			// Passes null for mViewChildren. The recursive call ends once the child's type is no
			// longer "subtabs", or at a subtab row with no section to show.
			if (subTabCurrentSection != null)
				changeTab(subTabCurrentSection, subTabSectionOrdinal, subTabViewType, subTabURL, subTabSectionTag,null);
		}
		else if(viewType.equals("dropdown")) {
			
		}
		else if (viewType.equals("dynamic")) {
			PMLog.v("dynamic view");
			// A cached view for this URL is reused; otherwise a new build is started.
			View linDyna = mDynamicSectionsLinearLayouts.get(url);
			if (linDyna == null) // Make sure that the layout does not exist
									// already
			{
				showProgress(4, this);
				setBusyLoad(true);
				currentDynamicURL = url;

				// An empty URL is broadcast while the new layout is built. The permission limits
				// delivery to receivers that hold ACCESS_DYNAMIC_REFRESH.
				Intent inte = new Intent("SetDynamicUrllcf");
				inte.putExtra("url", "");
				sendBroadcast(inte, Manifest.permission.ACCESS_DYNAMIC_REFRESH);
				// This receiver has no dynamicViewRec, so on an "addview" broadcast it only
				// attaches the shared dynamic view and unregisters.
				dynIntentReceiver rec = new dynIntentReceiver();
				IntentFilter intentFilter = new IntentFilter("addview");
				registerReceiver(rec, intentFilter);
				// Both branches start a new low-priority thread for the URL. When a build is still
				// running, that build's final broadcast is cancelled first with require(false).
				if(!addDynamicView.isAlive()) {
					PMLog.v("Add dynamicview called");
				addDynamicView = new mSuccessSection();
				addDynamicView.setURL(url);
				addDynamicView.setSectionID(currentTopSection);
				addDynamicView.setDaemon(false);
				addDynamicView.setPriority(Thread.MIN_PRIORITY);
					addDynamicView.start();
				
				}
				else {
					PMLog.v("Add dynamicview alive called");
					addDynamicView.require(false);
					addDynamicView = new mSuccessSection();
					addDynamicView.setURL(url);
					addDynamicView.setSectionID(currentTopSection);
					addDynamicView.setDaemon(false);
					addDynamicView.setPriority(Thread.MIN_PRIORITY);

					addDynamicView.start();

				}
			} else {
				// The cached view is shown at once, and the URL is broadcast so the parts that
				// follow the dynamic URL know which layout is on screen.
				Intent inte = new Intent("SetDynamicUrllcf");
				inte.putExtra("url", url);

				sendBroadcast(inte, Manifest.permission.ACCESS_DYNAMIC_REFRESH);

				currentDynamicURL = url;

				mContentLayout.removeAllViews();

				mContentLayout.addView(linDyna, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				// The action carries the URL, so only the refresh listeners for this layout
				// respond.
				Intent adsRefreshIntent = new Intent("ADSRefreshlcf"+url);
				sendBroadcast(adsRefreshIntent);
				setBusyLoad(false);

			}

			// The section's cached wrapper, if any, is added below the dynamic view. Without one,
			// GetSubSections runs with type "dynamic", which builds no content and leaves progress
			// alone.
			LinearLayout current = mTopSectionsLinearLayouts
					.get(currentTopSection);
			if (current == null) {

				new GetSubSections().execute(viewType, currentTopSection);

			} else {

				mContentLayout.addView(current, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		} else {
			PMLog.v("Non dynamic view");
			// dynamicView is set to null just before it is tested below, so removeIntents is never
			// called on this path.
			dynamicView = null;

			LinearLayout current = mTopSectionsLinearLayouts
					.get(currentTopSection);
			if (current == null) {

				// Uncached sections are built as "view1", whatever viewType was passed.
				new GetSubSections().execute("view1", currentTopSection);
			} else {

				mContentLayout.removeAllViews();

				mContentLayout.addView(current, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				PMLog.e("LOG== GET AD CALLED");

			}

			// An empty URL marks that no dynamic section is on screen.
			Intent inte = new Intent("SetDynamicUrllcf");
			inte.putExtra("url", "");

			sendBroadcast(inte, Manifest.permission.ACCESS_DYNAMIC_REFRESH);

			if (dynamicView != null)
				dynamicView.removeIntents(this);

		}

		// Records a page view for the section just left. timeSpent is in whole seconds since the
		// last start time; for example, 125400 ms gives "125".
		boolean online = PMConfig.isOnline(this);
		long currentTime = System.currentTimeMillis();
		JSONObject event = new JSONObject();
		try {
			event.put("timestamp",
					String.valueOf(currentTime / 1000));
			event.put("event", "pageView");
			event.put("timeSpent",
					String.valueOf((currentTime - getStartTime()) / 1000));
			event.put("type", "root");
			event.put("online", online ? "1" : "0");
			event.put("sectionID", currentTopSection);
			event.put("providerName", "editorial");
			event.put("viewType", "view1");
			event.put("ordinal", sectionOrdinal);
			event.put("component", "core");
		} catch (JSONException e) {
			PMLog.e("JSON Error", e);
		}

		PMAnalyticsStore.instance().addEvent(event);
		// Restarts the timer so the next page view measures from this switch.
		setStartTime(currentTime);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PMLog.v("Resuming dashboard");
		// Broadcasts the dynamic URL on screen again on return, the counterpart of the empty URL
		// sent in onPause.
		Intent inte = new Intent("SetDynamicUrllcf");
		inte.putExtra("url", currentDynamicURL);
		sendBroadcast(inte, Manifest.permission.ACCESS_DYNAMIC_REFRESH);
	}

	@Override
	protected void onStart() {
		super.onStart();
		PMLog.v("checking dirty");
		// A dirty flag, set for example after the bookmarks screen returns OK, triggers a content
		// refresh when the screen is shown again.
		if (isDirty()) {
			refresh();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the helper threads first: the update thread is marked dead and the image thread is
		// told to stop and interrupted.
		blockQ = null;
		if (th != null) {
			th.setDead(true);
		}
		this.mImageThread.keepRunning = false;
		this.mImageThread.interrupt();
		super.onDestroy();
		PMLog.e("ONDestroy Called");
		PMLog.saveDebugLog(this, "debug_file");
		// Unregisters both receivers registered in onCreate and broadcasts an empty dynamic URL.
		unregisterReceiver(receiver);
		Intent inte = new Intent("SetDynamicUrllcf");
		unregisterReceiver(analyticsReceiver);
		inte.putExtra("url", "");
		sendBroadcast(inte, Manifest.permission.ACCESS_DYNAMIC_REFRESH);
		if (this.dynamicView != null) {
			this.dynamicView.removeIntents(PMDashBoardActivity.this);
			PMCreateDynamicView.clearScoreboards();
			this.dynamicView = null;
		}
		// The static caches are cleared and set to null, and the process is then ended, so the
		// next launch starts with empty statics.
		PMMobileReqRes.clearDynamicStack();
		mDynamicSectionsLinearLayouts.clear();
		mDynamicSectionsLinearLayouts = null;
		mContentLayout.removeAllViews();
		mContentLayout = null;
		mTopSectionsLinearLayouts.clear();
		mTopSectionsLinearLayouts = null;
		mSubSectionsPMDashBoardLists.clear();
		mSubSectionsPMDashBoardLists = null;
		System.gc();
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	@Override
	protected void onPause() {
		// The empty URL is broadcast before the superclass pauses the activity.
		Intent inte = new Intent("SetDynamicUrllcf");
		inte.putExtra("url", "");
		sendBroadcast(inte, Manifest.permission.ACCESS_DYNAMIC_REFRESH);
		super.onPause();
	}

	public void setDynamicURL(String url) {
		currentDynamicURL = url;
	}

	/**
	 * Lets outside code cache a dynamic view under its URL, so changeTab reuses it.
	 */
	public void addDynamicView(String url, View dynView) {
		mDynamicSectionsLinearLayouts.put(url, dynView);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Records the page view of the section on screen when the activity stops. The start time
		// is not reset here.
		boolean online = PMConfig.isOnline(this);
		long currentTime = System.currentTimeMillis();
		JSONObject event = new JSONObject();
		try {
			event.put("timestamp",
					String.valueOf(currentTime / 1000));
			event.put("event", "pageView");
			event.put("timeSpent",
					String.valueOf((currentTime - getStartTime()) / 1000));
			event.put("type", "root");
			event.put("online", online ? "1" : "0");
			event.put("sectionID", mRootSectionView.getCurrentSection());
			event.put("providerName", "editorial");
			event.put("viewType", "view1");
			event.put("ordinal", mRootSectionView.getCurrentSectionOrdinal());
			event.put("component", "core");
		} catch (JSONException e) {
			PMLog.e("JSON Error", e);
		}

		PMAnalyticsStore.instance().addEvent(event);
	}

	/**
	 * Reports whether the stub query returned a list at all, whatever its size.
	 */
	private boolean sectionHasArticles(String secID) {
		ArrayList<Hashtable> allArticleStubsBySection = fetchEditorialModelsArray(
				mArticleStubsBySectionQuery, new String[] { secID },
				"undeletedArticleStubsBySection");
		return allArticleStubsBySection != null;
	}

	/**
	 * The onCreate method is called when the activity is started it sets the
	 * query strings, sets up listeners
	 */
	@Override
	public void onCreate(Bundle icicle) {
		// Ad partner and site IDs are set before any view is created.
		if (PM.ADMARVEL_ENABLED) {
			AdMarvelDisplayContext.setPartnerAndSiteId("", "");
		}
		stockAddedReceiver stockRec = new stockAddedReceiver();
		registerReceiver(stockRec, new IntentFilter("StockAddedlcf"));
		// Installs the crash handler for every thread started after this point.
		Thread.setDefaultUncaughtExceptionHandler(new PMCustomExceptionHandler());
		// The image thread must have its queue and context set before start.
		this.mImageThread.setQ(blockQ);
		this.mImageThread.setContext(this);
		this.mImageThread.start();
		PMLog.readInDebug(this, "debug_file");
		this.receiver = PMMobileReqRes
				.registerDynamicUpdateReceiver(PMDashBoardActivity.this);

		// Receivers and threads above are set up before the superclass's onCreate; mSettings is
		// read only after it.
		super.onCreate(icicle);
		this.analyticsReceiver = new PMAnalyticsReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"AnalyticsEvalcf");
		this.registerReceiver(analyticsReceiver, intentFilter);

		this.showProgress(4, this);
		mAutoUpdatesOn = mSettings.getBoolean("autoUpdateContent", true);
		// Query texts are loaded before GetTabSections, which uses them in the background.
		mArticleStubsBySectionQuery = getText(
				R.sqlquery.ArticleStubsBySection).toString();
		mEnabledSubsectionsOfSectionQuery = getText(R.sqlquery.EnabledSubsectionsOfSectionFLAT).toString();
		mAllSubsectionsOfSectionQuery = getText(R.sqlquery.SubsectionsOfSectionFLAT).toString();
		mTopParentSectionsQuery = getText(R.sqlquery.EnableTopParentSectionsFLAT).toString();
		mSectionByIDQuery = getText(R.sqlquery.SectionByIdFLAT).toString();
		mSectionID = "0";
		setContentView(R.layout.dashboard);

		mainContainer = ((LinearLayout) findViewById(R.id.main_container));

		mControlSectionsLayout = ((LinearLayout) mainContainer
				.findViewById(R.id.tab_sections_layout));

		mContentLayout = ((LinearLayout) findViewById(R.id.content_layout));

		mContentLayout.setPadding(0, 0, 0, 0);

		// The caches and layouts are set here, before GetTabSections, because its onPostExecute
		// writes to them.
		mCurrentControlSectionID = NO_SECTION_SELECTED;
		mTopSectionsLinearLayouts = new Hashtable<String, LinearLayout>();
		mSubSectionsPMDashBoardLists = new Hashtable<String, ListView>();
		mDynamicSectionsLinearLayouts = new Hashtable<String, View>();

		contentChanged changeListener = new contentChanged();

		registerReceiver(changeListener, new IntentFilter(
				"RefreshEditoriallcfComplete"));	
		// Starts with an empty builder; onDestroy removes its intents.
		dynamicView = new PMCreateDynamicView();
		th = new PMDynamicUpdateThread();
		th.setContext(this);
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
		// Flex Layouts Updated
		PMFlexLayoutUpdateReceiver layoutRecv = new PMFlexLayoutUpdateReceiver();
		IntentFilter layoutFilter = new IntentFilter("UpdateDynamicLayoutlcf");
		registerReceiver(layoutRecv, layoutFilter);
		
		// Started last, after every layout and cache it uses exists.
		new GetTabSections().execute();
	}// end onCreate

	@Override
	public void init() {
		PMLog.v("Init called DashBoardActivity ");
	}

	/**
	 * Collects typed keys; the sequences "polarx" and "loglog123" open the
	 * debug screen or mail the debug logs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Maps the key code to the label printed on the key, so letters and digits can be matched.
		KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
		typedDebugCode = typedDebugCode + map.getDisplayLabel(keyCode);
		// Keeps the keys while they form a substring of either code. For example, "lar" is kept
		// and "px" resets. Matching is case-insensitive.
		if (!"polarx".contains(typedDebugCode.toLowerCase())
				&& !"loglog123".contains(typedDebugCode.toLowerCase())) {
			typedDebugCode = "";
		}
		if ("polarx".equalsIgnoreCase(typedDebugCode)
				|| "loglog123".equalsIgnoreCase(typedDebugCode)) {
			if ("polarx".equalsIgnoreCase(typedDebugCode)) {
				Intent pmIntent = new Intent(this, PMDebugActivity.class);
				startActivity(pmIntent);
			} else {
				// The logs are mailed off the main thread. Looper.prepare lets Toast.makeText be
				// called from this thread.
				Thread debugThread = new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						Vector log = PMLog.getEventLog();
						StringBuilder logs = new StringBuilder();
						int i;
						// The event log is appended newest first, walking the vector from its end.
						for (i = log.size() - 1; i >= 0; i--) {
							logs.append((String) log.get(i) + "\n");
						}
						String html = "<html><head></head><body><div class=\"wrapper\">"
								+ logs.toString() + "</wrapper></body></html>";
						CharSequence css = "<!-- "
								+ PMDashBoardActivity.this.getText(R.string.debug_css) + " -->";
						StringBuffer sbCSS = new StringBuffer(css);
						html = PMHtmlGenerator.injectCSStoHtml(html, sbCSS);
						PMMobileReqRes.sendDebugEmail(
								PMDashBoardActivity.this.getString(R.string.debug_email),
								html, "debugLog.html", "Android Debug log");
						Vector fileLines = PMLog.readInFile(PMDashBoardActivity.this,
								"/sdcard/filename.polar");
						// Each file is mailed only when readInFile returns lines.
						if (fileLines != null) {
							StringBuilder fileText = new StringBuilder();
							for (i = fileLines.size() - 1; i >= 0; i--) {
								fileText.append((String) fileLines.get(i) + "\n");
							}
							PMMobileReqRes.sendDebugEmail(
									PMDashBoardActivity.this.getString(R.string.debug_email),
									fileText.toString(), "stackTrace.txt", "Android Stacktrace file");
							fileLines.clear();
						}
						fileLines = PMLog.readInFile(PMDashBoardActivity.this,
								PMDashBoardActivity.this.getFilesDir() + "/debug_service_file");
						if (fileLines != null) {
							StringBuilder fileText = new StringBuilder();
							for (i = fileLines.size() - 1; i >= 0; i--) {
								fileText.append((String) fileLines.get(i) + "\n");
							}
							PMMobileReqRes.sendDebugEmail(
									PMDashBoardActivity.this.getString(R.string.debug_email),
									fileText.toString(), "serviceDebug.html", "Android Service debug file");
						}
						Toast.makeText(PMDashBoardActivity.this, "Debug email sent",
								Toast.LENGTH_LONG).show();
					}
				};
				debugThread.start();
			}
		}
		// The superclass decides whether the key is handled, so the back key is tracked and acts
		// on key up.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * start loading
	 */
	public void startLoading() {

		setLoading(true);
	}

	/**
	 * stop loading
	 */
	public void endLoading() {
	}

	/**
	 * builds the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		super.onCreateOptionsMenu(pMenu);

		// Menu IDs 10001 to 10012 are matched in onOptionsItemSelected and onPrepareOptionsMenu.
		MenuItem pItem = pMenu.add(Menu.NONE, 10005,
				Menu.CATEGORY_SECONDARY, R.string.feedback);
		pItem.setAlphabeticShortcut('f');

		pItem.setIcon(android.R.drawable.ic_dialog_email);
		SubMenu menuSettings = pMenu.addSubMenu(Menu.NONE,
				10003, Menu.CATEGORY_SECONDARY, R.string.menu_auto_updates);

		menuSettings.setIcon(android.R.drawable.ic_menu_set_as);
		pItem = menuSettings.add(Menu.NONE, 10009,
				Menu.CATEGORY_SECONDARY, R.string.menu_auto_update_on).setCheckable(true);
		// The checkbox shows the stored setting, which defaults to on.
		mAutoUpdatesOn = mSettings.getBoolean("autoUpdateContent", true);
		pItem.setChecked(mAutoUpdatesOn);

		pMenu.add(Menu.NONE, 10001, Menu.CATEGORY_SECONDARY, R.string.menu_bookmarks);
		pMenu.add(Menu.NONE, 10002, Menu.CATEGORY_SECONDARY, R.string.menu_section_settings);
		pMenu.add(Menu.NONE, 10012, Menu.CATEGORY_SECONDARY, R.string.send_app_friend);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		boolean returnValue = true;

		Intent pmIntent = null;

		switch (pItem.getItemId()) {
		case 10001:
			pmIntent = new Intent(this, PMBookmarkedActivity.class);
			// Request codes 3 and 4 are handled in onActivityResult.
			this.startActivityForResult(pmIntent, 3);

			break;
		case 10002:
			// go to the section settings activity
			pmIntent = new Intent(this, PMSectionSettingsActivity.class);
			this.startActivityForResult(pmIntent, 4);
			break;
		case 10005:
			SpannableStringBuilder feedbackBody = new SpannableStringBuilder("");
			this.startEmailIntent(new String[] { ""
					+ getText(R.string.feedback_email_address_to) + ","
					+ getText(R.string.feedback_email_address_cc) }, ""
					+ getText(R.string.feedback_email_subject), feedbackBody,
					"plain/text", "Send feedback mail...");
			break;
		case 10009:
			SharedPreferences.Editor editor = mSettings.edit();
			// Reads the old value and stores its negation. The thread passes !mAutoUpdatesOn, the
			// new value: an old value of true stores false and passes false to the database.
			mAutoUpdatesOn = mSettings.getBoolean("autoUpdateContent", true);
			editor.putBoolean("autoUpdateContent", !mAutoUpdatesOn);

			editor.commit();
			Thread t = new Thread() {
				@Override
				public void run() {
					dbAccess.setAutoUpdates(!mAutoUpdatesOn);
				}
			};
			t.start();
			break;

		case 10012:
			SpannableStringBuilder friendBody = new SpannableStringBuilder(
					getText(R.string.send_app_body)).append(' ').append(
					getText(R.string.app_link));

			this.startEmailIntent(new String[] { "" }, getText(R.string.app_name)
					+ " -- ", friendBody, "message/rfc822",
					"Send to friend mail...");
			break;

		default:
			returnValue = super.onOptionsItemSelected(pItem);
			break;

		}
		return returnValue;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		super.onPrepareOptionsMenu(pMenu);

		// Runs each time the menu opens, so the title and check mark follow the stored setting.
		pMenu.findItem(10005).setEnabled(true);

		mAutoUpdatesOn = mSettings.getBoolean("autoUpdateContent", true);
		MenuItem pItem = pMenu.findItem(10009);
		pItem
				.setTitle(mAutoUpdatesOn ? R.string.menu_auto_update_on
						: R.string.menu_auto_update_off);
		pItem.setChecked(mAutoUpdatesOn);

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Bookmarks may have changed, so the screen is only marked dirty; onStart refreshes
			// it.
			case 3:
				this.setDirty(true);
				break;
			case 4:

				// After the section settings screen returns OK, a RefreshTask is started from a
				// separate thread.
				Thread th = new Thread() {
					@Override
					public void run() {
						(new RefreshTask()).execute();
					}
				};
				th.start();

				break;
			case 5:
				this.refresh();

				break;
			default:
				break;
			}

		} else {

			// Any other result from section settings still triggers a refresh.
			switch (requestCode) {
			case 4:

				this.refresh();

				break;

			default:
				break;
			}

		}

	}

	@Override
	public void refresh() {
		// Asks for a content refresh by broadcast. When RefreshEditoriallcfComplete arrives,
		// contentChanged calls rebuildContentSections.
		sendBroadcast(new Intent("RefreshEditoriallcf"));
	}

	/**
	 * Clears the cached section layouts and lists and rebuilds the section tabs, which may have
	 * changed, and the current section; called when the editorial content has been refreshed.
	 */
	public void rebuildContentSections() {
		// The caches are cleared so the sections are built fresh from the refreshed data and do
		// not reuse stale lists.
		mTopSectionsLinearLayouts.clear();
		mSubSectionsPMDashBoardLists.clear();
		// Keeps the current section so the rebuilt control opens on it.
		mCurrentControlSectionID = mRootSectionView.getCurrentSection();
		mControlSectionsLayout.removeAllViews();
		new GetTabSections().execute();
	}
	

	@Override
	public void openFinance(Hashtable sectionTag, String url, boolean isLoading) {
		// Passes the finance activity class and SQL collection to the superclass's form of this
		// method.
		super.openFinance(sectionTag, url, isLoading, PMFinanceActivity.class, PMIDCollections.sqlCollection);

	}

	@Override
	public void setBusyLoad(boolean busy) {
		// Ties the busy state to the main progress view.
		super.setBusyLoad(busy, R.id.progress_main);
	}
	
	/**
	 * These delegate to mRootSectionView, so they need GetTabSections to have finished.
	 */
	public String getCurrentSection() {
		return mRootSectionView.getCurrentSection();
	}
	public String getCurrentSectionOrdinal() {
		return mRootSectionView.getCurrentSectionOrdinal();
	}
	
	public Hashtable<Integer,String> getCurrentSectionTag() {
		return mRootSectionView.getCurrentSectionTag();
	}
	

}// end class PMDashBoardActivity
