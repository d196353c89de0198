// Stand-in for the GastroBook reservation server that the server device GastroBook
// (001 amadeus/biz/interpreter/serverdevice) polls with form POSTs and JSON answers:
//   /ping                      {status, myip}: the caller's address as seen here
//   /test/auth/<hash>          without data: "Es wurden keine Daten uebergeben ...", as the server
//                              answers an empty test
//   /exec/auth/<hash> data=..  data is Base64 of {func, param1..5} encrypted with this server's
//                              public key (RSA, PKCS#1); func getReservierungen, getTags,
//                              getFirmen, getKunden, getTische or getRaeume is answered with
//                              {status: ok, response: <the list as JSON text>}
// The key pair is made at the start; the public key is printed (and written to the file given) as
// one Base64 line for the device parameter key=... . Reservations are kept in memory; the start
// adds the ones given as resid:table:persons:hours-from-now[:guest]. Each is made by a client
// (kundeid = resid, named guest, default "Gast <resid>", with the tag given by tag()) sent along
// as kunde_db: the device imports an unknown client first and the reservation on its next run.
// Start: java stubs/standins/GastroBookServer.java [port] [public key file] [reservation ...]
// (default 8094); the device parameters are then bookurl=http://127.0.0.1:8094/,ladennummer=1,key=...
package standins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GastroBookServer {

	private final KeyPair keys;
	/** resid, table, persons, start (Unix seconds). */
	private final List<long[]> reservations = new ArrayList<>();
	/** the client's name by resid. */
	private final Map<Long, String> guests = new HashMap<>();
	/** the client's tag id (one that getTags lists) by resid. */
	private final Map<Long, String> tags = new HashMap<>();
	private HttpServer server;

	public GastroBookServer() throws GeneralSecurityException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		keys = kpg.generateKeyPair();
	}

	/** The public key as one Base64 line (X.509), as the device parameter key takes it. */
	public String publicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	public synchronized void addReservation(long resid, long table, long persons, long startSeconds, String guest) {
		reservations.add(new long[] { resid, table, persons, startSeconds });
		guests.put(resid, guest);
	}

	/** Tags the client of this reservation with this tag id. */
	public synchronized void tag(long resid, long tagid) {
		tags.put(resid, String.valueOf(tagid));
	}

	/** The client record that kunde_db carries. */
	private String client(long resid) {
		return "{\"kundeid\":\"" + resid + "\",\"kundename\":\"" + guests.get(resid) + "\",\"kundevorname\":\"\",\"kundetelefon\":\"\""
				+ ",\"kundehandy\":\"\",\"kundestrasse\":\"\",\"kundeplz\":\"\",\"kundeort\":\"\",\"kundemail\":\"\",\"tags_ids\":[" + tags.getOrDefault(resid, "") + "],\"firmen\":[]}";
	}

	/** Starts on 127.0.0.1 at this port (0: a free port) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String data = null;
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			if (pair.startsWith("data="))
				data = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		String answer;
		if (path.endsWith("/ping")) {
			answer = "{\"status\":\"ok\",\"myip\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}";
		} else if (!path.matches(".*/(test|exec)/auth/[A-Za-z0-9]+")) {
			answer = "{\"status\":\"error\",\"response\":\"Nicht angemeldet\"}";
		} else if (data == null) {
			answer = "{\"status\":\"error\",\"response\":\"Es wurden keine Daten uebergeben ...\"}";
		} else {
			String request;
			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
				request = new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				request = null;
			}
			answer = request == null ? "{\"status\":\"error\",\"response\":\"Daten nicht lesbar\"}" : answer(request, path.contains("/test/"));
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized String answer(String request, boolean test) {
		if (test)
			return "{\"status\":\"ok\",\"response\":\"test\"}";
		String func = request.replaceAll(".*\"func\"\\s*:\\s*\"([^\"]*)\".*", "$1");
		String list;
		switch (func) {
			case "getReservierungen": {
				if (reservations.isEmpty()) {
					list = "null";
					break;
				}
				StringBuilder sb = new StringBuilder("{");
				for (long[] r : reservations) {
					if (sb.length() > 1)
						sb.append(',');
					sb.append("\"").append(r[0]).append("\":{\"resid\":").append(r[0]).append(",\"resdatum\":").append(r[3])
							.append(",\"resablauf\":0,\"reserw\":").append(r[2]).append(",\"reskinder\":0,\"reskundeid\":").append(r[0])
							.append(",\"status\":20,\"kunde_db\":").append(client(r[0]))
							.append(",\"tische_nr\":[\"").append(r[1]).append("\"],\"tische\":[").append(r[1]).append("]}");
				}
				list = sb.append('}').toString();
				break;
			}
			case "getTags":
				list = "{\"1\":{\"tagid\":\"1\",\"tagname\":\"Stammgast\",\"tagdesc\":\"kommt oft\"}}";
				break;
			case "getFirmen":
			case "getKunden":
			case "getRaeume":
				list = "[]";
				break;
			case "getTische": {
				StringBuilder sb = new StringBuilder("[");
				for (long[] r : reservations)
					sb.append(sb.length() > 1 ? "," : "").append("\"").append(r[1]).append("\"");
				list = sb.append(']').toString();
				break;
			}
			default:
				return "{\"status\":\"error\",\"response\":\"Funktion " + func + " unbekannt\"}";
		}
		System.out.println("GastroBook " + func + ": " + list);
		return "{\"status\":\"ok\",\"response\":" + quote(list) + "}";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8094;
		GastroBookServer server = new GastroBookServer();
		if (args.length > 1)
			Files.write(Paths.get(args[1]), server.publicKey().getBytes(StandardCharsets.US_ASCII));
		for (int i = 2; i < args.length; i++) {
			String[] r = args[i].split(":");
			server.addReservation(Long.parseLong(r[0]), Long.parseLong(r[1]), Long.parseLong(r[2]),
					System.currentTimeMillis() / 1000 + Long.parseLong(r[3]) * 3600, r.length > 4 ? r[4] : "Gast " + r[0]);
		}
		server.start(port);
		System.out.println("GastroBook stand-in on http://127.0.0.1:" + port + "/ ; device parameter key=" + server.publicKey());
	}
}
