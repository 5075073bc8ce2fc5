/*
 * Calls Twitter's search and status-update endpoints over HttpURLConnection. search URL-encodes
 * the query and parses the reply's "results" array into Status objects, each holding a User.
 * setStatus posts a form-encoded "status" field with a Basic Authorization header built from the
 * constructor's user and password. Both send the connection through read, which turns 401/403, 404
 * and 5xx codes into TwitterException subclasses. Any other exception is wrapped in a
 * TwitterException, while one already of that type is rethrown as it is.
 */
package com.velvotro.android.sharing;

import com.velvotro.android.config.PMStringHelper;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A small client of the Twitter web API: the search of statuses, and the status update of a user
 * signed in with basic authentication.
 */
public class Twitter {

	private static final String SEARCH_URL = "http://search.twitter.com/search.json?q=";
	private static final String UPDATE_URL = "http://twitter.com/statuses/update.json";

	private final String mUser;
	private final String mPassword;

	public Twitter(String user, String password) {
		mUser = user;
		mPassword = password;
	}

	/**
	 * @return the statuses whose text matches the query, newest first
	 */
	public List<Status> search(String query) {
		try {
			// Encoded as a UTF-8 form value, so "a b" becomes "a+b".
			HttpURLConnection c = (HttpURLConnection) new URL(SEARCH_URL + URLEncoder.encode(query, "UTF-8")).openConnection();
			JSONArray results = new JSONObject(read(c)).getJSONArray("results");
			List<Status> statuses = new ArrayList<Status>();
			for (int i = 0; i < results.length(); i++) {
				JSONObject r = results.getJSONObject(i);
				// "text" and "from_user" are required: a result missing either throws, and the
				// whole search fails wrapped in a TwitterException.
				statuses.add(new Status(r.getString("text"), new User(r.getString("from_user"),
						r.optString("profile_image_url", ""))));
			}
			return statuses;
		} catch (TwitterException e) {
			throw e;
		} catch (Exception e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * Posts the text as the signed-in user's status.
	 */
	public void setStatus(String text) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(UPDATE_URL).openConnection();
			String credentials = mUser + ":" + mPassword;
			// For example, user "u" and password "p" give "u:p", sent as "Basic dTpw".
			c.setRequestProperty("Authorization", "Basic " + new String(Base64.encodeBase64(credentials.getBytes("UTF-8")), "US-ASCII"));
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(("status=" + URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8"));
			out.close();
			// Reading the response code makes the connection complete the request; the body is
			// read and discarded.
			read(c);
		} catch (TwitterException e) {
			throw e;
		} catch (Exception e) {
			throw new TwitterException(e);
		}
	}

	private static String read(HttpURLConnection c) throws Exception {
		int code = c.getResponseCode();
		// Codes not listed here, such as 400, fall through to getInputStream, whose IOException
		// the callers wrap.
		if (code == 401 || code == 403) {
			throw new TwitterException.E403("Refused: " + code);
		}
		if (code == 404) {
			throw new TwitterException.E404("Not found");
		}
		if (code >= 500) {
			throw new TwitterException.E50X("Server error: " + code);
		}
		return PMStringHelper.inputStreamToString(c.getInputStream());
	}

	public static class Status {
		private final String mText;
		private final User mUser;

		Status(String text, User user) {
			mText = text;
			mUser = user;
		}

		public User getUser() {
			return mUser;
		}

		public String getText() {
			return mText;
		}
	}

	public static class User {
		private final String mScreenName;
		private final String mProfileImageUrl;

		User(String screenName, String profileImageUrl) {
			mScreenName = screenName;
			mProfileImageUrl = profileImageUrl;
		}

		public String getScreenName() {
			return mScreenName;
		}

		public URI getProfileImageUrl() {
			// URI.create throws IllegalArgumentException on a malformed address; the "" default
			// gives an empty URI.
			return URI.create(mProfileImageUrl);
		}
	}
}
