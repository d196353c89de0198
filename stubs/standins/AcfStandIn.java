// Stand-in for the programs that sit on the ACF side of the ASQL socket (AsqlProtocol,
// ServerPushTask in 001 amadeus/asql/server), which the server reaches only through an ACF:
// - the printers: the server pushes each slip and bill as "p <printer>: print slipnumber ..
//   data(<Base64>);" to the ACF's listening connection; the text is kept in <print dir>/printer-
//   <number>.txt and shown, so a run can read what was printed;
// - the interface programs (Datev, ProAlpha, Kost, Hermes transfer, Delegate, Ratskeller
//   reservation, Bankett): their pushes "e <device>: rmi xml(<Base64>);" are written to
//   <export dir>/interface-<device>-<time>.xml, and "invoke" asks an interface for an export
//   ("invoke interface <device> xml ..;" with <action>export</action>) and writes the answer there too;
// - the hotel system behind a hotel interface: "listen" with a hotel device first sends the guest
//   list (<RESERVATION> rows), then answers each <ISGUESTINHOUSE> push with a <BOOKINGANSWER>
//   (RESULT 0 while the guest of that reservation is in the house, else 1) and keeps each
//   <BOOKING> charged to a room in <export dir>/hotel-<device>.txt;
// - the central replication server: "replicate" sends a replication (request or data, the XML of
//   the file given) and writes the server's answer to <export dir>/replication-<time>.xml.
// Payloads are Java-serialized Strings, gzipped and Base64 coded, as the server writes and reads
// them. The ACF code and TAN are those of an ACF registered with the server.
// Start: java stubs/standins/AcfStandIn.java listen <acf> <tan> [hotel device] [resnr:room:guest:days ...]
//        java stubs/standins/AcfStandIn.java invoke <acf> <tan> <device> [action]
//        java stubs/standins/AcfStandIn.java replicate <acf> <tan> <replication xml file>
// Settings (system properties): asql.host (127.0.0.1), asql.port (2212), print.dir
// (target/printed), export.dir (target/exports).
package standins;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class AcfStandIn {

	private static final String PROMPT = "amadeus>";
	private static final Pattern PRINT = Pattern.compile("p (\\S+): print slipnumber (\\S+) .*data\\(([^)]*)\\);");
	private static final Pattern INTERFACE = Pattern.compile("e (\\S+): rmi xml\\(([^)]*)\\);");

	private final String host = System.getProperty("asql.host", "127.0.0.1");
	private final int port = Integer.getInteger("asql.port", 2212);
	private final Path printDir = Paths.get(System.getProperty("print.dir", "target/printed"));
	private final Path exportDir = Paths.get(System.getProperty("export.dir", "target/exports"));
	private final String acf;
	private final String tan;
	/** The hotel's guests: reservation, room, name, first and last day (ddMMyyyy). */
	private final List<String[]> guests = new ArrayList<>();

	public AcfStandIn(String acf, String tan) {
		this.acf = acf;
		this.tan = tan;
	}

	/** A command connection, authenticated as the ACF. */
	private final class Connection implements AutoCloseable {
		private final Socket socket;
		private final BufferedReader in;
		private final Writer out;

		Connection() throws IOException {
			socket = new Socket(host, port);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			readUntilPrompt();
			String answer = command("use acf " + acf + " tan " + tan + ";");
			if (answer.contains("ACF unknown or locked"))
				throw new IOException("ACF " + acf + " refused");
		}

		/** Sends one command and returns all the server wrote until its next prompt. */
		String command(String command) throws IOException {
			out.write(command + "\r\n");
			out.flush();
			return readUntilPrompt();
		}

		private String readUntilPrompt() throws IOException {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null && !line.trim().equals(PROMPT))
				sb.append(line).append('\n');
			return sb.toString();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/** Serializes the text as a String, gzips and Base64 codes it. */
	static String encode(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
			out.writeObject(text);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/** Reverses encode (gzip optional); only a String is read. */
	static String decode(String base64) throws IOException, ClassNotFoundException {
		byte[] bytes = Base64.getMimeDecoder().decode(base64);
		InputStream in = new ByteArrayInputStream(bytes);
		if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b)
			in = new GZIPInputStream(in);
		try (ObjectInputStream ois = new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException {
				throw new InvalidClassException(desc.getName(), "only a String is read");
			}
		}) {
			return (String) ois.readObject();
		}
	}

	static String unescapeXml(String s) {
		Matcher m = Pattern.compile("&(lt|gt|amp|quot|apos|#(\\d+));").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("amp") ? "&" : e.equals("quot") ? "\"" : e.equals("apos") ? "'"
					: String.valueOf((char) Integer.parseInt(m.group(2)));
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		return m.appendTail(sb).toString();
	}

	private static String between(String s, String open, String close) {
		int a = s.indexOf(open);
		int b = a < 0 ? -1 : s.indexOf(close, a + open.length());
		return b < 0 ? null : s.substring(a + open.length(), b);
	}

	private static String stamp() {
		return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
	}

	private void append(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** Sends "invoke interface <device> xml <payload>;" on a fresh connection and returns the answer. */
	String invoke(String device, String xml) throws IOException {
		try (Connection c = new Connection()) {
			return c.command("invoke interface " + device + " xml " + encode(xml) + ";");
		}
	}

	/** Sends the hotel's guest list to the hotel interface of the device. */
	void sendGuests(String device) throws IOException {
		StringBuilder sb = new StringBuilder("<RESERVATIONS>");
		for (String[] g : guests)
			sb.append("<RESERVATION><RESNR>").append(g[0]).append("</RESNR><ROOM>").append(g[1]).append("</ROOM><GUEST>").append(g[2])
					.append("</GUEST><RESDATEFROM>").append(g[3]).append("</RESDATEFROM><RESDATEUNITL>").append(g[4]).append("</RESDATEUNITL></RESERVATION>");
		System.out.println("Hotel guest list sent: " + invoke(device, sb.append("</RESERVATIONS>").toString()).trim());
	}

	/** Whether the guest of the reservation is in the house today. */
	boolean isInHouse(String reservation) {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		for (String[] g : guests)
			if (g[0].equals(reservation)) {
				String from = g[3].substring(4) + g[3].substring(2, 4) + g[3].substring(0, 2);
				String until = g[4].substring(4) + g[4].substring(2, 4) + g[4].substring(0, 2);
				return from.compareTo(today) <= 0 && today.compareTo(until) <= 0;
			}
		return false;
	}

	/** Handles one push line of the listening connection; returns the text to send back, if any. */
	String onPush(String line, String hotelDevice) throws IOException, ClassNotFoundException {
		if (line.trim().equalsIgnoreCase("ping;"))
			return "pong;";
		Matcher print = PRINT.matcher(line);
		if (print.find()) {
			String text = decode(print.group(3));
			append(printDir.resolve("printer-" + print.group(1) + ".txt"), "--- slip " + print.group(2) + " " + stamp() + "\n" + text + "\n");
			System.out.println("Printer " + print.group(1) + ":\n" + text);
			return null;
		}
		Matcher iface = INTERFACE.matcher(line);
		if (iface.find()) {
			String device = iface.group(1);
			String xml = unescapeXml(decode(iface.group(2)));
			if (device.equals(hotelDevice) && xml.contains("<ISGUESTINHOUSE>")) {
				String reservation = between(xml, "<RESERVATIONR>", "</RESERVATIONR>");
				String answer = "<BOOKINGANSWER><MESSAGENR>" + between(xml, "<MESSAGNR>", "</MESSAGNR>") + "</MESSAGENR><RESULT>"
						+ (reservation != null && isInHouse(reservation) ? 0 : 1) + "</RESULT></BOOKINGANSWER>";
				System.out.println("Hotel: reservation " + reservation + " -> " + answer);
				invoke(device, answer);
			} else if (device.equals(hotelDevice) && xml.contains("<BOOKING>")) {
				append(exportDir.resolve("hotel-" + device + ".txt"), stamp() + " " + between(xml, "<BOOKING>", "</BOOKING>") + "\n");
				System.out.println("Hotel: charged to the room " + xml);
			} else {
				Path file = exportDir.resolve("interface-" + device + "-" + stamp() + ".xml");
				append(file, xml);
				System.out.println("Interface " + device + " export written to " + file);
			}
			return null;
		}
		System.out.println("Push: " + line);
		return null;
	}

	/** Opens the listening connection and handles pushes until the server closes it. */
	void listen(String hotelDevice) throws Exception {
		if (hotelDevice != null)
			sendGuests(hotelDevice);
		try (Connection c = new Connection()) {
			c.out.write("set acf;\r\n");
			c.out.flush();
			c.socket.setSoTimeout(1000);
			System.out.println("ACF " + acf + " listening on " + host + ":" + port);
			while (true) {
				String line;
				try {
					line = c.in.readLine();
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (line == null)
					return;
				if (line.trim().isEmpty())
					continue;
				String reply = onPush(line, hotelDevice);
				if (reply != null) {
					c.out.write(reply + "\r\n");
					c.out.flush();
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		AcfStandIn acf = new AcfStandIn(args[1], args[2]);
		switch (args[0]) {
			case "listen":
				for (int i = 4; i < args.length; i++) {
					String[] g = args[i].split(":");
					SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy");
					long now = System.currentTimeMillis();
					acf.guests.add(new String[] { g[0], g[1], g[2], df.format(new Date(now)), df.format(new Date(now + Long.parseLong(g[3]) * 86400000L)) });
				}
				acf.listen(args.length > 3 ? args[3] : null);
				break;
			case "invoke": {
				String answer = acf.invoke(args[3], "<action>" + (args.length > 4 ? args[4] : "export") + "</action>");
				Path file = acf.exportDir.resolve("interface-" + args[3] + "-" + stamp() + ".xml");
				acf.append(file, answer);
				System.out.println("Interface " + args[3] + " answer written to " + file);
				break;
			}
			case "replicate": {
				String xml = new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8);
				String answer;
				try (Connection c = acf.new Connection()) {
					answer = c.command("replication xml " + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + ";");
				}
				Path file = acf.exportDir.resolve("replication-" + stamp() + ".xml");
				acf.append(file, answer);
				System.out.println("Replication answer written to " + file);
				break;
			}
			default:
				System.out.println("listen|invoke|replicate <acf> <tan> ...");
		}
	}
}
