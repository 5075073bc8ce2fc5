package com.velvotro.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * One advertisement of the ads table, as a row read by PMAdsDBAdapter. A text the ad does not
 * have is the empty literal "", which the popups compare against to hide its button.
 */
public class PMAdvertisement {

	/**
	 * The row is kept as given and read again on each call.
	 */
	private final Hashtable<String, String> mRow;

	public PMAdvertisement(Hashtable<String, String> row) {
		mRow = row;
	}

	/**
	 * A missing column and an empty value both come back as "". Callers can therefore compare with
	 * "" without checking for null.
	 */
	private String text(String column) {
		String value = mRow.get(column);
		return value == null || value.length() == 0 ? "" : value;
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the row has no "_id" or a non-numeric
	 * one.
	 */
	public int get_id() {
		return Integer.parseInt(mRow.get("_id"));
	}

	public String get_company() {
		return text("company");
	}

	public String get_description() {
		return text("description");
	}

	public String get_website() {
		return text("website");
	}

	public String get_websiteVisitText() {
		return text("websiteVisitText");
	}

	public String get_emailText() {
		return text("emailButtonText");
	}

	public String get_callText() {
		return text("callButtonText");
	}

	public String getReferFriendText() {
		return text("referFriendButtonText");
	}

	public String getReferFriendEmailSubject() {
		return text("referFriendSubject");
	}

	public String getReferFriendEmailBody() {
		return text("referFriendBody");
	}

	/**
	 * @return the ad's image from the file the ads parser stored, or null when there is none.
	 */
	public Bitmap getBitmap(Context context) {
		try {
			// The file name is "advertisement" followed by the id, so id 12 reads
			// "advertisement12". Any failure, including a missing file or id, returns null.
			InputStream in = context.openFileInput("advertisement" + get_id());
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
