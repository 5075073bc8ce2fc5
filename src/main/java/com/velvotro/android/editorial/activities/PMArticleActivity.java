/*
 * Shows one editorial article in a WebView inside a scroll view. onCreate reads the article id,
 * section id, bookmark flag and resource id map from the intent, then starts LoadArticleTask. In
 * the background, that task reads the article stub, its bodies and its image stubs from the local
 * model store. It asks a sync point for the bodies when none are stored, and downloads any missing
 * image into app-private storage. On success onPostExecute renders the bodies through an HTML
 * template and marks the article read; on failure it shows dialog 2. The options menu toggles the
 * bookmark or opens a share email, and these actions and onStop append JSON events to the shared
 * analytics store.
 */
package com.velvotro.android.editorial.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.velvotro.android.ads.entry.PMGetAds;
import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PMConfig;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.network.PMMobileReqRes;
import com.velvotro.android.resources.PMHtmlGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view, query, text and template is found through resourceIDTable by name and cast to
 * Integer, so the table must be filled in onCreate before the task, the menu or setLayoutFromArray
 * run.
 */
public class PMArticleActivity extends PMArticlesContainerActivity {

	private LinearLayout mPageLayout;
	private LayoutInflater mInflater;
	private WebView mPageWebView;
	ScrollView mScrollView;
	private ScrollView mScrollLayout;
	/**
	 * Set to 1 in onCreate and not changed in this class; onStop reports it as pageNumber.
	 */
	private int mCurrentPageNumber;
	private ArrayList<String> mContentHTMLPages;
	private int mArticleId;
	/**
	 * Parsed from the stub's totalPages; mTotalPages keeps the same value as the string that
	 * onStop reports.
	 */
	private int mArticlePageCount;
	/**
	 * Each element is a Hashtable whose values are inner Hashtables of column values, which
	 * doInBackground unwraps.
	 */
	private ArrayList<Hashtable> mArticleStub;
	private ArrayList<Hashtable> mArticleBodiesOrderedArray;
	private String mArticleStubID;
	/**
	 * Inner stub table of the last stub record read; setLayoutFromArray writes "body" into it and
	 * hands it to the template.
	 */
	private Hashtable articleStubHT;
	private String mTitle;
	private String mDesktopLink;
	private String mAuthor;
	/**
	 * Name of the local file chosen by the last image stub handled; null means the template gets
	 * no image.
	 */
	private String mImageName;
	private String mImageCaption;
	private PMGetAds ads;
	ArrayList<Hashtable> mImageStubsInArticleArray;
	private Hashtable mTopAd;
	private Hashtable mBottomAd;
	private String mSummary;
	private String mPublishTime;
	private String mSectionID;
	private PMWebViewClient mWebViewClientInstance;
	/**
	 * Starts from the intent extra, is replaced by the stored _bookmarked value once the stub
	 * loads, and is flipped by the bookmark menu item.
	 */
	private boolean mBookmarked;
	private String mTotalPages;
	private static final String mimeTypeHTML = "text/html";
	private static final String encodingUTF8 = "utf-8";
	


	public PMArticleActivity() {
	}
	
	public PMArticleActivity(Hashtable resourceIDTable) {
		super(resourceIDTable);
	}

	private Handler mHandler = new Handler();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showRefresh = false; // disable refresh button for this Activity
		PMLog.v("======CREATING ARTICLE ACTIVITY");
		mInflater = LayoutInflater.from(this);
		mBookmarked = false;
		// The theme is set before setContentView, so the inflated layout uses it.
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		Bundle extras = getIntent().getExtras();

		mArticleId = extras.getInt("articleId");
		mSectionID =extras.getString("sectionId");
		mBookmarked = extras.getBoolean("_bookmarked");
		// The "ids" extra must be a HashMap; its entries are copied into a new Hashtable that
		// replaces the inherited table.
		resourceIDTable = new Hashtable(
				(HashMap<Integer, Object>) extras.get("ids"));
		ads=new PMGetAds(this, resourceIDTable);
		
		setResourceIDs(resourceIDTable);
		
		setResourceIDTable(resourceIDTable);
		
		// Both this class and the parent hold an mSectionID, so the parent's copy is set
		// explicitly.
		super.mSectionID= mSectionID;
		mCurrentPageNumber = 1;
		mTotalPages="1";
		mArticleStubID = String.valueOf(mArticleId);
		// The layout must exist before the task starts, because onPreExecute looks up its views.
		setContentView(((Integer) resourceIDTable.get("ARTICLE_LAYOUT")));
		new LoadArticleTask().execute();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// report the page view with the time spent and network state
		boolean online = PMConfig.isOnline(this);
		long now = System.currentTimeMillis();
		JSONObject j = new JSONObject();
		try {
			// Seconds since the epoch, as a string.
			j.put("timestamp", String.valueOf(now / 1000));
			j.put("event", "pageView");
			// Integer seconds since getStartTime(): a start of 1,000,000 ms and a now of 1,045,500
			// ms give "45".
			j.put("timeSpent", String.valueOf((now - getStartTime()) / 1000));
			j.put("type", "article");
			j.put("online", online ? "1" : "0");
			j.put("component", "editorial");
			j.put("sectionID", mSectionID);
			j.put("articleStubID", mArticleStubID);
			j.put("pageNumber", String.valueOf(mCurrentPageNumber));
			j.put("totalPages", mTotalPages);
		} catch (JSONException e) {
			PMLog.e("JSON Error", e);
		}

		// The event is still added if a put failed, holding only the keys put before the failure.
		PMAnalyticsStore.instance().addEvent(j);
	}

	/**
	 * Runs on the UI thread first to find views, then off it to load data into fields, then back
	 * on it to render; the fields are written in the background and read in onPostExecute.
	 */
	public class LoadArticleTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... v) {
			Integer.parseInt(mSectionID);
			String query;
			Boolean e_flag = false;

			query = getText(
					((Integer) resourceIDTable.get("ARTICLE_STUB_BY_ID")))
					.toString();
			// The query text comes from a string resource and is bound to the stub id as its only
			// argument.
			mArticleStub = fetchEditorialModelsArray(query,
					new String[] { mArticleStubID }, "ArticleStubById");

			query = getText(
					((Integer) resourceIDTable.get("ARTICLE_BODY_BY_STUBID")))
					.toString();
			mArticleBodiesOrderedArray = fetchEditorialModelsArray(query,
					new String[] { mArticleStubID }, "ArticleBodiesByArticleStubId");

			// just so we can see if there are any articleBodies in the db...
			if (mArticleBodiesOrderedArray == null) {
				// lets see if runSync Point can update our DB....
				if (!PMMobileReqRes.instance(PMArticleActivity.this,
						resourceIDTable).runSyncPoint(
						"editorial",
						"fullArticleBodies",
						"onDemand",
						String.valueOf(mArticleId),
						PMArticleActivity.this,
						getText(
								(Integer) resourceIDTable
										.get("SYNC_POINT_FLAT")).toString(),
						resourceIDTable)) {
					// A failed sync is the only path that skips the remaining loads and makes the
					// task return false.
					e_flag = true;
				}
			}

			if (!e_flag) {

				query = getText((Integer) resourceIDTable
						.get("IMAGE_STUB_BY_ARTICLESTUB")).toString();
				mImageStubsInArticleArray = fetchEditorialModelsArray(
						query,
						new String[] { String.valueOf(mArticleStubID), },
						"ImageStubsByArticleStubId");

				// A fresh list on each run, so a second run started by init does not append to old
				// pages.
				mContentHTMLPages = new ArrayList<String>();
				ArrayList sectionIDsArray = new ArrayList();

				Object[] keys;
				String key;

				// If several stub records come back, each field keeps the value of the last one
				// read.
				for (Hashtable ht : mArticleStub) {

					keys = ht.keySet().toArray();
					int i = 0, size = keys.length;
					while (i < size) {
						key = (String) keys[i++];
						articleStubHT = (Hashtable) ht.get(key);
						
						
						// Integer.valueOf throws if totalPages is missing or not a number.
						mArticlePageCount=Integer.valueOf((String) articleStubHT.get("totalPages"));
						
						mTitle = (String) articleStubHT.get("title");
						mTotalPages=(String) articleStubHT.get("totalPages");
						mAuthor = (String) articleStubHT.get("author");
						mSummary = (String) articleStubHT.get("summary");
						sectionIDsArray.add((String) articleStubHT
								.get("sectionIDs"));
						mPublishTime = PMStringHelper
								.getDate((String) articleStubHT
										.get("publishTime"), false);
						mDesktopLink = (String) articleStubHT
								.get("desktopLink");
						

						// The stored _bookmarked value must be present; it overrides the flag
						// passed in the intent.
						if (((String) articleStubHT.get("_bookmarked"))
								.equals("1")) {
							mBookmarked = true;
						} else {
							mBookmarked = false;
						}

					}

				}

				query = getText(
						((Integer) resourceIDTable
								.get("ARTICLE_BODY_BY_STUBID"))).toString();
				// The bodies are read again because the sync above may just have stored them; null
				// at this point fails the task even after a successful sync.
				mArticleBodiesOrderedArray = fetchEditorialModelsArray(query,
						new String[] { mArticleStubID },
						"ArticleBodiesByArticleStubId");

				if (mArticleBodiesOrderedArray == null) {
					return false;
				}

				// Each body's "content" is the name of a local file holding that page's HTML,
				// which setLayoutFromArray reads; pages follow the list order, then each table's
				// key order.
				for (Hashtable ht : mArticleBodiesOrderedArray) {

					keys = ht.keySet().toArray();

					for (Object element : keys) {
						key = (String) element;
						Hashtable temp = (Hashtable) ht.get(key);
						mContentHTMLPages.add((String) temp.get("content"));
					}

				}

				// make sure every image of the article is available locally
				if (mImageStubsInArticleArray != null) {

					for (Hashtable ht : mImageStubsInArticleArray) {

						keys = ht.keySet().toArray();

						for (Object element : keys) {
							key = (String) element;

							Hashtable temp = (Hashtable) ht.get(key);
							// Each call overwrites mImageName and mImageCaption, so only the last
							// image stub's image reaches the template.
							handleSingleImageStub(temp);

						}

					}

				}
			}

			return !e_flag;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread with the value doInBackground returned.
			if (result) {
				setLayoutFromArray();
				updateEditorialModel(mArticleId,
						"editorial::articleStub",
						"_read", "1");
			} else {
				// On failure, managed dialog 2 is shown instead of content and the read flag is
				// left unchanged.
				showDialog(2);

			}
			// Pairs with registerTask in onPreExecute and runs on both paths.
			unregisterTask(this);
		}

		@Override
		protected void onPreExecute() {
			registerTask(this);
			super.onPreExecute();
			// The views are looked up on the UI thread before loading; setLayoutFromArray repeats
			// a lookup only when a field is still null.
			mScrollLayout = (ScrollView) findViewById((Integer) resourceIDTable
					.get("PAGE_SCROLL"));
			mPageLayout = (LinearLayout) mScrollLayout
					.findViewById((Integer) resourceIDTable.get("PAGE_LAYOUT"));
			mPageWebView = (WebView) mPageLayout
					.findViewById((Integer) resourceIDTable.get("PAGE_CONTENT"));
			mWebViewClientInstance = new PMWebViewClient(PMArticleActivity.this, resourceIDTable);
			mPageWebView.setWebViewClient(mWebViewClientInstance);
			
			

		}
	}


	@Override
	public void init() {
		// Starts a new task each time, since one AsyncTask instance can execute only once.
		new LoadArticleTask().execute();
	}

	
	/**
	 * Picks one image size for a stub, records its file name and caption, and downloads the file
	 * if it is not already stored.
	 */
	private void handleSingleImageStub(Hashtable imageStubHT) {
		String id;

		id = (String) imageStubHT.get("id");
		// Both flags must be present as strings; "1" means that size can be fetched.
		boolean hasMedium = ((String) imageStubHT.get("hasMedium"))
				.equals("1");
			boolean hasThumb = ((String) imageStubHT.get("hasThumb"))
					.equals("1");
		mImageCaption = (String) imageStubHT.get("caption");
	
		// Medium wins over thumb: id 42 with both flags "1" gives imageStub_m_42.jpg, and with
		// only hasThumb gives imageStub_t_42.jpg.
		if (hasMedium || hasThumb) {
			// we have at least one
			mImageName = "imageStub" + (hasMedium ? "_m_" : "_t_") + id
					+ ".jpg";
		} else {
			// none of the images associated with this imageStub were
			// able to be acquired
			mImageName = null;
			return;
		}


		try {
			// Opening the file only tests whether it exists; when it does, nothing is downloaded.
			openFileInput(mImageName);
		} catch (FileNotFoundException e1) {
			// not available in our files, lets grab it on the network
			// now we have to add all the required parameters
			List parameters = new ArrayList<BasicNameValuePair>();
			parameters.add(new BasicNameValuePair("id", id));
			// The requested size matches the size letter in the file name.
			parameters.add(new BasicNameValuePair("size", (hasMedium ? "med"
					: "thumb")));

			// lets snag the subHash from the preferences
			SharedPreferences savedPrefs = this.getSharedPreferences(
					"lcfPreferences",
					android.content.Context.MODE_PRIVATE);
			// Null if no subHash was saved; it is passed on unchanged.
			String subHash = savedPrefs
					.getString("subHash", null);

			try {
				PMMobileReqRes pmRRHelper = PMMobileReqRes.instance(
						PMArticleActivity.this, resourceIDTable);
				InputStream tempIStream = pmRRHelper.mobileImageReq(
						parameters, "editorial", "image", subHash);
				try {
					// write the result of the request to a file
					FileOutputStream fos = openFileOutput(mImageName,
							Context.MODE_PRIVATE);

					BufferedOutputStream bufferedFos = new BufferedOutputStream(
							fos, 8192);

					BufferedInputStream bufferedTempStream = new BufferedInputStream(
							tempIStream, 8192);
					// Copies one byte at a time; the 8192-byte buffers keep each call from
					// reaching the underlying streams.
					int read = bufferedTempStream.read();

					while (read != -1) {
						try {
							bufferedFos.write(read);
							read = bufferedTempStream.read();
						} catch (IOException ioe) {
							ioe.printStackTrace();
							// A write error stops the copy, but the partial file is still flushed
							// and closed below.
							break;
						}
					}

					bufferedFos.flush();
					bufferedFos.close();

				} catch (IOException error) {
					e1.printStackTrace();
					error.printStackTrace();
					return;
				}
			} catch (UnknownHostException uhe) {
				// With no reachable host the image is skipped quietly; mImageName stays set, and
				// setLayoutFromArray later clears it when the file is absent.
				return;
			} catch (Exception error) {
				error.printStackTrace();

				return;
			}

		}

	}

	public String getArticleStubID() {
		return mArticleStubID;
	}

	private static final int SEND_ARTICLE_TO_FRIEND_MENU_ID = 10004;
	private static final int BOOKMARK_ARTICLE_MENU_ID = 10006;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/* Called only the first time options menu is displayed. */
		/* To update the menu every time it is displayed, see onPrepareOptionsMenu(Menu). */

		super.onCreateOptionsMenu(menu);
		// The title follows the flag at the time the menu is created; later toggles update the
		// item's title and icon in onOptionsItemSelected.
		menu.add(Menu.NONE, BOOKMARK_ARTICLE_MENU_ID, Menu.CATEGORY_SECONDARY, (Integer) resourceIDTable
				.get(mBookmarked ? "REMOVE_BOOKMARK_TXT" : "BOOKMARK_TXT"));
		menu.add(Menu.NONE, SEND_ARTICLE_TO_FRIEND_MENU_ID, Menu.CATEGORY_SECONDARY, (Integer) resourceIDTable
				.get("SEND_TO_FRIEND_TXT"));
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		// Handle item selection
		switch (item.getItemId()) {
		case BOOKMARK_ARTICLE_MENU_ID:
			String action;
			if (this.mBookmarked) {
				item.setIcon(android.R.drawable.star_big_off);
				updateEditorialModel(mArticleId,
						"editorial::articleStub",
						"_bookmarked", "0");
				this.mBookmarked = false;
				item.setTitle(((Integer) resourceIDTable.get("BOOKMARK_TXT")));
				Toast.makeText(
						this,
						getText((Integer) resourceIDTable
								.get("BOOKMARK_REMOVED_TXT")),
						Toast.LENGTH_SHORT).show();

				// RESULT_OK is set on both add and remove, so the caller can tell that the
				// bookmark state changed.
				setResult(RESULT_OK);
				action = "remove";
			} else {
				item.setIcon(android.R.drawable.star_big_on);
				updateEditorialModel(mArticleId,
						"editorial::articleStub",
						"_bookmarked", "1");
				this.mBookmarked = true;
				item.setTitle(((Integer) resourceIDTable
						.get("REMOVE_BOOKMARK_TXT")));
			
				Toast.makeText(
						this,
						getText((Integer) resourceIDTable
								.get("BOOKMARK_ADDED_TXT")),
						Toast.LENGTH_SHORT).show();
				
				setResult(RESULT_OK);
				action = "add";
		
			}
			
			// The bookmark event is recorded with action add or remove, matching the new state.
			JSONObject j = new JSONObject();
			
			try {
				j.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
				j.put("event", "articleInteraction");
				j.put("type", "bookmark");
				j.put("action", action);
				j.put("articleStubID", mArticleStubID);
				j.put("component", "editorial");	
			} catch (JSONException e) {
				PMLog.e("JSON Error", e);
			}
			
			PMAnalyticsStore.instance().addEvent(j);
			
			break;
		case SEND_ARTICLE_TO_FRIEND_MENU_ID:
			// The click is logged before the email opens; the send is logged only if
			// startEmailIntent reports success.
			sendAppInteractionEvent("sendArticleToFriend", "click", null);

			// The whole title becomes link text pointing at the desktop link.
			SpannableString spanLinkTo = new SpannableString(mTitle);
			spanLinkTo.setSpan(new URLSpan(mDesktopLink), 0, spanLinkTo
					.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			// Body: the link prefix, a space, the linked title, a blank line, then the app body
			// text and the app link.
			SpannableStringBuilder builder = new SpannableStringBuilder(
					getText((Integer) resourceIDTable
							.get("SEND_TO_FRIEND_LINK"))).append(' ').append(
					spanLinkTo).append("\n\n").append(
					getText((Integer) resourceIDTable
							.get("SEND_APP_TO_FRIEND_BODY"))).append(
					getText((Integer) resourceIDTable
							.get("SEND_APP_TO_FRIEND_LINK")));

			// The recipient array holds one empty address; the subject is the app name, " -- ",
			// then the title.
			boolean startEmailResult = startEmailIntent(new String[] { "" },
					((getText((Integer) resourceIDTable.get("app_name"))
							+ " -- " + mTitle)),
					builder, "message/rfc822", "Send to friend mail...");
			if (startEmailResult) {
				sendAppInteractionEvent("sendArticleToFriend", "send", "");
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}


	@Override
	public void refresh() {
		// not implemented for this class.

	}

	@Override
	public void setBusyLoad(boolean isBusy) {
		// Uses the progress bar whose id is stored under PROGRESS_BAR_ID.
		setBusyLoad(isBusy, ((Integer) resourceIDTable.get("PROGRESS_BAR_ID")));

	}

	@Override
	public void hideProgress() {
		super.hideProgress();
	}

	@Override
	public void openFinance(Hashtable newResourceIDs, String quoteId,
			boolean showTitleAndInfo) {

	}

	@Override
	public void showProgress(int timeDelay, Context c) {
		super.showProgress(timeDelay, c);
	}

	/**
	 * Reads each page file in order and reloads the WebView with all pages read so far, so the
	 * last load shows the whole article; for three files the view is loaded three times, the last
	 * time with pages one, two and three.
	 */
	public void setLayoutFromArray() {

		BufferedInputStream is = null;
		String contentInHTML;
		// The bodies read so far, in page order: each load of the WebView shows all of them.
		StringBuilder pages = new StringBuilder();
		for (String filename : mContentHTMLPages) {

			// Looked up lazily in case the fields are still null when this runs.
			if (mScrollLayout == null) {
				mScrollLayout = (ScrollView) findViewById((Integer) resourceIDTable
						.get("PAGE_SCROLL"));

			}
			if (mPageLayout == null) {
				mPageLayout = (LinearLayout) mScrollLayout
						.findViewById((Integer) resourceIDTable
								.get("PAGE_LAYOUT"));

			}
			if (mPageWebView == null) {
				mPageWebView = (WebView) mPageLayout
						.findViewById((Integer) resourceIDTable
								.get("PAGE_CONTENT"));

			}
			if (mWebViewClientInstance == null){
				mWebViewClientInstance = new PMWebViewClient(this, resourceIDTable);
				mPageWebView.setWebViewClient(mWebViewClientInstance);
			}
			
						
			byte[] bytearr = new byte[1024];
			// Stays empty if the file cannot be read, so that page adds nothing to the body.
			String readbuffer = "";
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			int amountReadInFile;
			try {
				FileInputStream fis = openFileInput(filename);
				is = new BufferedInputStream(fis, 8192);

				// The file is read in 1024-byte chunks and decoded whole, so that no character
				// is split between two chunks.
				while ((amountReadInFile = is.read(bytearr)) != -1) {
					bytes.write(bytearr, 0, amountReadInFile);

				}
				readbuffer = bytes.toString(encodingUTF8);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

			}

			String cssText = getText((Integer) resourceIDTable
					.get("RAW_CSS_LAYOUT")).toString();
			// The CSS is wrapped in HTML comment markers before it is injected into the page.
			cssText = "<!-- " + cssText + " -->";

			StringBuffer cssBuffer = new StringBuffer(cssText);

			// The image file is checked again on each page; if the download did not leave it in
			// storage, the name is cleared and no image is passed.
			if (mImageName != null) {
				try {
					openFileInput(mImageName);
				} catch (FileNotFoundException e1) {
					mImageName = null;

				}
			}

			// The stub table is reused as the template data; its "body" holds the pages so far.
			pages.append(readbuffer);
			articleStubHT.put("body", pages.toString());

			// A viewType of "twitter" selects the tweet template; null or any other value selects
			// the article template.
			String viewType = (String)articleStubHT.get("viewType");
			InputStream articleIS=null;
			
			if (viewType != null){
				if (viewType.equals("twitter"))
					articleIS=getResources().openRawResource(((Integer) resourceIDTable
						.get("RAW_TWEET_LAYOUT")));
				else
					articleIS=getResources().openRawResource(((Integer) resourceIDTable
							.get("RAW_ARTICLE_LAYOUT")));

			}
			else
				articleIS=getResources().openRawResource(((Integer) resourceIDTable
						.get("RAW_ARTICLE_LAYOUT")));
			
			// A new template stream is opened for each page and passed to the generator with the
			// stub table, image, caption and ad tables.
			contentInHTML = PMHtmlGenerator.injectBodyIntoHtmlGeneric(
					articleStubHT, mImageName, mImageCaption, this.mTopAd,
					this.mBottomAd, articleIS);

			contentInHTML = PMHtmlGenerator.injectCSStoHtml(contentInHTML,
					cssBuffer);
			
			// The listener only sets its own flag the first time a picture is drawn.
			mPageWebView.setPictureListener(new WebView.PictureListener() {
				
				boolean loadads =false;
				
				@Override
				public void onNewPicture(WebView view, Picture picture) {
					if (!loadads){
						loadads= true;
					}
				
				}
			});
		
			// With a null base URL, each load replaces the previous content of the WebView.
			mPageWebView.loadDataWithBaseURL(null, contentInHTML,mimeTypeHTML, encodingUTF8, null);

			
			// One empty, centred horizontal row is added to the page layout for each page.
			LinearLayout tempLayout = new LinearLayout(PMArticleActivity.this);
			tempLayout.setOrientation(LinearLayout.HORIZONTAL);
			tempLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			mPageLayout.addView(tempLayout);

		}

		// After all pages are loaded, the view returns to the top.
		mScrollLayout.scrollTo(0, 0);

	}

	/**
	 * Builds an appInteraction event for the email method under component core and adds it to the
	 * analytics store.
	 */
	private void sendAppInteractionEvent(String type, String action,
			String email) {
		JSONObject j = new JSONObject();
		try {
			j.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			j.put("event", "appInteraction");
			j.put("type", type);
			j.put("action", action);

			// The email key is written only for "send" actions; the share path passes an empty
			// string there.
			if (action.equals("send")) {
				j.put("email", email);
			}
			
			j.put("method", "email");
			j.put("component", "core");
		} catch (JSONException e) {
			PMLog.e("JSON Error", e);
		}
		
		PMAnalyticsStore.instance().addEvent(j);
	}
}
