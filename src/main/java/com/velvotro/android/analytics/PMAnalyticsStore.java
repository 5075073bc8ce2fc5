package com.velvotro.android.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.network.PMMobileReqRes;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Queues the analytics events of the app, keeps them in a private file and sends that file to
 * the publisher's server through the mobileReq form "analytics/events".
 */
public class PMAnalyticsStore {

	/**
	 * Created eagerly when the class loads, so instance() never returns null.
	 */
	private static final PMAnalyticsStore _instance = new PMAnalyticsStore();

	private JSONArray mPending = new JSONArray();

	private PMAnalyticsStore() {
	}

	public static PMAnalyticsStore instance() {
		return _instance;
	}

	public synchronized void addEvent(JSONObject event) {
		mPending.put(event);
	}

	/**
	 * Appends the pending events to the file "analytics_file" and empties the queue.
	 */
	public void saveAnalytics(Context context) {
		// The class lock is taken first, then the instance lock. The class lock keeps a save from
		// overlapping a send of the same file. The instance lock holds addEvent back while the
		// queue is copied out. Any code taking these two locks in the reverse order could
		// deadlock.
		synchronized (PMAnalyticsStore.class) {
			synchronized (this) {
				try {
					// The whole file is read, merged and rewritten. Malformed content makes
					// readEvents throw, and the queue is then kept for the next save.
					JSONArray saved = readEvents(context, "analytics_file");
					for (int i = 0; i < mPending.length(); i++) {
						saved.put(mPending.get(i));
					}
					FileOutputStream out = context.openFileOutput("analytics_file", Context.MODE_PRIVATE);
					out.write(saved.toString().getBytes("UTF-8"));
					out.close();
					// The queue is emptied only after the write, so a failed save loses no events.
					mPending = new JSONArray();
				} catch (Exception e) {
					PMLog.e("Saving analytics failed", e);
				}
			}
		}
	}

	/**
	 * Sends the events saved in the given file; the file is removed once the server has taken them.
	 */
	public static void sendAnalytics(SharedPreferences settings, Context context, String file) {
		synchronized (PMAnalyticsStore.class) {
			try {
				JSONArray events = readEvents(context, file);
				// A missing or empty file sends nothing and keeps the file.
				if (events.length() == 0) {
					return;
				}
				// The file is deleted only when the server answered. Otherwise its events stay for
				// the next call.
				if (send(settings, context, "events", events)) {
					context.deleteFile(file);
				}
			} catch (Exception e) {
				PMLog.e("Sending analytics failed", e);
			}
		}
	}

	/**
	 * Sends the activation event of the first run, with the milliseconds the activation took.
	 */
	public static void activationPacket(Context context, String elapsedMs) {
		try {
			JSONObject event = new JSONObject();
			// Whole seconds since the epoch, sent as a string.
			event.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
			event.put("event", "activation");
			event.put("elapsed", elapsedMs);
			event.put("component", "core");
			send(context.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE), context, "activation",
					new JSONArray().put(event));
		} catch (JSONException e) {
			PMLog.e("JSON Error", e);
		}
	}

	private static boolean send(SharedPreferences settings, Context context, String eId, JSONArray events) {
		PMMobileReqRes.instance(context, PMIDCollections.sqlCollection);
		List<NameValuePair> post = new ArrayList<NameValuePair>();
		post.add(new BasicNameValuePair("events", events.toString()));
		ArrayList<Hashtable> responses = PMMobileReqRes.mobileReq(post, "analytics", eId,
				settings.getString("subHash", "0"));
		return responses != null;
	}

	/**
	 * Only a missing or unreadable file (IOException) reads as an empty array. Malformed content
	 * throws JSONException to the caller.
	 */
	private static JSONArray readEvents(Context context, String file) throws JSONException {
		try {
			return new JSONArray(PMStringHelper.inputStreamToString(context.openFileInput(file)));
		} catch (IOException e) {
			return new JSONArray();
		}
	}
}
