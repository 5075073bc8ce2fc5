package stubs.publisher;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The publisher's content as plain files, read anew on each request of the stand-in server:
 * <pre>
 * sections/ID.properties   a section: the core::section columns (sectionName, parent, ordinal, ...)
 * articles/ID.properties   an article stub (title, summary, author, publishTime, sectionIDs as a
 *                          comma list, priority, ...); articles/ID.html is its body
 * images/ID.properties     an image of an article (article, caption, ordinal); images/ID.png its
 *                          bytes, images/ID_thumb.png an optional thumbnail
 * videos/ID.properties     a video stub (title, summary, length, sectionIDs, lowURL, medURL, highURL, ...)
 * ads/ID.properties        an ad (company, description, website, position, ...); ads/ID.png its image
 * notifications/ID.properties  a notice for the status bar (message, url, acceptText)
 * companies.txt            the companies and their quotes: a header line of column names, then one
 *                          company a line, columns separated by '|'
 * flex/KEY.json            a flex page: {"properties":{"version":..},"layout":{..},"data":{..}};
 *                          {{base}} in it stands for the server's address
 * static/NAME              a file served as is at static/NAME (the flex pages' images)
 * </pre>
 * Every item has an id (its file name) and an updateTime (a property, else the file's time).
 */
class Content {

	private final File dir;

	Content(File dir) {
		this.dir = dir;
	}

	List<Map<String, String>> sections() throws IOException {
		return items("sections");
	}

	List<Map<String, String>> articles() throws IOException {
		return items("articles");
	}

	List<Map<String, String>> images() throws IOException {
		return items("images");
	}

	List<Map<String, String>> videos() throws IOException {
		return items("videos");
	}

	List<Map<String, String>> notifications() throws IOException {
		return items("notifications");
	}

	List<Map<String, String>> ads() throws IOException {
		return items("ads");
	}

	String articleBody(String id) throws IOException {
		File f = new File(dir, "articles/" + id + ".html");
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	/** The image's bytes for the size asked ("thumb" or "med"), or null. */
	File image(String id, String size) {
		if (id == null || !id.matches("\\d+")) {
			return null;
		}
		File thumb = new File(dir, "images/" + id + "_thumb.png");
		File full = new File(dir, "images/" + id + ".png");
		if ("thumb".equals(size) && thumb.isFile()) {
			return thumb;
		}
		return full.isFile() ? full : null;
	}

	byte[] adImage(String id) throws IOException {
		File f = new File(dir, "ads/" + id + ".png");
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	List<Map<String, String>> companies() throws IOException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		File f = new File(dir, "companies.txt");
		if (!f.isFile()) {
			return rows;
		}
		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		String[] keys = lines.get(0).split("\\|");
		for (String line : lines.subList(1, lines.size())) {
			if (line.trim().isEmpty()) {
				continue;
			}
			String[] values = line.split("\\|", -1);
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < keys.length; i++) {
				row.put(keys[i], i < values.length ? values[i] : "");
			}
			rows.add(row);
		}
		return rows;
	}

	List<String> companyColumns() throws IOException {
		File f = new File(dir, "companies.txt");
		return f.isFile() ? Arrays.asList(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).get(0).split("\\|"))
				: new ArrayList<String>();
	}

	Map<String, String> company(String symbol, String exchange) throws IOException {
		for (Map<String, String> c : companies()) {
			if (c.get("symbol").equalsIgnoreCase(String.valueOf(symbol))
					&& (exchange == null || c.get("exchange").equalsIgnoreCase(exchange))) {
				return c;
			}
		}
		return null;
	}

	JSONObject flex(String key, String base) throws Exception {
		if (key.contains("..")) {
			return null;
		}
		File f = new File(dir, "flex/" + key + ".json");
		return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{{base}}", base)) : null;
	}

	File staticFile(String name) {
		File f = new File(dir, "static/" + name);
		return name.matches("[\\w.-]+") && f.isFile() ? f : null;
	}

	private List<Map<String, String>> items(String folder) throws IOException {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		File[] files = new File(dir, folder).listFiles((d, name) -> name.endsWith(".properties"));
		if (files == null) {
			return items;
		}
		Arrays.sort(files);
		for (File f : files) {
			Properties p = new Properties();
			Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
			p.load(r);
			r.close();
			Map<String, String> item = new LinkedHashMap<String, String>();
			item.put("id", f.getName().replace(".properties", ""));
			item.put("updateTime", String.valueOf(f.lastModified() / 1000));
			for (String k : p.stringPropertyNames()) {
				item.put(k, p.getProperty(k));
			}
			items.add(item);
		}
		return items;
	}
}
