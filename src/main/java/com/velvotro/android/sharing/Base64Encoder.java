/*
 * Converts between bytes and Base64 text with the standard 64-character alphabet and '=' padding,
 * without line breaks. decode works four characters at a time, and encode three bytes at a time,
 * padding the last one or two bytes.
 */
package com.velvotro.android.sharing;

import java.io.ByteArrayOutputStream;

public final class Base64Encoder 
{

	static final char[] charTab = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
	/**
	 * Maps a character to its 6-bit value. '=' counts as 0, and any other character outside the
	 * alphabet throws RuntimeException.
	 */
	static int decode (char c) 
	{
		if (c >= 'A' && c <= 'Z')
			return ((int) c) - 65;
		else if (c >= 'a' && c <= 'z')
			return ((int) c) - 97 + 26;
		else if (c >= '0' && c <= '9')
			return ((int) c) - 48 + 26 + 26;
		else
			switch (c) 
			{
			case '+': return 62;
			case '/': return 63;
			case '=': return 0;
			default:
				throw new RuntimeException (new StringBuffer("unexpected code: ").append(c).toString());
			}
	}
	
	public static byte[] decode(String s) 
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int i = 0;	
		int len = s.length();
		while (true) 
		{
			// Whitespace and control characters are skipped only between groups. Inside a group
			// they reach decode(char) and throw, and a trailing group shorter than four characters
			// makes charAt throw.
			while (i < len && s.charAt(i) <= ' ')
				i++;
			if (i == len)
				break;
			// Example "TWE=": 19<<18 + 22<<12 + 4<<6 + 0 = 5071104, giving bytes 77 and 97 ("Ma").
			// The '=' in the fourth place then stops decoding.
			int tri = (decode(s.charAt(i)) << 18) + (decode(s.charAt(i+1)) << 12) + (decode(s.charAt(i+2)) << 6) + (decode(s.charAt(i+3)));
			bos.write((tri >> 16) & 255);
			if (s.charAt(i+2) == '=')
				break;
			bos.write((tri >> 8) & 255);
			if (s.charAt(i+3) == '=')
				break;
			bos.write(tri & 255);
			i += 4;
		}
		return bos.toByteArray();
	}

	public static String encode(String s) 
	{
		// String.getBytes uses the platform default charset.
		return encode(s.getBytes()).toString ();
	}
	
	public static String encode(byte[] octetString) 
	{
		return encode(octetString, 0, octetString.length, null).toString();
	}
	
	public static StringBuffer encode(byte[] octetString, int offset, int len, StringBuffer sb) 
	{
		if (sb == null)
			sb = new StringBuffer (octetString.length*3/2);
		int lengthMinus3 = len - 3 ;
		int i = offset;
		while (true) 
		{
			if (i > lengthMinus3)
				break;
			int quantum = ((octetString[i] & 255) << 16) |
						  ((octetString[i+1] & 255) << 8) |
						  (octetString[i+2] & 255);
			sb.append(charTab [(quantum >> 18)  & 63]);
			sb.append(charTab [(quantum >> 12)  & 63]);
			sb.append(charTab [(quantum >> 6)   & 63]);
			sb.append(charTab [quantum & 63]);
			// No line breaks: the text goes into a single header value.
			i += 3;
		}
		// pad the remaining one or two bytes
		if (i == offset+len-2) 
		{
			int quantum = ((octetString[i] & 255) <<16) | ((octetString[++i] & 255) <<8);
			sb.append(charTab [(quantum >> 18)   & 63]);
			sb.append(charTab [(quantum >> 12)   & 63]);
			sb.append(charTab [(quantum >> 6)    & 63]);
			sb.append("=");
		} 
		else if (i == offset+len-1) 
		{
			int quantum = ((octetString[i] & 255) <<16);
			sb.append(charTab [(quantum >> 18)   & 63]);
			sb.append(charTab [(quantum >> 12)   & 63]);
			sb.append("==");
		}
		return sb;
	}
}
