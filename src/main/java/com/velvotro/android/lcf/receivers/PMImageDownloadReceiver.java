/*
 * Shows a downloaded bitmap in one ImageView when a broadcast for that view's image arrives. The
 * view's tag holds the expected ID, and onReceive compares it with the ID extra before setting the
 * bitmap and making the view visible. setImageHolder must be called before the receiver is
 * registered.
 */
package com.velvotro.android.lcf.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velvotro.android.config.PMLog;

public class PMImageDownloadReceiver extends BroadcastReceiver {
	
	private ImageView _imageHolder;
	private String _imageName;

	
	public void setImageHolder (ImageView image){
		this._imageHolder = image;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			Bundle extras = intent.getExtras();
			String expected = (String)_imageHolder.getTag();
			
			String ID;
			// A tag of "0" accepts any broadcast, because ID is forced to match and the ID extra
			// is ignored. With tag "42", a broadcast carrying ID "7" is skipped.
			if (expected.equals("0")){
				ID = "0";
			} else {
				ID = (String)extras.get("ID");
			}
			
			if ((extras.get("image")== null) || (!ID.equals(expected))) {
				PMLog.e("No Image in package");	
				
			}else {
				PMLog.v("Image Got, ID : " + ID);
				this._imageHolder.setImageBitmap((Bitmap)extras.get("image"));
				this._imageHolder.setVisibility(View.VISIBLE);
				

			}
			// Unregisters after the broadcast for its own image, with or without the image; a
			// broadcast for another image leaves it waiting for its own.
			if (ID.equals(expected))
				context.unregisterReceiver(this);
		}catch (Exception err){
			PMLog.e("LOG= " + err.toString());
		}
		
	}

}
