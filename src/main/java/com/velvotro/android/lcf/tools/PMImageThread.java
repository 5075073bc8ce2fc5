/*
 * Runs a worker loop that takes image requests from a shared PMBlockingQueue, makes a Bitmap for
 * each one, and broadcasts it on the Intent carried in the request. Each request is a Hashtable.
 * When its isDynamic string parses as true, the bitmap comes from PMResourceHandler and its URL is
 * recorded in the database. Otherwise a thumbnail named from the stub id is read from app-private
 * storage, and it is first fetched from the server and cached there if it is absent. Both
 * setContext and setQ must be called before start.
 */
package com.velvotro.android.lcf.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.network.PMMobileReqRes;
import com.velvotro.android.resources.PMResourceHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PMImageThread extends Thread
{
	
	/**
	 * Read only at the top of each loop pass. A thread blocked in pop sees a change only after the
	 * next item arrives or after an interrupt, whose InterruptedException is logged before the
	 * check.
	 */
	public boolean keepRunning = true;
	public  PMBlockingQueue _blockQ;
	public Context _mContext;
	public PMDataAccess dbms;
	
	public void setContext(Context con)
	{
		_mContext = con;
        // DB management
		dbms=PMDataAccess.instance(_mContext, PMIDCollections.sqlCollection);
	}
	
	public void setQ(PMBlockingQueue q)
	{
		_blockQ =q;
	}
	
	/**
	 * Each pass handles one queue item inside its own try, so a failure on one item is logged and
	 * the loop goes on to the next pop.
	 */
	public void run()
	{
		while (keepRunning)
		try
		{
			    
			Hashtable image = (Hashtable) _blockQ.pop();
			Hashtable imageStub = (Hashtable) image.get("image"); 
			if(Boolean.valueOf((String) image.get("isDynamic")))
			{	
				Bitmap imageBitmap=PMResourceHandler.getImage((String) image.get("clickKey"), _mContext, (String) image.get("url"));
				/**
				 * Edit the database here and add the dynamic image found in that URL
				 * 
				 */
				String fileName=((String) image.get("clickKey")).replace(':', 'o').replace('/', 'o').toLowerCase().trim();
				// The name stored with the URL is clickKey with colons and slashes turned into the
				// letter o, then lowercased and trimmed; for example "Ab:c/d" gives "abocod". A
				// failed insert is only logged.
				try {
					dbms.addDynamicImage((String) image.get("url"), fileName);
				} catch (Exception e) {
					PMLog.e("Error with images");

				}
				if(imageBitmap!=null)
				{
					Intent inte =(Intent) image.get("intent");
					inte.putExtra("image", imageBitmap);
					// ID "0" marks a dynamic image, while thumbnails carry their stub id.
					inte.putExtra("ID", "0");
					_mContext.sendBroadcast(inte);
				}
				else
				{
					PMLog.e("LOG= Image is null");
				}
				continue;
			}
				
			Hashtable _images = null;
			// FIXME - is it needed ?
			if(image.containsKey("imageCollection"))
			{
				_images = (Hashtable) image.get("imageCollection");
			}
			
			String imageStubID = (String) imageStub.get("id");
			// Cache file name; for example, id "42" gives imageStub_t_42.jpg in the app's private
			// files.
			String mImageName = "imageStub_t_"+imageStubID+".jpg"; //FIXME  move to resources
			InputStream bmpIS = null;
			
			try
			{
				bmpIS = _mContext.openFileInput(mImageName);
			} 
			catch (FileNotFoundException e) 
			{
				// Not cached yet: fetch the thumbnail from the server and store it
				
				List<NameValuePair> nameValuePostBody = new ArrayList<NameValuePair>();
		    	
		    	nameValuePostBody.add(new BasicNameValuePair("id", imageStubID));
		    	nameValuePostBody.add(new BasicNameValuePair("size", "thumb"));
		    	
		    	SharedPreferences settings = _mContext.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
		        String hashKey = settings.getString("subHash", null);
		        
		        try 
		    	{
		    		PMMobileReqRes.instance(_mContext, PMIDCollections.sqlCollection);
		    		bmpIS = PMMobileReqRes.mobileImageReq(nameValuePostBody, "editorial", "image", hashKey);
					if(bmpIS!=null)
				    {
						FileOutputStream fOut = _mContext.openFileOutput(mImageName, _mContext.MODE_PRIVATE /*0*/); 
						
				    	BufferedOutputStream bufOUT = new BufferedOutputStream(fOut,8192);
			    		BufferedInputStream bufInput = new BufferedInputStream(bmpIS,8192);
			    		
			    		// Copies one byte at a time through 8192-byte buffers until read returns
			    		// -1 at end of stream.
			    		int bytesRead = bufInput.read();
			    		while (bytesRead != -1)
			    		{
			    			try 
			    			{
			    				bufOUT.write(bytesRead);
			    				bytesRead = bufInput.read();
			    			} 
			    			catch (IOException e2) 
			    			{
			    				e2.printStackTrace();
			    				// A cut connection leaves part of the image: the file goes, so the
			    				// next request fetches it again, and nothing is shown now.
			    				bufOUT.close();
			    				bufInput.close();
			    				_mContext.deleteFile(mImageName);
			    				bmpIS = null;
			    				throw e2;
			    			}
			    			
			    		}
			    		bufOUT.flush();
			    		bufOUT.close();
			    		fOut.close();
			    		bufInput.close();
				    	// The network stream is used up by the copy, so the bitmap is decoded from
				    	// the freshly saved file.
				    	bmpIS = _mContext.openFileInput(mImageName);
				    }
		    	}
		    	catch (UnknownHostException e1)
		    	{
		    	}
		        catch (IOException e1)
		        {
		        	PMLog.e(e.toString());
		        	e1.printStackTrace();
		        }
		        catch (Exception otherException)
		        {
		           PMLog.e(e.toString());
		           PMLog.e(otherException.toString());
		        }
			}
			
			// bmpIS is null when the download failed or returned nothing. Otherwise the decoded
			// thumbnail is also stored under its id in the caller's imageCollection, if one was
			// given, before the broadcast.
			if(bmpIS!=null)
			{
				
				BitmapFactory bmpFac = new BitmapFactory();
				Bitmap bmpThumb = bmpFac.decodeStream(bmpIS);
				if(_images!=null)
					_images.put(imageStubID, bmpThumb);
				bmpIS.close();
				
				Intent inte =(Intent) image.get("intent");
				inte.putExtra("image", bmpThumb);
				inte.putExtra("ID", imageStubID);
				_mContext.sendBroadcast(inte);
				
				
			}
			else
			{
				PMLog.e("Bitmap was null");
			}
			
		}
		catch(InterruptedException io)
		{
			PMLog.e(io.toString());
		}
		catch(Exception e )
		{
			PMLog.e(this.getName() +  " thread has stopped executing." , e);
		}
	}
}
