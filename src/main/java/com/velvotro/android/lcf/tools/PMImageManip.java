package com.velvotro.android.lcf.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

/**
 * Class that can set different icon for favs class
 */
public class PMImageManip 
{
	
	/**
	 * Returns rotated image
	 * 
	 * @param resourceID
	 * @param rotation required degrees to be rotated
	 * @param con context that called this function
	 * 
	 * @return BitmapDrawable of the bitmap that was rotated
	 */
	public static BitmapDrawable rotateImage(int resourceID, int rotation, Context con)
	{
    	// The resource must decode to a bitmap. decodeResource returns null otherwise, and
    	// getHeight then throws.
    	Bitmap bitmapOrg = BitmapFactory.decodeResource(con.getResources(),
    			resourceID);
    	
    	// The whole source is passed with the rotation matrix, so the result takes the rotated
    	// bounding box: 100x50 at 90 degrees gives 50x100.
    	int height = bitmapOrg.getHeight();
    	int width = bitmapOrg.getWidth();

    	// create a matrix for the manipulation
    	Matrix matrix = new Matrix();
    	// rotate the Bitmap
    	matrix.postRotate(rotation);

    	// recreate the new Bitmap
    	Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
    			width,height, matrix, true);

    	// make a Drawable from Bitmap to allow to set the BitMap
    	// to the ImageView, ImageButton or what ever
    	BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
		
    	
		
		return bmd;
	}

}
