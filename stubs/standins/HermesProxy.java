// Stand-in for the Hermes voucher proxy (ACVS) that HermesVoucher (005 finance) calls over HTTP
// at .../acvs/HermesProxy?action=...&organization=...: initialize, getbalance (accountid),
// book (accountid, signed amount with a decimal point, description, stoid, trmid, oprid) and
// acknowledge (txid). Each answer is <acvs><header><severity>INFO|ERROR</severity><message/>
// </header><data><balance/><txid/></data></acvs>. A booking that would take an account below zero
// is refused; a booking is kept open until its txid is acknowledged, and an unknown txid is
// refused. Accounts live in memory: created by their first positive booking or given at the start
// as account:balance.
// Start: java stubs/standins/HermesProxy.java [port] [account:balance ...] (default 8092); the
// setting hermes.acvs.uri (a system property of the server) is then
// http://127.0.0.1:8092/acvs/HermesProxy?
package standins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class HermesProxy {

	private final Map<String, Double> accounts = new ConcurrentHashMap<>();
	private final Map<String, String> openBookings = new ConcurrentHashMap<>();
	private final AtomicLong txids = new AtomicLong(System.currentTimeMillis());
	private HttpServer server;

	public void addAccount(String account, double balance) {
		accounts.put(account, balance);
	}

	/** Starts on 127.0.0.1 at this port (0: a free port) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/acvs/HermesProxy", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> req = new HashMap<>();
		read(exchange.getRequestURI().getRawQuery(), req);
		read(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), req);
		byte[] bytes = answer(req).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void read(String form, Map<String, String> into) {
		if (form == null)
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				into.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	String answer(Map<String, String> req) {
		String action = String.valueOf(req.get("action"));
		String account = req.get("accountid");
		switch (action) {
			case "initialize":
				return xml("INFO", "Organisation " + req.get("organization") + " verbunden", "");
			case "getbalance": {
				Double balance = account == null ? null : accounts.get(account);
				if (balance == null)
					return xml("ERROR", "Konto " + account + " unbekannt", "");
				return xml("INFO", "OK", "<balance>" + format(balance) + "</balance>");
			}
			case "book": {
				double amount;
				try {
					amount = Double.parseDouble(String.valueOf(req.get("amount")).replace(",", ""));
				} catch (NumberFormatException e) {
					return xml("ERROR", "Betrag ungueltig", "");
				}
				synchronized (accounts) {
					Double balance = account == null ? null : accounts.get(account);
					if (balance == null && amount > 0)
						balance = 0.0;
					if (balance == null)
						return xml("ERROR", "Konto " + account + " unbekannt", "");
					if (balance + amount < -0.000001)
						return xml("ERROR", "Guthaben zu gering: " + format(balance), "<balance>" + format(balance) + "</balance>");
					accounts.put(account, balance + amount);
					String txid = String.valueOf(txids.incrementAndGet());
					openBookings.put(txid, account);
					System.out.println("Hermes account " + account + " booked " + format(amount) + " (" + req.get("description") + "), balance "
							+ format(balance + amount));
					return xml("INFO", "Gebucht", "<balance>" + format(balance + amount) + "</balance><txid>" + txid + "</txid>");
				}
			}
			case "acknowledge":
				if (req.get("txid") == null || openBookings.remove(req.get("txid")) == null)
					return xml("ERROR", "Buchung " + req.get("txid") + " unbekannt", "");
				return xml("INFO", "Bestaetigt", "");
			default:
				return xml("ERROR", "Aktion " + action + " unbekannt", "");
		}
	}

	private static String format(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static String xml(String severity, String message, String data) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><acvs><header><severity>" + severity + "</severity><message>" + message
				+ "</message></header><data>" + data + "</data></acvs>";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
		HermesProxy proxy = new HermesProxy();
		for (int i = 1; i < args.length; i++) {
			String[] a = args[i].split(":");
			proxy.addAccount(a[0], Double.parseDouble(a[1]));
		}
		proxy.start(port);
		System.out.println("Hermes proxy stand-in on http://127.0.0.1:" + port + "/acvs/HermesProxy?");
	}
}
