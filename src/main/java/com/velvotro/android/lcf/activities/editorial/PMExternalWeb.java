/*
 * Loads the page named by the "viewURL" intent extra into the article_page web view, and its
 * client opens followed links in that same view.
 */
package com.velvotro.android.lcf.activities.editorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.lcf.R;

/**
 * Shows the web page given by the "viewURL" extra in a web view.
 */
public class PMExternalWeb extends PMActivity
{
 
	private WebView mPageWebView;
	private ScrollView mScrollLayout;
	private LayoutInflater mInflater;
	private LinearLayout mPageLayout;
	private String URL = "";
	private PMWebViewClient mWebViewClientInstance;

	@Override
	protected void onCreate( Bundle icicle )
	{
		super.onCreate( icicle );
		
		mWebViewClientInstance = new PMWebViewClient();
		mInflater = LayoutInflater.from( this );
		// Set before setContentView so the fullscreen theme applies to the views inflated from
		// article_page.
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// The launching intent must carry extras, since getExtras returns null when there are
		// none.
		URL = getIntent().getExtras().getString( "viewURL" );
        setContentView(R.layout.article_page);
        mScrollLayout 	 =(ScrollView)findViewById( R.id.page_scroll );
        mPageLayout      =(LinearLayout)mScrollLayout.findViewById( R.id.page_layout );
        mPageWebView     =(WebView)mPageLayout.findViewById( R.id.page_content );
        
        // The client is set before loadUrl, so links followed from the first page also go through
        // it.
        mPageWebView.setWebViewClient( mWebViewClientInstance );
        mPageWebView.loadUrl( URL );
           
	}
	
	@Override
	public void init()
	{
		
	}		

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	
	/**
	 * Keeps followed links inside the web view.
	 */
	private class PMWebViewClient extends WebViewClient
	{
		/*
		 * (non-Javadoc)
		 * 
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
	
			// Returning true after loading the link here keeps navigation in this view instead of
			// handing it to another app.
			view.loadUrl( url );
			return true;
		}
	}	
	
	@Override
	public void setBusyLoad( boolean pBusy )
	{
		super.setBusyLoad( pBusy, R.id.progress_main );
	}

}
