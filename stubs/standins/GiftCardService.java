// Stand-in for the SOAP 1.2 gift-card web service that VoucherOnlineImpl (005 finance/voucher/impl)
// talks to: the operations Connect (sUSER, sPWD: hands out a token with its expiry), GetValue
// (sTOKEN, sGC_CODE: the card's balance) and PostGiftcard (sTOKEN, sGC_CODE, sGC_PIN, nMODE,
// nVALUE: mode 1 loads the card, mode 2 takes the amount off it and is refused when the balance is
// too small). Each answer carries <XxxResult><Value>code</Value></XxxResult>, 0 for success, -2 a
// wrong user or password, -3 an unknown or expired token, -4 a refused operation.
// Cards live in memory; a card is created by its first load (mode 1) or given at the start as
// code:pin:balance. Amounts are read with a decimal point or comma and written with the pattern
// #####0.00 of the default locale, which the client parses.
// Start: java stubs/standins/GiftCardService.java [port] [user] [password] [code:pin:balance ...]
// (defaults 8091 giftcard giftcard); the provider's setting urlvoucher is then
// http://127.0.0.1:8091/GIFTCARD/GIFTCARD.asmx?
package standins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GiftCardService {

	private static final long TOKEN_LIFETIME = 3600000L;

	private final String user;
	private final String password;
	private final Map<String, Long> tokens = new ConcurrentHashMap<>();
	private final Map<String, double[]> balances = new ConcurrentHashMap<>();
	private final Map<String, String> pins = new ConcurrentHashMap<>();
	private HttpServer server;

	public GiftCardService(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/** Adds a card with its PIN and balance. */
	public void addCard(String code, String pin, double balance) {
		pins.put(code, pin);
		balances.put(code, new double[] { balance });
	}

	/** Starts on 127.0.0.1 at this port (0: a free port) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/GIFTCARD/GIFTCARD.asmx", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document request = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
			answer = answer(request);
		} catch (Exception e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
				+ answer + "</soap:Body></soap:Envelope>";
		byte[] bytes = envelope.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(Document request) {
		if (first(request, "Connect") != null) {
			if (!user.equals(text(request, "sUSER")) || !password.equals(text(request, "sPWD")))
				return result("Connect", -2, "");
			String token = UUID.randomUUID().toString().replace("-", "");
			long expires = System.currentTimeMillis() + TOKEN_LIFETIME;
			tokens.put(token, expires);
			String expiry = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(expires)) + ":000000";
			return result("Connect", 0, "<sTOKEN>" + token + "</sTOKEN><sExpires>" + expiry + "</sExpires>");
		}
		String operation = first(request, "GetValue") != null ? "GetValue" : "PostGiftcard";
		Long expires = tokens.get(String.valueOf(text(request, "sTOKEN")));
		if (expires == null || expires < System.currentTimeMillis())
			return result(operation, -3, "");
		String code = text(request, "sGC_CODE");
		double[] balance = code == null ? null : balances.get(code);
		if (operation.equals("GetValue")) {
			if (balance == null)
				return result(operation, -4, "");
			return result(operation, 0, value(balance[0]));
		}
		int mode = Integer.parseInt(value(request, "nMODE"));
		double amount = Double.parseDouble(value(request, "nVALUE").replace(',', '.'));
		String pin = text(request, "sGC_PIN");
		synchronized (balances) {
			if (balance == null && mode == 1 && code != null) {
				addCard(code, pin, 0);
				balance = balances.get(code);
			}
			if (balance == null || pin == null || !pin.equals(pins.get(code)))
				return result(operation, -4, "");
			if (mode == 1) {
				balance[0] += amount;
			} else if (mode == 2 && amount <= balance[0] + 0.000001) {
				balance[0] -= amount;
			} else {
				return result(operation, -4, value(balance[0]));
			}
			System.out.println("Gift card " + code + (mode == 1 ? " loaded with " : " charged ") + amount + ", balance " + balance[0]);
			return result(operation, 0, value(balance[0]));
		}
	}

	private static String value(double amount) {
		return "<nVALUE><Value>" + new DecimalFormat("#####0.00").format(amount) + "</Value><IsNull>false</IsNull></nVALUE>";
	}

	private static String result(String operation, int code, String data) {
		return "<g:" + operation + "Response xmlns:g=\"GIFTCARD\"><" + operation + "Result><Value>" + code + "</Value><IsNull>false</IsNull></"
				+ operation + "Result>" + data + "</g:" + operation + "Response>";
	}

	private static Element first(Document doc, String name) {
		NodeList list = doc.getElementsByTagNameNS("*", name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	private static String text(Document doc, String name) {
		Element e = first(doc, name);
		return e == null ? null : e.getTextContent().trim();
	}

	/** The Value child of a {Value, IsNull} element such as nMODE. */
	private static String value(Document doc, String name) {
		NodeList list = first(doc, name).getElementsByTagNameNS("*", "Value");
		return list.item(0).getTextContent().trim();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		GiftCardService service = new GiftCardService(args.length > 1 ? args[1] : "giftcard", args.length > 2 ? args[2] : "giftcard");
		for (int i = 3; i < args.length; i++) {
			String[] card = args[i].split(":");
			service.addCard(card[0], card[1], Double.parseDouble(card[2]));
		}
		service.start(port);
		System.out.println("Gift card SOAP stand-in on http://127.0.0.1:" + port + "/GIFTCARD/GIFTCARD.asmx?");
	}
}
