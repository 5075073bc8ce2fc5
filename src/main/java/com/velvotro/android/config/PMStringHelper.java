package com.velvotro.android.config;

import android.graphics.Color;
import android.graphics.Paint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is used for handling Strings
 */
public class PMStringHelper {
	/**
	 * Both formats use the default locale and time zone.
	 */
	private static SimpleDateFormat SDF = new SimpleDateFormat("MMMM dd,yyyy h:mm a");
	private static SimpleDateFormat SDFStock = new SimpleDateFormat("MMM dd, h:mm a");
	private static final AtomicInteger ACTIONS = new AtomicInteger();

	/**
	 * A broadcast action that no other call in this process gets: the time in milliseconds and a
	 * count, so receivers registered within the same millisecond each hear only their own sender.
	 */
	public static String uniqueAction() {
		return System.currentTimeMillis() + "." + ACTIONS.incrementAndGet();
	}


	public static int BGRColorToJavaColor(int bgr) {

		// Bits 16–23 become red, 8–15 green and 0–7 blue; e.g. 0x112233 gives red 0x11, green
		// 0x22, blue 0x33. Higher bits are dropped.
		int red = (bgr >> 16) & 0x000000FF;
		int green =(bgr >> 8 ) & 0x000000FF;
		int blue = (bgr      ) & 0x000000FF;

		return Color.rgb(red, green, blue);
	}

	/**
	 * This function pulls the data from the inputstream into a string.
	 * @param inputstream
	 * @return
	 */
	public static String getText(InputStream inputstream) {
		String string = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream) );
		StringBuilder builder = new StringBuilder();

		try {
			String temp;
			while ((temp = reader.readLine()) != null) {
				// Each line ends in "::", the last one too, so "a\nb" gives "a::b::". A read
				// failure returns "".
				builder.append(temp + "::");
			}
			string = builder.toString();

		} catch(Exception ex) {
		} finally {
			try {
				inputstream.close();
			} catch(Exception e){
			}
		}
		return string;
	}
	/*
	 * Unescapes HTML entities in the string
	 */
	public static String unescape(String text) {
		// Replacements run in order on the previous result, so "&amp;lt;" ends as "<".
		return text.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&#039;", "'")
		.replace("&#39;", "'").replace("&quot;", "\"").replace("&lt;", "<" ).replace("&apos;","'");
	}
	/**
	 * Copies a file
	 *
	 * @param in InputStream to read from
	 * @param out OutputStream to write to
	 * @throws IOException when there is an issue
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// Copies until read returns 0 or -1, then closes both streams.
		while((read = in.read(buffer)) > 0){
			out.write(buffer, 0, read);
		}
		in.close();
		out.close();
	}
	/**
	 * This returns a string hash value from a password
	 * @param stringToHash
	 * @return
	 */
	public static String generateHashFromString(String stringToHash){
		byte[] defaultBytes=null;
		MessageDigest algorithm = null;
		try{
			// Bytes are taken as ISO-8859-1, so characters outside that set are replaced before
			// hashing. "SHA" selects SHA-1.
			defaultBytes = stringToHash.getBytes("8859_1");
			algorithm = MessageDigest.getInstance("SHA");
			algorithm.update(defaultBytes);
		}catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		}catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}

		byte messageDigest[] = algorithm.digest();           // Create the digest
		String output = "";
		for (byte b : messageDigest){
			// Each byte becomes two hex digits, e.g. 0x0A gives "0A"; the lowercased result is 40
			// characters.
			output +=	String.format("%02X", (b&0xff) );  // convert bytes to hex digits
		}
		return output.toLowerCase();
	}


	private static String getDate(long milliseconds, boolean stock) {
		if (stock)
			return SDFStock.format( new Date(milliseconds) );
		else
			return SDF.format( new Date(milliseconds) );
	}

	/**
	 * This method converts unix epoch time in seconds to a date string
	 *
	 * @param milliseconds
	 * @return
	 */
	public static String getDate(String milliseconds, boolean stock) {
		if ( !"".equals(milliseconds) )
			return getDate( Long.valueOf( milliseconds ).longValue() *1000, stock );
		else
			return "";
	}

	/**
	 * This method gets the string length in a paint object
	 *
	 * @param paintHash
	 * @return X float value
	 */
	public static float getStringWidth(Hashtable paintHash) {
		float x = 0;
		Paint p = null;
		String s = null;

		for(Enumeration e = paintHash.keys(); e.hasMoreElements();){
			s = (String) e.nextElement();
			p = (Paint) paintHash.get(s);

			// Adds each key's width measured with its own Paint; keys must be Strings and values
			// Paints.
			x += p.measureText(s);
		}
		return x;
	}

	/**
	 * Converts milliseconds to a formatted string: HH:mm:ss
	 *
	 * @param milliseconds milliseconds as a long
	 * @return time string
	 */
	public static String getTime(long milliseconds) {
		// Formats a clock time in the default time zone, not an elapsed duration.
		SimpleDateFormat	sdf = new SimpleDateFormat("HH:mm:ss");

		return sdf.format( new Date(milliseconds) );

	}

	public static String getUpdatedInHMS( String updated ) {
		long lastUpdatedSeconds = Long.valueOf( updated ).longValue();

		// An "updated" of 0 is treated as now, so it reports less than a minute.
		if ( lastUpdatedSeconds == 0 ) {
			lastUpdatedSeconds = System.currentTimeMillis();
		}
		else {
			lastUpdatedSeconds *= 1000;
		}

		// The input is seconds, turned into milliseconds and back. Integer division truncates, so
		// 119 s reads "1 minute ago", 150 s "2 minutes ago" and 7200 s "2 hours ago".
		int seconds = Integer.valueOf( String.valueOf( (System.currentTimeMillis() - lastUpdatedSeconds)/1000 ) );

		if ( seconds < 60 ){
			return "Refreshed : less than 1 minute ago";
		}
		else if( (seconds/60) == 1){
			return "Refreshed : 1 minute ago";
		}
		else if ( (seconds/60) < 60 ){
			return "Refreshed : " + Math.round(seconds/60) + " minutes ago";
		}
		else if( Math.round((seconds/60)/60) == 1){
			return "Refreshed : 1 hour ago";
		}
		else{
			return "Refreshed : " + Math.round((seconds/60)/60) + " hours ago";
		}
	}

	/*
	 * This function does a replace on the given list and string.
	 */
	public static String htmlStringReplace(Hashtable table, String data) {

		Object objects[] = table.keySet().toArray();
		Object keyObj = null;
		String key = null;
		String replaceKey = null;
		for (Object object : objects){
			keyObj = object;
			key = (String)keyObj;
			replaceKey = (String)table.get(keyObj);
			//Replace the data
			data = data.replace(key, replaceKey);
			//Used by htmlstock view

			if (key.equalsIgnoreCase("netChange")){
				//Check if we need to change the style
				if (replaceKey.contains("-")){
					data = data.replace("netCSS", "netCSS_negative");
				}
				else{
					data = data.replace("netCSS", "netCSS_positive");
				}
			}
			if(key.equalsIgnoreCase("percentChange")){
				//Check if we need to change the style
				if (replaceKey.contains("-")){
					data = data.replace("perCSS", "perCSS_negative");
				}
				else{
					data = data.replace("perCSS", "perCSS_positive");
				}
			}
		}

		return data;
	}

	/**
	 * Get the whole content of a inputStream as a string.
	 *
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static String inputStreamToString(InputStream is) throws IOException {

		final int bufferSize = 8192;

		BufferedInputStream bis = new BufferedInputStream( is, bufferSize );
		byte[] contents = new byte[1024];
		int bytesRead=0;
		// decoded once at the end, so a character split across two reads stays whole
		ByteArrayOutputStream sb = new ByteArrayOutputStream();

		while( (bytesRead = bis.read(contents)) != -1){
			sb.write(contents, 0, bytesRead);
		}
		bis.close();

		// ByteArrayOutputStream.toString decodes with the platform default charset.
		return sb.toString();
	}

	/**
	 * This algorithm will split a string and return a string array based on the delimiter given.
	 * @param text
	 * @param delimiter
	 * @return
	 */
	public static String[] split(String text, String delimiter) {
		String[] arrayToReturn = null;
		Vector vect = null;

		if ((text == null) || (delimiter == null))
			return null;

		vect = new Vector();
		int index = text.indexOf(delimiter);

		// The delimiter is literal text and empty pieces are kept: split("a,,b", ",") gives ["a",
		// "", "b"], and a trailing delimiter adds a final "".
		while(index >= 0) {
			vect.addElement(text.substring(0, index));
			text = text.substring(index + delimiter.length());
			index = text.indexOf(delimiter);
		}

		vect.addElement(text);

		arrayToReturn = new String[vect.size()];
		if (vect.size() > 0) {
			for ( int i=0; i<vect.size(); i++ ) {
				arrayToReturn[i] = (String)vect.elementAt(i);
			}
		}

		return arrayToReturn;
	}

	/**
	 * Split a text stream up line by line and return a String array with each element being a line in the stream.
	 *
	 * @param text
	 * @return
	 */
	public static String[] splitLineBreak(String text) {
		// Handles both "\n" and "\r\n"; String.split drops trailing empty lines.
		return text.split("\\r?\\n");
	}
}
