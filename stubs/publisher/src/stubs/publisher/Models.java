package stubs.publisher;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The XML answers of the stand-in publisher server: the models of a mobilesync, the ads, and the
 * key/value responses of a mobilereq.
 */
class Models {

	/** Section columns that the server keeps for itself. */
	private static final Set<String> SERVER_ONLY = new HashSet<String>(Arrays.asList("id", "updateTime", "authType", "symbols"));

	static String response(String models) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><mobilesync><models>" + models
				+ "</models></mobilesync></response>";
	}

	static String responses(List<Map<String, String>> responses) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mobilereq><responses>");
		for (Map<String, String> r : responses) {
			sb.append("<response>");
			for (Map.Entry<String, String> e : r.entrySet()) {
				sb.append("<key name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\"/>");
			}
			sb.append("</response>");
		}
		return sb.append("</responses></mobilereq>").toString();
	}

	/**
	 * The sections, and the article, image, video and priority models of the sections that the
	 * app has on (dt: {"sectionId":{"on":"0"|"1",..}}, all of them when absent), newer than since.
	 */
	static String core(Content content, long since, JSONObject dt) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> s : content.sections()) {
			if (newer(s, since)) {
				// A section the app reports keeps the app's choice of showing it or not.
				JSONObject state = dt == null ? null : dt.optJSONObject(s.get("id"));
				open(sb, "core::section", s.get("id"), s.get("updateTime"));
				for (Map.Entry<String, String> e : s.entrySet()) {
					if (!SERVER_ONLY.contains(e.getKey())) {
						boolean reported = state != null && state.has("on") && e.getKey().equals("enabled");
						property(sb, e.getKey(), reported ? state.optString("on") : e.getValue());
					}
				}
				sb.append("</model>");
			}
		}
		List<Map<String, String>> images = content.images();
		for (Map<String, String> a : content.articles()) {
			List<String> on = sectionsOn(a.get("sectionIDs"), dt);
			if (on.isEmpty()) {
				continue;
			}
			if (newer(a, since)) {
				open(sb, "editorial::articleStub", a.get("id"), a.get("updateTime"));
				for (String key : new String[] { "title", "summary", "author", "publishTime", "desktopLink", "viewType" }) {
					property(sb, key, a.containsKey(key) ? a.get(key) : "");
				}
				property(sb, "totalPages", "1");
				listProperty(sb, "sectionIDs", on);
				sb.append("</model>");
				for (int i = 0; i < on.size(); i++) {
					open(sb, "editorial::contentPriority", String.valueOf(Integer.parseInt(a.get("id")) * 100 + i), a.get("updateTime"));
					property(sb, "sectionID", on.get(i));
					property(sb, "priority", a.containsKey("priority") ? a.get("priority") : "0");
					property(sb, "modelType", "editorial::articleStub");
					property(sb, "modelID", a.get("id"));
					sb.append("</model>");
				}
			}
			for (Map<String, String> image : images) {
				if (a.get("id").equals(image.get("article")) && newer(image, since)) {
					open(sb, "editorial::imageStub", image.get("id"), image.get("updateTime"));
					property(sb, "caption", image.containsKey("caption") ? image.get("caption") : "");
					property(sb, "timestamp", image.get("updateTime"));
					property(sb, "modelType", "editorial::articleStub");
					property(sb, "modelID", a.get("id"));
					property(sb, "hasThumb", "1");
					property(sb, "hasMedium", "1");
					property(sb, "hasFull", "0");
					property(sb, "ordinal", image.containsKey("ordinal") ? image.get("ordinal") : "0");
					property(sb, "inline", "0");
					sb.append("</model>");
				}
			}
		}
		for (Map<String, String> n : content.notifications()) {
			if (newer(n, since)) {
				open(sb, "core::notification", n.get("id"), n.get("updateTime"));
				for (String key : new String[] { "message", "url", "acceptText", "cancelText" }) {
					property(sb, key, n.containsKey(key) ? n.get(key) : "");
				}
				sb.append("</model>");
			}
		}
		for (Map<String, String> v : content.videos()) {
			List<String> on = sectionsOn(v.get("sectionIDs"), dt);
			if (!on.isEmpty() && newer(v, since)) {
				open(sb, "editorial::videoStub", v.get("id"), v.get("updateTime"));
				for (String key : new String[] { "title", "summary", "length", "lowURL", "medURL", "highURL", "publishTime" }) {
					property(sb, key, v.containsKey(key) ? v.get(key) : "");
				}
				listProperty(sb, "sectionIDs", on);
				sb.append("</model>");
			}
		}
		return sb.toString();
	}

	/** The bodies of the articles named in the payload ("id,id,.."). */
	static String articleBodies(Content content, String payload) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String id : payload.split(",")) {
			id = id.trim();
			String body = id.matches("\\d+") ? content.articleBody(id) : null;
			if (body != null) {
				open(sb, "editorial::articleBody", id, String.valueOf(System.currentTimeMillis() / 1000));
				property(sb, "pageNumber", "1");
				property(sb, "articleStubID", id);
				sb.append("<property key=\"content\" value=\"articleBody_").append(id).append(".html\" type=\"HTML\">")
						.append(esc(body)).append("</property></model>");
			}
		}
		return sb.toString();
	}

	/**
	 * For each finance section that is on, its financials with the current quotes of the symbols
	 * the app holds (dt: {"sectionId":{"sy":"EXCHANGE%3ASYMBOL,.."}}), or of the section's own;
	 * a quote without a time of its own is as of now.
	 */
	static String financials(Content content, JSONObject dt) throws Exception {
		StringBuilder sb = new StringBuilder();
		List<String> columns = content.companyColumns();
		String now = String.valueOf(System.currentTimeMillis() / 1000);
		for (Map<String, String> s : content.sections()) {
			JSONObject state = dt == null ? null : dt.optJSONObject(s.get("id"));
			if (!"finance".equals(s.get("providerName")) || (state != null && "0".equals(state.optString("on")))) {
				continue;
			}
			// The symbols the app holds, or the section's own while it holds none.
			List<String> symbols = new ArrayList<String>();
			if ((state == null || !state.has("sy")) && s.containsKey("symbols")) {
				symbols.addAll(Arrays.asList(s.get("symbols").split(",")));
			}
			if (state != null && state.has("sy")) {
				for (String sy : URLDecoder.decode(state.getString("sy"), "UTF-8").split(",")) {
					String symbol = sy.substring(sy.indexOf(':') + 1);
					if (!symbol.isEmpty() && !symbols.contains(symbol)) {
						symbols.add(symbol);
					}
				}
			}
			StringBuilder table = new StringBuilder(String.join("|", columns));
			for (String symbol : symbols) {
				Map<String, String> c = content.company(symbol.trim(), null);
				if (c != null) {
					table.append("\n");
					for (int i = 0; i < columns.size(); i++) {
						String value = c.get(columns.get(i));
						boolean quoteTime = "lastUpdated".equals(columns.get(i)) && !value.matches("[1-9][0-9]*");
						table.append(i > 0 ? "|" : "").append(quoteTime ? now : value);
					}
				}
			}
			open(sb, "finance::financials", s.get("id"), now);
			property(sb, "sectionID", s.get("id"));
			property(sb, "financialName", s.get("sectionName"));
			property(sb, "customizable", s.containsKey("customizable") ? s.get("customizable") : "1");
			sb.append("<property key=\"financialData\" value=\"\" type=\"tableData\">").append(esc(table.toString()))
					.append("</property></model>");
		}
		return sb.toString();
	}

	/**
	 * The ads, as the escaped ads XML of a legacy model; the ads served before that the content no
	 * longer has are removed from the app's pool.
	 */
	static String adsLegacyModel(Content content, Set<String> served) throws IOException {
		StringBuilder ads = new StringBuilder("<ads>");
		long farFuture = System.currentTimeMillis() / 1000 + 365L * 24 * 3600;
		List<Map<String, String>> current = content.ads();
		Set<String> withdrawn = new HashSet<String>(served);
		for (Map<String, String> ad : current) {
			withdrawn.remove(ad.get("id"));
			served.add(ad.get("id"));
		}
		served.removeAll(withdrawn);
		if (!withdrawn.isEmpty()) {
			ads.append("<removeFromPool>").append(String.join(",", withdrawn)).append("</removeFromPool>");
		}
		for (Map<String, String> ad : current) {
			ads.append("<ad id=\"").append(esc(ad.get("id"))).append("\" weight=\"").append(get(ad, "weight", "1"))
					.append("\" frequencyCap=\"").append(get(ad, "frequencyCap", "0")).append("\" online=\"")
					.append(esc(get(ad, "online", "no"))).append("\"><adDetails");
			for (String key : new String[] { "company", "description", "website", "email", "phone", "websiteVisitText",
					"callButtonText", "emailButtonText", "emailFriendButtonText", "emailFriendSubject", "emailFriendContent" }) {
				ads.append(' ').append(key).append("=\"").append(esc(get(ad, key, ""))).append('"');
			}
			ads.append("/><placement position=\"").append(esc(get(ad, "position", "top,bottom")))
					.append("\" inSectionIds=\"").append(esc(get(ad, "inSectionIds", ""))).append("\"/><expires abs=\"")
					.append(get(ad, "expires", String.valueOf(farFuture))).append("\"/>");
			byte[] image = content.adImage(ad.get("id"));
			if (image != null) {
				ads.append("<adImage>").append(Base64.getEncoder().encodeToString(image)).append("</adImage>");
			}
			ads.append("</ad>");
		}
		ads.append("</ads>");
		return "<legacyModel name=\"ads\">" + esc(ads.toString()) + "</legacyModel>";
	}

	private static List<String> sectionsOn(String csv, JSONObject dt) {
		List<String> on = new ArrayList<String>();
		for (String id : String.valueOf(csv).split(",")) {
			id = id.trim();
			JSONObject state = dt == null ? null : dt.optJSONObject(id);
			if (!id.isEmpty() && (state == null || !"0".equals(state.optString("on")))) {
				on.add(id);
			}
		}
		return on;
	}

	private static boolean newer(Map<String, String> item, long since) {
		return Long.parseLong(item.get("updateTime")) > since;
	}

	private static String get(Map<String, String> m, String key, String otherwise) {
		return m.containsKey(key) ? m.get(key) : otherwise;
	}

	private static void open(StringBuilder sb, String name, String id, String updateTime) {
		sb.append("<model name=\"").append(name).append("\" id=\"").append(esc(id)).append("\" updateTime=\"")
				.append(esc(updateTime)).append("\" expireRelative=\"0\">");
	}

	private static void property(StringBuilder sb, String key, String value) {
		sb.append("<property key=\"").append(esc(key)).append("\" value=\"").append(esc(value)).append("\"/>");
	}

	private static void listProperty(StringBuilder sb, String key, List<String> values) {
		sb.append("<property key=\"").append(esc(key)).append("\" value=\"").append(esc(String.join(",", values)))
				.append("\" type=\"listCSV\"/>");
	}

	static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
