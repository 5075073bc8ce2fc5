/*
 * Adds a bookmark over HTTPS with a form-encoded POST and Basic authentication, returning the
 * response body as text. A caller creates it with credentials, sets the URL and description, then
 * calls post. The helpers build the auth header with Base64Encoder, read the response as UTF-8,
 * and close streams while ignoring failures.
 */
package com.velvotro.android.sharing;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class PMDeliciousPost {
	
	private String _name;
	private String _password;
	private String _url;
	private String _description;
	private static final int timeOutMilliSecs = 10000;
	
	
	public PMDeliciousPost(String name, String password)
	{
		_name = name;
		_password = password;
	}
	
	/**
	 * Closeable has no flush, so flush is called by reflection, and any failure is ignored before
	 * close.
	 */
	private static void close(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.getClass().getMethod("flush").invoke(closeable);
			}
			catch (Exception ignored)
			{
				
			}
			try
			{
				closeable.close();
			}
			catch (IOException ignored)
			{
				
			}
		}
	}
	
	private void setBasicAuthentication(URLConnection connection, String user, String password)
	{
		// assert runs only when assertions are enabled, so null credentials are not otherwise
		// rejected.
		assert user != null && password != null;
		// Example: user "a" and password "b" encode "a:b" to "YTpi", giving "Basic YTpi".
		connection.setRequestProperty("Authorization", "Basic " + Base64Encoder.encode(user + ':' + password));
	}
	
	private static String toString(InputStream inputStream)
	{
		InputStreamReader inputStreamReader;
		try
		{
			// The response is decoded as UTF-8, falling back to the platform default charset.
			inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			inputStreamReader = new InputStreamReader(inputStream);
		}
		return toString(inputStreamReader);
	}
	
	
	/**
	 * Reads character by character into a string and always closes the reader. An IOException
	 * comes back as RuntimeException.
	 */
	private static String toString(Reader reader) throws RuntimeException
	{
		try
		{
			if (!(reader instanceof BufferedReader))
			{
				reader = new BufferedReader(reader);
			}
			int codeUnit;
			StringBuilder stringBuilder = new StringBuilder();
			while ((codeUnit = reader.read()) != -1)
			{
				stringBuilder.append((char)codeUnit);
			}
			return stringBuilder.toString();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			close(reader);
		}
	}
	
	public String post() throws Exception
	{
		try
		{
			// String.valueOf turns an unset field into the text "null", which is then sent.
			String request = "url=" + URLEncoder.encode(String.valueOf(_url), "UTF-8")
					+ "&description=" + URLEncoder.encode(String.valueOf(_description), "UTF-8");
			URLConnection urlConnection = new URL("https://api.del.icio.us/v1/posts/add?").openConnection();
			HttpURLConnection connection = (HttpURLConnection)urlConnection;
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Only a read timeout of 10 seconds is set, and no connect timeout.
			connection.setReadTimeout(timeOutMilliSecs);
			setBasicAuthentication(connection, _name, _password);
			
			// The URL-encoded body is ASCII, so its character count equals its byte count.
			connection.setRequestProperty("Content-Length", "" + request.length());
			OutputStream os = connection.getOutputStream();
			os.write(request.getBytes());
			close(os);
			
			// getResponseCode sends the request. For an error status, HttpURLConnection's
			// getInputStream throws IOException.
			connection.getResponseCode();
			return toString(connection.getInputStream());
		}
		catch (IOException e)
		{
			// IOExceptions leave as TwitterException, and any other exception propagates
			// unchanged.
			throw new TwitterException(e);
		}
	}

	public void setDescription(String description) {
		this._description = description;
	}

	public void setUrl(String url) {
		this._url = url;
	}
}
