// Stand-in for the licence portal (outside server) that GastroPortalConnection asks. It answers
// ping, and refuses every activation and validation (checklicense) with an error document, as the
// portal does for a licence it doesn't grant. It grants nothing.
// Start: java stubs/amadeus/licence/portal/LicencePortalStandIn.java [port] (default 8099); the
// setting licence.url (src/main/resources/licence.properties) points the server at it.
package amadeus.licence.portal;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class LicencePortalStandIn {

	/** The text of every refusal. */
	public static final String REFUSAL = "Lizenz nicht erteilt";

	private LicencePortalStandIn() {
	}

	/** Starts the stand-in on 127.0.0.1 at this port (0: any free port). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/interface/ping", exchange -> answer(exchange, "pong"));
		server.createContext("/interface/activate", LicencePortalStandIn::refuse);
		server.createContext("/interface/checklicense", LicencePortalStandIn::refuse);
		server.start();
		return server;
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String error = "<ns2:error xmlns:ns2=\"urn:licence\"><ns2:errortext>" + REFUSAL + "</ns2:errortext></ns2:error>";
		answer(exchange, Base64.getEncoder().encodeToString(error.getBytes(StandardCharsets.UTF_8)));
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		start(port);
		System.out.println("Licence portal stand-in on http://127.0.0.1:" + port + "/interface/ (refuses every licence)");
	}
}
