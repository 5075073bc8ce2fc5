/*
 * Wraps a Twitter client and builds a share button. The field client starts with null credentials.
 * loginTwitter replaces it, and search and status calls go to whichever client is current. The
 * button opens a dialog for a username, password and comment. Its share button posts through a
 * separate client made from those inputs, leaving the field client as it was.
 */
package com.velvotro.android.sharing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Hashtable;
import java.util.List;

public class PMTwitter {
	
	/**
	 * Until loginTwitter is called, this client holds null name and password.
	 */
	Twitter twitter;
	String _url;

	public PMTwitter() {
		twitter = new Twitter(null, null);
	}
	
	public List<Twitter.Status> getSearchResults(String keywords) {
		return twitter.search(keywords);
	}
	
	public void sendTweet(String tweetStr) {
		twitter.setStatus(tweetStr);
	}
	
	public void loginTwitter(String name, String password) {
		// The previous client is dropped, not updated.
		twitter = new Twitter(name, password);
	}
	
	public ImageView getTwitter(final Context context, final Hashtable resourceIDS, String url)
	{
		// Click handlers read this field at click time, so buttons from one instance share the
		// latest URL.
		_url = url;
		ImageView mTwitterbutton;
		mTwitterbutton = new ImageView(context);
		mTwitterbutton.setImageResource((Integer)resourceIDS.get("TWITTER_BUTTON"));
		mTwitterbutton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mTwitterbutton.setFocusable(true);
		mTwitterbutton.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() 
		{
	        public void onFocusChange(View v, boolean hasFocus) 
	        {
	        	if (hasFocus) 
	            	v.setBackgroundColor (Color.YELLOW);
	            else
	            	v.setBackgroundColor (Color.TRANSPARENT);
	       }
		});
		
		mTwitterbutton.setOnClickListener (new View.OnClickListener() 
		{
	        public void onClick(View v) 
	        {
	        	final Dialog dialog = new Dialog(context);
		        final LayoutInflater inflater = LayoutInflater.from(context);
		        LinearLayout popup = (LinearLayout)inflater.inflate((Integer)resourceIDS.get("SHARE_POPUP_LAYOUT"), null, false);
		        
				Button btn = (Button)popup.findViewById((Integer)resourceIDS.get("SHARE_BTN"));
				
				final EditText username = (EditText)popup.findViewById((Integer)resourceIDS.get("SHARE_POPUP_USERNAME"));
				
				final EditText password = (EditText)popup.findViewById((Integer)resourceIDS.get("SHARE_POPUP_PASSWORD"));				
				
				final EditText comment = (EditText)popup.findViewById((Integer)resourceIDS.get("SHARE_POPUP_COMMENT"));
				
				btn.setText(context.getText((Integer)resourceIDS.get("TWITTER_BUTTON_TEXT")));
				btn.setOnClickListener(new View.OnClickListener() 
				{
				      public void onClick(View v)
				      {
						  // A local client is used here, so signing in through the popup does not
						  // change the twitter field. No try/catch wraps this, so an exception
						  // leaves the click handler.
						  Twitter twitter = new Twitter(username.getText().toString(), password.getText().toString());
						  // The status is the comment, a space and the URL, for example "Nice
						  // read" and "U" give "Nice read U".
						  twitter.setStatus(comment.getText().toString() + " " + _url);
				      }
				});
				
		        // The window feature must be requested before setContentView, as Android requires.
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialog.setContentView(popup);
		        dialog.show();
	        }
		});
	
		return mTwitterbutton;
	}


}
