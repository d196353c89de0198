// Stand-in for the banquet system's list export that the server device BankettProfi
// (005 amadeus/biz/interpreter/serverdevice) polls: form POSTs with Tabelle and Liste behind HTTP
// basic authentication (a request without valid credentials gets 401 and a challenge). It
// answers the list named by Liste (Amadeus_Drucker, Amadeus_Steuer, Amadeus_Verkaufsstellen,
// Amadeus_Obergruppen, Amadeus_Artikelgruppen, Amadeus_Karte, Amadeus_Veranstaltung) when Tabelle
// is the table that list belongs to, as XML rows in the element names the device reads. The rows
// come from the folder given at the start (<Liste>.xml), else from the small data set below.
// Start: java stubs/standins/BankettServer.java [port] [user] [password] [folder]
// (defaults 8095 Administrator bankett); the device parameters are then
// URL=http://127.0.0.1:8095/export,username=Administrator,password=bankett,timeout=5
package standins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BankettServer {

	/** Liste and the Tabelle it belongs to. */
	private static final Map<String, String> TABLES = new HashMap<>();
	private static final Map<String, String> DATA = new HashMap<>();
	static {
		TABLES.put("Amadeus_Drucker", "Druckeinstellungen");
		TABLES.put("Amadeus_Steuer", "Steuern");
		TABLES.put("Amadeus_Verkaufsstellen", "Kassen");
		TABLES.put("Amadeus_Obergruppen", "Artikelgruppen");
		TABLES.put("Amadeus_Artikelgruppen", "Artikelgruppen");
		TABLES.put("Amadeus_Karte", "Karten");
		TABLES.put("Amadeus_Veranstaltung", "Veranstaltung");
		DATA.put("Amadeus_Drucker", "<Drucker><Nr>1</Nr><Name>Kueche</Name></Drucker><Drucker><Nr>2</Nr><Name>Theke</Name></Drucker>");
		DATA.put("Amadeus_Steuer", "<Steuer><Nr>1</Nr><Satz>19</Satz></Steuer><Steuer><Nr>2</Nr><Satz>7</Satz></Steuer>");
		DATA.put("Amadeus_Verkaufsstellen", "<Verkaufsstelle><Nr>1</Nr><Name>Festsaal</Name></Verkaufsstelle>");
		DATA.put("Amadeus_Obergruppen", "<Gruppe><Nr>1</Nr><Name>Speisen</Name><Ist_Auslange>0</Ist_Auslage></Gruppe>");
		DATA.put("Amadeus_Artikelgruppen", "<Gruppe><Nr>3</Nr><Name>Vorspeisen</Name><Obergruppe_Nr>1</Obergruppe_Nr>"
				+ "<Ist_Auslange>0</Ist_Auslage><Im_Haus>1</Im_Haus><Ausser_Haus>2</Ausser_Haus></Gruppe>");
		DATA.put("Amadeus_Karte", "<Speisekarte><Verkaufsstelle>1</Verkaufsstelle><Art-Nr>2</Art-Nr><Name>Pastete</Name>"
				+ "<Langtext>Hausgemachte Pastete</Langtext><Kasse_Name>Pastete</Kasse_Name><Bon_Drucker>1</Bon_Drucker>"
				+ "<Artikelgruppe>3</Artikelgruppe><Preis>4,50</Preis><Freie_Preiseingabe>Falsch</Freie_Preiseingabe></Speisekarte>");
		DATA.put("Amadeus_Veranstaltung", "<Veranstaltung><VA_Nr>1</VA_Nr><Verkaufsstelle>1</Verkaufsstelle><VG-Artikel><Artikel>"
				+ "<VA_Nr>1</VA_Nr><Verkaufsstelle>1</Verkaufsstelle><Art_Nr>2</Art_Nr><Name>Pastete</Name><Langtext>Pastete im Menue"
				+ "</Langtext><Kasse_Name>Pastete</Kasse_Name><Bon_Drucker>1</Bon_Drucker><Artikelgruppe>3</Artikelgruppe>"
				+ "<Preis>5</Preis><Freie_Preiseingabe>Falsch</Freie_Preiseingabe></Artikel></VG-Artikel></Veranstaltung>");
	}

	private final String credentials;
	private final Path folder;
	private HttpServer server;

	public BankettServer(String user, String password, Path folder) {
		this.credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.folder = folder;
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
		if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Bankett\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		String list = req.get("Liste");
		int status = 200;
		String body;
		if (list == null || !TABLES.containsKey(list) || !TABLES.get(list).equals(req.get("Tabelle"))) {
			status = 404;
			body = "<Fehler>Liste " + list + " der Tabelle " + req.get("Tabelle") + " unbekannt</Fehler>";
		} else {
			Path file = folder == null ? null : folder.resolve(list + ".xml");
			body = "<" + list + ">" + (file != null && Files.exists(file) ? Files.readString(file) : DATA.get(list)) + "</" + list + ">";
			System.out.println("Bankett list " + list + " sent");
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
		new BankettServer(args.length > 1 ? args[1] : "Administrator", args.length > 2 ? args[2] : "bankett",
				args.length > 3 ? Paths.get(args[3]) : null).start(port);
		System.out.println("Banquet system stand-in on http://127.0.0.1:" + port + "/export");
	}
}
