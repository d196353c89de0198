// Stand-in for the GastroToken voucher service that GastroToken (005 finance/voucher/impl) calls
// with form POSTs and JSON answers:
//   /ping                          {status, myip}: the caller's address as seen here
//   /login username password       password = md5(md5(password) + myip + shared key); gives a hash
//   /getladendata hash             the shop and its token kinds
//   /checkcode hash code           {status, restwert}: the voucher's value
//   /addvalue hash tokencode amount  loads a voucher: {status, amount_old, amount_now}
//   /redeem hash code amount       {resp, msg}: refused when the value is too small
//   /purchase hash amount tokens UID  sells a new voucher: {status, code, qrcode (PNG, Base64)}
//   /exthistory/uid/<UID>          the purchase of that UID again
// An unknown hash is answered "Hash nicht gefunden", after which the client logs in again.
// Amounts are written with a decimal comma (#####0,00), as the client does. Vouchers live in
// memory: sold by /purchase or given at the start as code:value.
// Start: java stubs/standins/GastroTokenService.java [port] [user] [password] [shared key]
// [code:value ...] (defaults 8093 gastro gastro 1234); the provider's settings urlvoucher, user,
// passwort and storenumber are then http://127.0.0.1:8093/ and those values.
package standins;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GastroTokenService {

	private final String user;
	private final String password;
	private final String sharedKey;
	private final Set<String> hashes = ConcurrentHashMap.newKeySet();
	private final Map<String, Double> vouchers = new ConcurrentHashMap<>();
	private final Map<String, String> purchases = new ConcurrentHashMap<>();
	private HttpServer server;

	public GastroTokenService(String user, String password, String sharedKey) {
		this.user = user;
		this.password = password;
		this.sharedKey = sharedKey;
	}

	public void addVoucher(String code, double value) {
		vouchers.put(code, value);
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
		Map<String, String> req = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				req.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath();
		String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
		byte[] bytes = answer(path.substring(path.lastIndexOf("/exthistory/") >= 0 ? path.lastIndexOf("/exthistory/") : path.lastIndexOf('/')), ip, req)
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	String answer(String path, String ip, Map<String, String> req) {
		if (path.equals("/ping"))
			return "{\"status\":\"ok\",\"myip\":\"" + ip + "\"}";
		if (path.equals("/login")) {
			if (!user.equals(req.get("username")) || !md5(md5(password) + ip + sharedKey).equals(req.get("password")))
				return "{\"status\":\"error\",\"response\":\"Login fehlgeschlagen\"}";
			String hash = UUID.randomUUID().toString();
			hashes.add(hash);
			return "{\"status\":\"ok\",\"hash\":\"" + hash + "\",\"laden\":\"Stand-in Laden\",\"ladenid\":\"1\"}";
		}
		if (path.startsWith("/exthistory/")) {
			String purchase = purchases.get(path.substring(path.lastIndexOf('/') + 1));
			return purchase != null ? purchase : "{\"status\":\"error\",\"response\":\"UID unbekannt\"}";
		}
		if (!hashes.contains(String.valueOf(req.get("hash"))))
			return "{\"status\":\"error\",\"response\":\"Hash nicht gefunden\"}";
		double amount = req.get("amount") == null ? 0 : Double.parseDouble(req.get("amount").replace(',', '.'));
		synchronized (vouchers) {
			switch (path) {
				case "/getladendata":
					return "{\"status\":\"ok\",\"laden\":{\"name\":\"Stand-in Laden\",\"ladenid\":\"1\"},"
							+ "\"tokens\":[{\"tokenname\":\"Wertgutschein\",\"tokenhash\":\"wert\",\"layouts\":[\"standard\"]}]}";
				case "/checkcode": {
					Double value = vouchers.get(String.valueOf(req.get("code")));
					if (value == null)
						return "{\"status\":\"error\",\"response\":\"Code unbekannt\"}";
					return "{\"status\":\"ok\",\"restwert\":\"" + format(value) + "\"}";
				}
				case "/addvalue": {
					Double value = vouchers.get(String.valueOf(req.get("tokencode")));
					if (value == null)
						return "{\"status\":\"error\",\"response\":\"Code unbekannt\"}";
					vouchers.put(req.get("tokencode"), value + amount);
					return "{\"status\":\"ok\",\"amount_old\":" + value + ",\"amount_now\":" + (value + amount) + "}";
				}
				case "/redeem": {
					Double value = vouchers.get(String.valueOf(req.get("code")));
					if (value == null)
						return "{\"resp\":\"error\",\"msg\":\"Code unbekannt\"}";
					if (amount > value + 0.000001)
						return "{\"resp\":\"error\",\"msg\":\"Restwert zu gering: " + format(value) + "\"}";
					vouchers.put(req.get("code"), value - amount);
					System.out.println("GastroToken voucher " + req.get("code") + " redeemed " + format(amount) + ", left " + format(value - amount));
					return "{\"resp\":\"ok\",\"msg\":\"Eingeloest\"}";
				}
				case "/purchase": {
					String code = "GT" + Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
					vouchers.put(code, amount);
					String purchase = "{\"status\":\"ok\",\"code\":\"" + code + "\",\"qrcode\":\"" + image(code) + "\"}";
					if (req.get("UID") != null)
						purchases.put(req.get("UID"), purchase);
					return purchase;
				}
				default:
					return "{\"status\":\"error\",\"response\":\"unbekannte Funktion " + path + "\"}";
			}
		}
	}

	private static String format(double value) {
		return String.format(java.util.Locale.ROOT, "%.2f", value).replace('.', ',');
	}

	/** A small PNG showing the code, Base64. */
	private static String image(String code) {
		BufferedImage img = new BufferedImage(120, 24, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 120, 24);
		g.setColor(Color.BLACK);
		g.drawString(code, 4, 16);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
		GastroTokenService service = new GastroTokenService(args.length > 1 ? args[1] : "gastro", args.length > 2 ? args[2] : "gastro",
				args.length > 3 ? args[3] : "1234");
		for (int i = 4; i < args.length; i++) {
			String[] v = args[i].split(":");
			service.addVoucher(v[0], Double.parseDouble(v[1].replace(',', '.')));
		}
		service.start(port);
		System.out.println("GastroToken stand-in on http://127.0.0.1:" + port + "/");
	}
}
