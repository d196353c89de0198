// Stand-in for the Qnips POS service (outside server) that amadeus.qnips.impl.Test asks: it answers
// GET trackingUnits and merchants/<merchant>/info under /api/pos/v3/ with JSON built from the
// request (the user, outlet and merchant asked for; no tracking units are held).
// Start: java stubs/amadeus/qnips/QnipsStandIn.java [port] (default 8098); the setting qnips.url
// (src/main/resources/qnips.properties) points the code at it.
package amadeus.qnips;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class QnipsStandIn {

	private static final String BASE = "/api/pos/v3/";

	private QnipsStandIn() {
	}

	/** Starts the stand-in on 127.0.0.1 at this port (0: any free port). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(BASE, QnipsStandIn::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(BASE.length());
		Map<String, String> query = new LinkedHashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		if (exchange.getRequestHeaders().getFirst("DevKey") == null) {
			answer(exchange, 401, "{\"error\":\"DevKey header missing\"}");
		} else if (path.equals("trackingUnits") && query.containsKey("qnipsUserName") && query.containsKey("outletId")) {
			answer(exchange, 200, "{\"qnipsUserName\":\"" + json(query.get("qnipsUserName")) + "\",\"outletId\":\""
					+ json(query.get("outletId")) + "\",\"trackingUnits\":[]}");
		} else if (path.startsWith("merchants/") && path.endsWith("/info")) {
			String merchant = path.substring("merchants/".length(), path.length() - "/info".length());
			answer(exchange, 200, "{\"merchant\":\"" + json(merchant) + "\",\"outlets\":[]}");
		} else {
			answer(exchange, 404, "{\"error\":\"unknown resource " + json(path) + "\"}");
		}
	}

	private static String json(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8098;
		start(port);
		System.out.println("Qnips stand-in on http://127.0.0.1:" + port + BASE);
	}
}
