/*
 * Downloads an image from a URL and decodes it into a Bitmap, returning null when the URL is
 * malformed or reading fails. ImageOperations does not use its context or file-name arguments.
 */
package com.velvotro.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class PMImageGetter {
   public static final int EIGHT_K = 8192; //octets
   public static Object fetch(String address) throws MalformedURLException,IOException
   {
       URL url = new URL(address);
       // ImageOperations casts this result to InputStream, and any other type throws
       // ClassCastException, which it does not catch.
       return url.getContent();
   }
   public Bitmap ImageOperations(Context ctx, String url, String saveFilename) {
        try {
        	Object content = fetch(url);
            InputStream is = (InputStream) content;

            InputStream myFile = is;
            Bitmap bitmap;
            try {
                // decodeStream returns null when the data is not a decodable image.
                bitmap = BitmapFactory.decodeStream(myFile);
            } finally {
                // The connection's stream is released whether or not the image decodes.
                myFile.close();
            }
            
            return bitmap;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
                                         Log.println(Log.ERROR, "Issue", String.valueOf(e));

        }
        // Reached only after one of the exceptions above has been caught.
        return null;
}
}
