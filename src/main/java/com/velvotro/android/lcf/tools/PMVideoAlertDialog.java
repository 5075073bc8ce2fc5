/*
 * Dialog helper that starts PMVideoPlayer with a video URL in the videoURL extra. The View
 * constructor serves playVideoStub, which reads the stub from the view's tag and picks its URL by
 * network type. The URL constructor serves playVideoFlex, which passes the given URL unchanged.
 * saveDoNotShowState stores the state of the doNotShow checkbox in preferences.
 */
package com.velvotro.android.lcf.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;

import com.velvotro.android.config.PMLog;
import com.velvotro.android.lcf.R;

import java.util.Hashtable;

public class PMVideoAlertDialog extends AlertDialog {

	private Context mContext;
	private View videoStubView = null;
	private String mURL = null;
	

	public PMVideoAlertDialog(Context context, View v) {
		super(context);
		mContext = context;
		videoStubView = v;
	}
	
	public PMVideoAlertDialog(Context context,String url) {
		super(context);
		mContext = context;
		mURL = url;
	}
	/**
	 * Method to return the video URL depending on the Network type
	 *
	 * @param stub Hashtable of the videoStub whose URLs need to be chosen
	 * @return the videoURL depending on the type of Network Conection
	 */
	private String getVideoURL(Hashtable stub)
	{
		// The result is an empty string when there is no connection, or when the network is
		// neither Wi-Fi nor mobile. PMVideoPlayer shows dialog 2 instead of playing when it gets
		// an empty URL.
		String videoURL = "";
		
		ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
		
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		
		if (netInfo == null || !netInfo.isConnected())
		{
			return videoURL;
		}
		if( netInfo.getType() == ConnectivityManager.TYPE_WIFI)
		{
			PMLog.v("User has WIFI ON - Using HIGH video quality");
			videoURL = (String) stub.get("highURL");
		}
		else if(netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
		{
			PMLog.v("User has Mobile (4G/3G/2G) ON - Using MEDIUM video quality");
			videoURL = (String) stub.get("lowURL");
		}
		
		return videoURL;
		
	}
	
	/**
	 * Launches a new video playing activity with the URL given to the constructor
	 */
	public void playVideoFlex()
	{
		Intent playerIntent =  new Intent(mContext, PMVideoPlayer.class);
		playerIntent.putExtra("videoURL", mURL);
		mContext.startActivity(playerIntent);
	}
	
	public void saveDoNotShowState()
	{
		// Requires the dialog's content to include the doNotShow checkbox, so call it only once
		// that layout is in place.
		CheckBox doNotShow = ((CheckBox) findViewById(R.id.doNotShow));
        boolean doNotShowState = doNotShow.isChecked();
        
        SharedPreferences settings = mContext.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("videoDoNotShow", doNotShowState);
        // commit writes the videoDoNotShow flag before returning.
        editor.commit();
	}
	
	public void playVideoStub()
	{
        ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		
		((Hashtable)((Hashtable) videoStubView.getTag()).get("editorialDetails")).put("_read", "1"); // Marking the videoStub as read
		PMVideoPlayer videoPlayer = new PMVideoPlayer();
		Intent pmIntent =  new Intent(mContext, videoPlayer.getClass());
		// The tag must be a Hashtable holding an editorialDetails Hashtable. Marking it read above
		// changes that shared tag object itself.
		Hashtable stubInfo = (Hashtable) ((Hashtable) videoStubView.getTag()).get("editorialDetails");
		pmIntent.putExtra("videoURL", getVideoURL(stubInfo));
		mContext.startActivity(pmIntent);
	}

}
