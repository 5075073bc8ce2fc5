package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the Delicious bookmarking API (https://api.del.icio.us/v1/posts/add, port 443,
 * pointed at 127.0.0.4 by stubs/hosts): keeps the bookmarks (url, description) that users post
 * with basic authentication. Its certificate is made when it starts, by the JDK's keytool, and
 * trustingContext() is the TLS context with which a client trusts it. Sign-in is not rebuilt.
 */
public class DeliciousStandIn extends StandIn {

	private static final char[] PASSWORD = "stand-in".toCharArray();

	private final List<Map<String, String>> bookmarks = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private SSLContext trusting;

	public static DeliciousStandIn start() throws Exception {
		File keystore = File.createTempFile("delicious", ".p12");
		keystore.delete();
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "delicious", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "2", "-dname", "CN=api.del.icio.us", "-ext", "san=dns:api.del.icio.us", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
				.redirectErrorStream(true).start();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keystore);
		ks.load(in, PASSWORD);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);
		DeliciousStandIn d = new DeliciousStandIn();
		d.trusting = SSLContext.getInstance("TLS");
		d.trusting.init(null, tmf.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.4"), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		d.serve(server);
		return d;
	}

	/** A TLS context that trusts this stand-in's certificate. */
	public SSLContext trustingContext() {
		return trusting;
	}

	public List<Map<String, String>> bookmarks() {
		return new ArrayList<Map<String, String>>(bookmarks);
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception {
		if (ex.getRequestURI().getPath().equals("/v1/posts/add") && "POST".equals(ex.getRequestMethod())) {
			String user = user(ex);
			Map<String, String> post = form(body(ex));
			// This check accepts a post that has a url but no description, whereas the public v1
			// API also required description.
			if (user == null || !post.containsKey("url")) {
				send(ex, 401, "text/xml", "<result code=\"access denied\" />");
				return;
			}
			post.put("user", user);
			bookmarks.add(post);
			send(ex, 200, "text/xml", "<result code=\"done\" />");
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}
}
