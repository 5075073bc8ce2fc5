package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Twitter's web API as the app calls it (twitter.com and search.twitter.com, port
 * 80, pointed at 127.0.0.2 by stubs/hosts): keeps the statuses that users post with basic
 * authentication (statuses/update.json) and answers searches over them (search.json), newest
 * first. Sign-in is not rebuilt: any user and password are taken.
 */
public class TwitterStandIn extends StandIn {

	/** A posted status: its user and text. */
	public static class Status {
		public final String user;
		public final String text;

		Status(String user, String text) {
			this.user = user;
			this.text = text;
		}
	}

	private final List<Status> statuses = Collections.synchronizedList(new ArrayList<Status>());

	public static TwitterStandIn start() throws IOException {
		TwitterStandIn t = new TwitterStandIn();
		t.serve(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 80), 0));
		return t;
	}

	public List<Status> statuses() {
		return new ArrayList<Status>(statuses);
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/statuses/update.json") && "POST".equals(ex.getRequestMethod())) {
			String user = user(ex);
			String text = form(body(ex)).get("status");
			if (user == null || text == null) {
				send(ex, 401, "application/json", "{\"error\":\"Could not authenticate you.\"}");
				return;
			}
			statuses.add(new Status(user, text));
			send(ex, 200, "application/json", new JSONObject().put("text", text)
					.put("user", new JSONObject().put("screen_name", user)).toString());
		} else if (path.equals("/search.json")) {
			String query = ex.getRequestURI().getRawQuery();
			// Only a query that begins with q= is read, unlike Twitter, which takes q in any
			// place; otherwise the term stays empty and every status matches.
			String term = query != null && query.startsWith("q=") ? URLDecoder.decode(query.substring(2), "UTF-8").toLowerCase() : "";
			JSONArray results = new JSONArray();
			List<Status> all = statuses();
			for (int i = all.size() - 1; i >= 0; i--) {
				Status s = all.get(i);
				if (s.text.toLowerCase().contains(term)) {
					results.put(new JSONObject().put("from_user", s.user).put("text", s.text)
							.put("profile_image_url", "http://twitter.com/profile_images/" + s.user + ".png"));
				}
			}
			send(ex, 200, "application/json", new JSONObject().put("results", results).put("query", term).toString());
		} else if (path.startsWith("/profile_images/")) {
			send(ex, 200, "image/png", PROFILE_IMAGE);
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	/** A plain one-colour square: the picture of every user. */
	private static final byte[] PROFILE_IMAGE = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOIza0jCTGMahjVMHw1AAA/ekgQhuNUeQAAAABJRU5ErkJggg==");
}
