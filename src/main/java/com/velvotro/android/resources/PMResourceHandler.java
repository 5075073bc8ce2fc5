/*
 * Loads bitmaps from the app's private files and caches the decoded Bitmap objects in one static
 * table keyed by file name, which this class only adds to. getImage derives a file name from a
 * URL. On a file miss it downloads through PMMobileReqRes.dynamicImageGet, saves the file and
 * decodes it. storeAdImage writes a Base64-decoded ad as "advertisement" plus its id, the name
 * getAdImage later reads.
 */
package com.velvotro.android.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvotro.android.config.PMLog;
import com.velvotro.android.network.PMMobileReqRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.commons.codec.binary.Base64;

public class PMResourceHandler {
	
	/**
	 * Shared by all callers. Hashtable rejects null values, so an undecodable image (decodeStream
	 * returns null) makes put throw, and the callers return null.
	 */
	public static Hashtable images = new Hashtable();
	
	public static Bitmap getAdImage(String fileName, Context context) {
		
    	Bitmap bitmap;
        if ( images.containsKey(fileName) ) {
            bitmap = (Bitmap)images.get(fileName);
        } else {

            try {
       		 	FileInputStream fs = context.openFileInput(fileName);
                bitmap = BitmapFactory.decodeStream(fs);
                images.put(fileName, bitmap);
                
            } catch (Exception ex) {
            	PMLog.e( ex.toString() );
            	bitmap = null;
            }
        }

		return bitmap;		
	}
	
    public static Bitmap getImage (String imageURL, Context context, String oldFileName) {

    	Bitmap bitmap;

    	String fileName = imageURL.replace(':', 'o');	
        fileName = fileName.replace('/', 'o');
        fileName = fileName.toLowerCase().trim();
        
        if ( images.containsKey(fileName) ) {
            bitmap = (Bitmap)images.get(fileName);
        } else {

            try {
       		 	FileInputStream fs = context.openFileInput(fileName);
                bitmap = BitmapFactory.decodeStream(fs);
                
                images.put(fileName, bitmap);
                
            } catch (FileNotFoundException e) {
        		PMLog.v("Dynamic scoreboard image doesnt exist");
            	// The image is fetched only when the derived file does not exist.
            	InputStream inputStream = PMMobileReqRes.dynamicImageGet(imageURL);
            	

            	try {
	            	FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        		    BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream, 8192);
        		    BufferedInputStream in = new BufferedInputStream(inputStream, 8192);
        		    
        		    // The copy goes byte by byte. An IOException is rethrown into the catch below,
        		    // which deletes the partial file.
        		    int i = in.read();
        		    
	        		while (i != -1) {
	        			try {
	        		        bos.write(i);
	         		        i = in.read();
	         			} catch(IOException ex) {
	         				ex.printStackTrace();
	         				throw ex;
	         			}
	        		}
	        		
        		    bos.flush();
        		    bos.close();
        		    
        		    // The bitmap is decoded from the file just written, not from the download
        		    // stream.
        		    bitmap = BitmapFactory.decodeStream(context.openFileInput(fileName));
        		    images.put(fileName, bitmap);
            	
        		} catch (FileNotFoundException fe) {
        			fe.printStackTrace();
            		bitmap = null;
        		} catch (Exception ex) {
                	PMLog.e( ex.toString() );
                	// Deleting the file lets a later call retry the download instead of reading a
                	// broken file.
                	context.deleteFile(fileName);
            		bitmap = null;
            	}

            } catch (Exception ex) {
            	PMLog.e( ex.toString() );
            	bitmap = null;
            }
       }

       return bitmap;
    }
    
    public static String storeAdImage( byte[] base64EncodedImage, String adID, Context context ) {
    	
    	// This name is returned even when writing fails.
    	String oldFileName = "advertisement" + adID;
    	try {
    		
    		byte[] convertedBytes = Base64.decodeBase64( base64EncodedImage );
    		InputStream inputStream = new ByteArrayInputStream( convertedBytes );
        	FileOutputStream fileOutputStream = context.openFileOutput(oldFileName, Context.MODE_PRIVATE );
    	    BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
    	    BufferedInputStream in = new BufferedInputStream(inputStream, 8192);
    	    
    	    int i = in.read();
    	    
    		while (i != -1) {
    			try {
    		        bos.write(i);
     		        i = in.read();
     			} catch(IOException ex) {
     				ex.printStackTrace();
     				// A read error stops the copy, and the partial data is still flushed and kept.
     				break;
     			}
    		}
    		
    		bos.flush();
    	    bos.close();
    	    fileOutputStream.close();
    	    
    	} catch ( Exception exception ) {
        	PMLog.e( exception.toString() );
        }
    	return oldFileName;
    }
}
