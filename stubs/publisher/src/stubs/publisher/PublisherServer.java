/*
 * Runs an HttpServer on the loopback address whose one context passes each request to handle,
 * which splits the path on slashes and dispatches on its first part. Only a core/activation
 * mobilereq creates a subscription hash, from the first 32 hex digits of the SHA-1 of
 * "shortname|device id". The other mobilereq calls, mobilesync and mobileads refuse a request
 * unless the last part of its path is a known hash, so activation has to come first, and the
 * hashes are held in memory only. Email requests and analytics events are kept in lists for tests
 * and also appended to files in the state folder. After refuseWith, every later request gets that
 * status instead, and any exception is answered with a 500 carrying its text.
 */
package stubs.publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import static stubs.services.StandIn.body;
import static stubs.services.StandIn.form;
import static stubs.services.StandIn.send;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the publisher's server, which can't be had here. It answers the app's mobilereq,
 * mobilesync, mobileads, mobileimagereq and flex requests on loopback, computing each answer from
 * the request and from the content folder it is given (see Content for its format). What the app
 * sends it to keep (ad email requests, analytics events) is written to the state folder.
 *
 * Start: java stubs.publisher.PublisherServer CONTENT_DIR [PORT [STATE_DIR]]
 */
public class PublisherServer {

	private final Content content;
	private final File stateDir;
	private final HttpServer server;
	private final Set<String> hashes = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> paidDevices = Collections.synchronizedSet(new HashSet<String>());
	private final List<Map<String, String>> emailRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<String> analytics = Collections.synchronizedList(new ArrayList<String>());
	private final Set<String> servedAds = Collections.synchronizedSet(new HashSet<String>());
	private final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());
	private volatile int refuseStatus = 0;

	public PublisherServer(File contentDir, int port, File stateDir) throws IOException {
		this.content = new Content(contentDir);
		this.stateDir = stateDir;
		stateDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		File contentDir = new File(args.length > 0 ? args[0] : "stubs/publisher/content");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		File state = new File(args.length > 2 ? args[2] : "target/publisher-state");
		PublisherServer s = new PublisherServer(contentDir, port, state).start();
		System.out.println("Publisher server on " + s.baseUrl() + " serving " + contentDir);
	}

	public PublisherServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The address to put in the app's baseURLOverride setting. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** A billing call of a test's own: the device has paid for the protected sections. */
	public void markPaid(String deviceId) {
		paidDevices.add(String.valueOf(deviceId));
	}

	/** Answers every request with this status from now on (0 answers normally). */
	public void refuseWith(int status) {
		refuseStatus = status;
	}

	public List<Map<String, String>> emailRequests() {
		return new ArrayList<Map<String, String>>(emailRequests);
	}

	/** The activations, as "shortname|device id", in order. */
	public List<String> registrations() {
		return new ArrayList<String>(registrations);
	}

	public List<String> analyticsEvents() {
		return new ArrayList<String>(analytics);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (refuseStatus != 0) {
				send(ex, refuseStatus, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
			String body = body(ex);
			switch (p[0]) {
			case "mobilereq":
				mobileReq(ex, p, form(body));
				break;
			case "mobilesync":
				mobileSync(ex, p, body);
				break;
			case "mobileads":
				if (!hashes.contains(p[p.length - 1])) {
					send(ex, 403, "text/plain", "unknown subscription".getBytes(StandardCharsets.UTF_8));
				} else {
					sendXml(ex, Models.response(Models.adsLegacyModel(content, servedAds)));
				}
				break;
			case "mobileimagereq":
				mobileImage(ex, p, form(body));
				break;
			case "flex":
				flex(ex, p, form(ex.getRequestURI().getRawQuery()));
				break;
			case "static":
				File file = content.staticFile(p.length > 1 ? p[1] : "");
				if (file == null) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
				}
				break;
			default:
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** mobilereq/MOBILEID/EID/SHORT/1.1/android/W/H/HASH */
	private void mobileReq(HttpExchange ex, String[] p, Map<String, String> f) throws Exception {
		String call = p[1] + "/" + p[2];
		String hash = p[p.length - 1];
		List<Map<String, String>> responses = new ArrayList<Map<String, String>>();
		if (call.equals("core/activation")) {
			String h = sha1(f.get("publication_shortname") + "|" + f.get("device_id")).substring(0, 32);
			hashes.add(h);
			registrations.add(f.get("publication_shortname") + "|" + f.get("device_id"));
			responses.add(map("subscription_hash", h));
		} else if (!hashes.contains(hash)) {
			send(ex, 403, "text/plain", "unknown subscription".getBytes(StandardCharsets.UTF_8));
			return;
		} else if (p[1].equals("paidContent")) {
			boolean paid = paidDevices.contains(String.valueOf(f.get("device_id")));
			for (Map<String, String> s : content.sections()) {
				if ("1".equals(s.get("protected"))) {
					Map<String, String> r = map("section_id", s.get("id"));
					r.put("active", paid ? "1" : "0");
					r.put("expired", "0");
					r.put("type", s.containsKey("authType") ? s.get("authType") : "carrier");
					r.put("promo_url", s.containsKey("promo_url") ? s.get("promo_url") : "");
					responses.add(r);
				}
			}
		} else if (call.equals("mobileads/emailMeDetails")) {
			emailRequests.add(f);
			append("emails.txt", f.get("ad_id") + "\t" + f.get("email_address"));
			responses.add(map("status", "ok"));
		} else if (call.equals("finance/marketSearch")) {
			String term = String.valueOf(f.get("searchTerm")).toLowerCase();
			for (Map<String, String> c : content.companies()) {
				if (c.get("companyName").toLowerCase().contains(term) || c.get("symbol").toLowerCase().contains(term)) {
					Map<String, String> r = map("name", c.get("companyName"));
					r.put("symbol", c.get("symbol"));
					r.put("exchange", c.get("exchange"));
					responses.add(r);
				}
			}
		} else if (call.equals("finance/marketLookup")) {
			Map<String, String> c = content.company(f.get("symbol"), f.get("exchange"));
			if (c != null) {
				Map<String, String> r = new LinkedHashMap<String, String>(c);
				r.put("financialItemID", c.get("id"));
				responses.add(r);
			}
		} else if (p[1].equals("analytics")) {
			analytics.add(f.get("events"));
			append("analytics.txt", f.get("events"));
			responses.add(map("status", "ok"));
		} else {
			send(ex, 404, "text/plain", ("unknown call " + call).getBytes(StandardCharsets.UTF_8));
			return;
		}
		sendXml(ex, Models.responses(responses));
	}

	/** mobilesync/CONTENTTYPE/REQTYPE/QUALIFIER/SHORT/1.1/android/W/H/HASH, body request={sp,ls,dt} */
	private void mobileSync(HttpExchange ex, String[] p, String body) throws Exception {
		if (!hashes.contains(p[p.length - 1])) {
			send(ex, 403, "text/plain", "unknown subscription".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String json = body.startsWith("request=") ? body.substring("request=".length()) : body;
		JSONObject request = new JSONObject(json.isEmpty() ? "{}" : json);
		long since = request.optLong("ls", 0);
		String sync = p[1] + "/" + p[2];
		String models;
		if (sync.equals("core/initial") || sync.equals("core/baseUpdate")) {
			models = Models.core(content, since, request.optJSONObject("dt"));
		} else if (sync.equals("editorial/fullArticleBodies")) {
			models = Models.articleBodies(content, request.optString("dt", ""));
		} else if (sync.equals("finance/financialUpdate")) {
			models = Models.financials(content, request.optJSONObject("dt"));
		} else {
			send(ex, 404, "text/plain", ("unknown sync " + sync).getBytes(StandardCharsets.UTF_8));
			return;
		}
		sendXml(ex, Models.response(models));
	}

	/** mobileimagereq/editorial/image/SHORT/1.1/android/W/H/HASH, form id and size */
	private void mobileImage(HttpExchange ex, String[] p, Map<String, String> f) throws IOException {
		File image = content.image(f.get("id"), f.get("size"));
		if (!hashes.contains(p[p.length - 1]) || image == null) {
			send(ex, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "image/png", Files.readAllBytes(image.toPath()));
		}
	}

	/** flex/KEY?v=VERSION&shs=HASH: the layout only when the app's version is older. */
	private void flex(HttpExchange ex, String[] p, Map<String, String> q) throws Exception {
		StringBuilder key = new StringBuilder();
		for (int i = 1; i < p.length; i++) {
			key.append(i > 1 ? "/" : "").append(p[i]);
		}
		JSONObject page = content.flex(key.toString(), baseUrl());
		if (page == null) {
			send(ex, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String version = page.getJSONObject("properties").getString("version");
		if (compareVersions(q.get("v"), version) >= 0) {
			page.remove("layout");
		}
		send(ex, 200, "application/json", page.toString().getBytes(StandardCharsets.UTF_8));
	}

	static int compareVersions(String a, String b) {
		String[] x = String.valueOf(a).split("\\.");
		String[] y = String.valueOf(b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length ? parseLong(x[i]) : 0;
			long v = i < y.length ? parseLong(y[i]) : 0;
			if (u != v) {
				return u < v ? -1 : 1;
			}
		}
		return 0;
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private synchronized void append(String file, String line) throws IOException {
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(stateDir, file), true), StandardCharsets.UTF_8);
		w.write(line + "\n");
		w.close();
	}

	private static Map<String, String> map(String key, String value) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put(key, value);
		return m;
	}

	private static String sha1(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static void sendXml(HttpExchange ex, String xml) throws IOException {
		send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}
}
