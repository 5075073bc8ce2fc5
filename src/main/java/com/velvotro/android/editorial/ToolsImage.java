/*
 * Downloads an image from a URL on a background task, copies its bytes into a private app file,
 * then decodes that file into a Bitmap. ImageOperations stores the context and default image in
 * shared fields and starts getImage. doInBackground uses _ctx for file access, and onPostExecute
 * writes the decoded result back into the outer image field. Because execute returns at once,
 * ImageOperations hands back the field's value at call time, which is the default image.
 */
package com.velvotro.android.editorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ToolsImage {

	/**
	 * Buffer size for both streams: 1024 * 8 = 8192 bytes.
	 */
	public static final int EIGHT_K = (1024 * 8);
	public Context _ctx;
	public Bitmap image;
	
	public class getImage extends AsyncTask<String, Integer, Bitmap> {
             protected Bitmap doInBackground(String... par) {
                 // par must hold at least two strings: the source URL at index 0 and the local
                 // file name at index 1.
                 String imageURL = par[0];
                 String localFileName = par[1];
                 Bitmap image = null;
                 try{                	 
                	 InputStream  data=(InputStream )fetch(imageURL);
                	 // MODE_PRIVATE overwrites an existing file, so each download replaces the
                	 // previous cached copy.
                	 FileOutputStream fos = _ctx.openFileOutput(localFileName, Context.MODE_PRIVATE);
                	 BufferedOutputStream ostream = new BufferedOutputStream(fos, ToolsImage.EIGHT_K);
                	 BufferedInputStream istream = new BufferedInputStream(data, ToolsImage.EIGHT_K);
                	 int b;
                	 // Copies one byte at a time until read returns -1 at end of stream, and the 8
                	 // KB buffers stop each byte from going straight to the network or disk.
                	 b = istream.read();
                	 while (b != -1) {
                		 try {
                			 ostream.write(b);
                			 b = istream.read();
                		 } catch (IOException e) {
                			 e.printStackTrace();
                			 // Rethrown so the outer IOException handler logs it and the task
                			 // returns null.
                			 throw e;
                		 }
                	 }
                	 ostream.flush();
                	 ostream.close();
                	 istream.close();
                	 
                	 // Decode the bitmap from the locally cached copy
                	 InputStream in_s = _ctx.openFileInput(localFileName);
                	 image = BitmapFactory.decodeStream(in_s);
                	 in_s.close();
                 }catch (MalformedURLException e) {
                     e.printStackTrace();
                     image = null;
                 }catch (IOException e) {
                	 Log.println(Log.ERROR, "Issue", String.valueOf(e));
                     image = null;
                 }
                 
                 return image;
             }

             protected void onPostExecute(Bitmap result) {
                 // Runs on the UI thread after doInBackground and replaces the outer image field,
                 // with null if the download or decode failed.
                 image = result;
             }
	}
     
	public static Object fetch(String address) throws MalformedURLException, IOException {
         URL url = new URL(address);
         return url.getContent();
     }

	public Bitmap ImageOperations(Context ctx, String url, String localFileName, Bitmap defaultImage)
     {
         image = defaultImage;
         _ctx = ctx;
         new getImage().execute(url, localFileName);
         return image;
     }
}
