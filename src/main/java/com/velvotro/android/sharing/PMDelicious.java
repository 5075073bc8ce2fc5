/*
 * Builds a focusable image button that opens a share dialog. The dialog's button posts the given
 * URL and the typed comment through PMDeliciousPost, using the username and password typed in the
 * dialog. Every view and text comes from integer resource ids looked up by fixed keys in the
 * supplied Hashtable. The URL is kept in a field and read at click time.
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

import com.velvotro.android.config.PMLog;

import java.util.Hashtable;

public class PMDelicious {

	/**
	 * Click handlers read this field when clicked, so every button from one instance posts the URL
	 * of its latest getDelicious call.
	 */
	String _url;
	
	public ImageView getDelicious(final Context context, final Hashtable resourceIDS, String url) {
		
		_url = url;
		
		ImageView mDeliciousbutton;
		mDeliciousbutton = new ImageView(context);
		// Each resource-id value must be an Integer, or the cast throws.
		mDeliciousbutton.setImageResource((Integer)resourceIDS.get("DELICIOUS_BUTTON"));
		mDeliciousbutton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mDeliciousbutton.setFocusable(true);
		// The button gets a yellow background while focused and a transparent one otherwise.
		mDeliciousbutton.setOnFocusChangeListener( new android.view.View.OnFocusChangeListener() 
		{
	        @Override
				public void onFocusChange(View v, boolean hasFocus) 
				{
	            if (hasFocus) 
	            	v.setBackgroundColor (Color.YELLOW);
	            else
	            	v.setBackgroundColor (Color.TRANSPARENT);
	       }
		});
		
		mDeliciousbutton.setOnClickListener( new View.OnClickListener() 
		{
	        @Override
			public void onClick(View v) 
	        {
		        // A new dialog and popup view are built on every click.
		        final Dialog dialog = new Dialog(context);
		        final LayoutInflater inflater = LayoutInflater.from(context);
		        LinearLayout popup = (LinearLayout)inflater.inflate((Integer)resourceIDS.get("SHARE_POPUP_LAYOUT"), null, false);
		        
				Button btn = (Button)popup.findViewById( (Integer)resourceIDS.get("SHARE_BTN") );
				
				final EditText username = (EditText)popup.findViewById((Integer)resourceIDS.get("SHARE_POPUP_USERNAME"));
				
				final EditText password = (EditText)popup.findViewById((Integer)resourceIDS.get("SHARE_POPUP_PASSWORD"));				
				
				final EditText comment = (EditText)popup.findViewById((Integer)resourceIDS.get("SHARE_POPUP_COMMENT"));
				
				btn.setText(context.getText((Integer)resourceIDS.get("DELICIOUS_BUTTON_TEXT")));
				btn.setOnClickListener(new View.OnClickListener() 
				{
				      public void onClick(View v)
				      {
				    	  // Any exception from building or sending the post is logged and dropped.
				    	  try
				    	  {
				    		  PMDeliciousPost delicious = new PMDeliciousPost( username.getText().toString(), password.getText().toString() ) ;
				    		  
				    		  delicious.setDescription(comment.getText().toString());
				    		  delicious.setUrl( _url );
				    		  delicious.post();
				    	  }
				    	  catch (Exception e)
				    	  {
				    		  PMLog.e( e.toString() );
				    	  }
				      }
				});
				
		        // Android needs window features requested before content is set, so this precedes
		        // setContentView.
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialog.setContentView(popup);
		        dialog.show();
	        }
		});
		
		
		return mDeliciousbutton;
	}
}
