/*
 * Runs a background worker for image requests queued by addImage, each a Hashtable with "url",
 * "fileName" and "intent" entries. run takes them in order, downloads the bitmap through
 * PMImageGetter unless one is cached under that file name, puts it in the intent as the "image"
 * extra and broadcasts it. setContext must be called before the first request is processed.
 */
package com.velvotro.android.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.velvotro.android.config.PMLog;

import java.util.Hashtable;

public class PMDirectImageDownloadThread extends Thread {

	Context mContext;
	PMBlockingQueue que = new PMBlockingQueue();
	PMImageGetter imgGetter = new PMImageGetter();
	
	 /**
	  * Maps file name to Bitmap, so a repeated name reuses the first bitmap even if its URL
	  * differs.
	  */
	 Hashtable imageHolder = new Hashtable();
	
	public void addImage(Hashtable<String,Object> loadImage)
	{
		// push wakes run if it is blocked waiting on an empty queue.
		que.push(loadImage);
	}
	
	public void run()
	{
		try {
				while(true)
				{
				
					// Blocks until a request arrives.
					Hashtable<String,Object> item = (Hashtable<String,Object>)que.pop();
					
					// A request that fails is logged and skipped; the queue goes on with the next.
					try {
					String url = (String) item.get("url");
					String imageName = (String) item.get("fileName");
					Bitmap newImg =null;
					if(imageHolder.containsKey(imageName) == false)
					{
						newImg = imgGetter.ImageOperations(mContext,url, imageName);
						// Hashtable rejects null values, so failed downloads are not cached
						if(newImg != null)
						{
							imageHolder.put(imageName ,newImg);
						}
					}
					else
					{
						newImg = (Bitmap) imageHolder.get(imageName);
					}

					Intent intent = (Intent) item.get("intent");
					// After a failed download the extra is null, and the broadcast is still sent.
					intent.putExtra("image",newImg);
					mContext.sendBroadcast(intent);
					} catch (RuntimeException e) {
						PMLog.e(e.toString());
					}
				}
		} catch (Exception e) {
			// Interrupting the thread while it waits in pop ends the loop here.
			PMLog.e(e.toString());
		}
	}

	public void setContext(Context context)
	{
		this.mContext = context;
	}
}
