package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's mail-log service (http://vendor.example/dev/maillog/post.php, port 80,
 * pointed at 127.0.0.5 by stubs/hosts): keeps each log it is sent to mail (subject,
 * attachment_file_name, body_text, address, log), in the order they came.
 */
public class MailLogStandIn extends StandIn {

	private final List<Map<String, String>> mails = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public static MailLogStandIn start() throws Exception {
		MailLogStandIn m = new MailLogStandIn();
		m.serve(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.5"), 80), 0));
		return m;
	}

	public List<Map<String, String>> mails() {
		return new ArrayList<Map<String, String>>(mails);
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception {
		if (ex.getRequestURI().getPath().equals("/dev/maillog/post.php") && "POST".equals(ex.getRequestMethod())) {
			mails.add(form(body(ex)));
			send(ex, 200, "text/plain", "sent");
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}
}
