package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the carrier's authorization service (config.carrier-service.example, port 80,
 * pointed at 127.0.0.3 by stubs/hosts). It is a licence server: it always refuses, with a
 * reason and the page to show instead, and it never grants or records an authorization.
 */
public class CarrierAuthStandIn extends StandIn {

	public static final String REFUSAL_PAGE = "http://config.carrier-service.example/subscribe";

	public static CarrierAuthStandIn start() throws IOException {
		CarrierAuthStandIn c = new CarrierAuthStandIn();
		c.serve(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.3"), 80), 0));
		return c;
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception {
		if (ex.getRequestURI().getPath().equals("/auth_service")) {
			send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><authorized>false</authorized>"
					+ "<reason>This device is not authorized for the service.</reason><url>" + REFUSAL_PAGE + "</url></response>");
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}
}
