/*
 * Forwards each message to android.util.Log under one tag and, while both flags are on, also keeps
 * it as an HTML div line in a static in-memory buffer shared by all callers. saveDebugLog writes
 * that buffer to a private app file, newest entry first, and then empties it. readInDebug loads a
 * saved file back into the same buffer.
 */
package com.velvotro.android.config;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Wrapper around android.util.Log.
 * This class is also capable of collecting a log file for debugging purposes.
 */
public class PMLog {
	private static final boolean LOGGING_ON = true;
	private static  final boolean DEVICE_LOG_ON = true;

	private static Vector<String> appendLog = new Vector<String>();
	private static Vector<String> snapShotLog = new Vector<String>();

	/**
	 * Add a log line to the log collection vector.
	 *
	 * @param msg
	 * @param mode
	 */
	private static void appendLog(String msg, String mode) {

		// getDate expects epoch seconds as a string and multiplies by 1000 itself, so milliseconds
		// are cut to whole seconds here.
		String currDateTime = PMStringHelper.getDate( Long.valueOf(System.currentTimeMillis() / 1000).toString(), false );

		// Keeps the buffer at 1000 entries: once full, the oldest line (index 0) is dropped before
		// each new one is added.
		if ( appendLog.size() < 1000 ) {
			appendLog.add("<div class=\"" + mode + "\">" + currDateTime + " " + msg + "</div>\n");
		}
		else {
			appendLog.remove(0);
			appendLog.add("<div class=\"" + mode + "\">" + currDateTime + " " + msg + "</div>\n");
		}
	}

	/**
	 * Snapshot logging; currently does nothing.
	 */
	public static void appendSnapShot(String msg, Context context) {
	}

	public static void d(String msg) {

		if ( LOGGING_ON ) {
			Log.d("PolarMobile lcf: ", msg);
			if ( DEVICE_LOG_ON ) {
				appendLog(msg, "directive");
			}
		}
	}

	public static void e(String msg) {

		if ( LOGGING_ON ) {
			Log.e("PolarMobile lcf: ", msg);
			if ( DEVICE_LOG_ON ) {
				appendLog(msg, "error");
			}
		}
	}

	public static void e(String msg, Throwable e) {

		if ( LOGGING_ON ) {
			// The stack trace is joined to the message, so logcat and the buffer both get it.
			msg = msg + " " + Log.getStackTraceString(e);
			Log.e("PolarMobile lcf: ", msg );
			if ( DEVICE_LOG_ON ) {
				appendLog(msg, "error");
			}
		}

	}

	/**
	 * Returns the live buffer itself, so callers see the same vector that saveDebugLog clears.
	 */
	public static Vector<String> getEventLog() {
		return appendLog;
	}

	public static void i(String msg) {

		if ( LOGGING_ON ) {
			Log.i("PolarMobile lcf: ", msg);
			if ( DEVICE_LOG_ON ) {
				appendLog(msg, "information");
			}
		}
	}

	public static void readInDebug(Context context, String filename) {
		try {
			FileInputStream fis = context.openFileInput(filename);
			BufferedReader br = new BufferedReader( new InputStreamReader(fis) );

			String line = null;

			while ( (line = br.readLine()) != null ) {
				// readLine strips the line break, so it is added back. Lines loaded here skip the
				// 1000-entry limit.
				appendLog.add(line + "\n");
			}
		}catch (Exception e) {
			return;
		}
	}

	public static Vector readInFile(Context context, String filename) {
		Vector retVector = new Vector();
		try {
			retVector = new Vector();
			FileInputStream fis = new FileInputStream(filename);
			BufferedReader br = new BufferedReader( new InputStreamReader(fis) );

			String line = null;

			while ( (line = br.readLine()) != null ) {
				retVector.add(line + "\n");
			}
		}catch(Exception e) {
			e(e.toString());
			// Null marks a read failure, while an empty file gives an empty vector.
			retVector = null;
		}
		return retVector;
	}

	public static void saveDebugLog(Context context, String filename) {
		FileOutputStream fos = null;
		boolean firsttime = false;
		try {
			File cdFiles = new File(context.getFilesDir() + "/" + filename);
			// The old file is deleted, so openFileOutput starts a new file. firsttime is set only
			// when this first open throws FileNotFoundException.
			cdFiles.delete();
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
		}catch ( FileNotFoundException e ) {
			firsttime = true;
			try {
				fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			}catch ( FileNotFoundException fnfe1 ){
			}
		}
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		try {
			// A leading comma is written unless the first open failed.
			if ( !firsttime ) {
				//Seed with char 44 comma
				bos.write(',');
			}

			Vector log = PMLog.getEventLog();
			// Walks the buffer backwards, so the newest entry is written first: a buffer of [a, b,
			// c] is written as c, b, a.
			for (int i = log.size() - 1; i >= 0; i--) {
				bos.write((log.get(i).toString()).getBytes());
			}

			// Clear the the log buffer to save from dups
			appendLog.clear();

			bos.flush();
			bos.close();
		}catch(IOException e) {
			PMLog.e("Error writing to analytics file", e);
		}
	}

	public static void v(String msg) {

		if ( LOGGING_ON ) {
			Log.v("PolarMobile lcf: ", msg);
			if ( DEVICE_LOG_ON ) {
				appendLog(msg, "verbose");
			}
		}
	}

	public static void w(String msg) {

		if ( LOGGING_ON ) {
			Log.w("PolarMobile lcf: ", msg);
			if ( DEVICE_LOG_ON ) {
				appendLog(msg, "warning");
			}
		}
	}

}
