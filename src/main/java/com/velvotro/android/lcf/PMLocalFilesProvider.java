/*
 * Makes the app's private files readable through content URIs, with no writes. openFile looks up
 * the URI's last path segment in getFilesDir and opens it read-only, getType picks a MIME type
 * from the file name's ending, query returns no cursor, and insert, update and delete throw.
 */
package com.velvotro.android.lcf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the app's private files, read-only, as content://com.velvotro.lcf.localfiles/NAME, so
 * that its web views can show the pages and images it keeps there.
 */
public class PMLocalFilesProvider extends ContentProvider {

	/**
	 * Nothing needs setting up here, because each call finds its file afresh from the URI.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Any mode other than exactly "r", such as "w" or "rw", is refused with the checked
		// exception that openFile declares.
		if (!"r".equals(mode)) {
			throw new FileNotFoundException("Read-only: " + uri);
		}
		// Only the last segment counts, so ".../a/b.png" opens "b.png" directly under the files
		// directory; a URI with no segments becomes the name "null".
		File file = new File(getContext().getFilesDir(), String.valueOf(uri.getLastPathSegment()));
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		String name = String.valueOf(uri.getLastPathSegment());
		// For example, "page.html" gives text/html, "logo.png" gives image/png, and any other
		// name, ".gif" too, gives image/jpeg.
		return name.endsWith(".html") ? "text/html" : name.endsWith(".png") ? "image/png" : "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only");
	}
}
