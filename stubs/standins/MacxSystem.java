// Stand-in for the MACX chip system, both ways:
// - as server for MACX (005 finance/voucher/impl): one TCP connection, XML messages without line
//   ends, each answered by one line. A <DataRequest> (InfoType 2) asks for a chip's account: the
//   answer has <Values DebitValue=".." CreditFrame=".."/> and the status "Everything is ok.". An
//   <AccountingData> books the order's AccountItems (NumberOfItems x Price, Storno="1" counts
//   back) on the chip: "Anfrage OK" while debit value and credit frame cover it, which is then
//   taken off, else "Kreditrahmen ueberschritten". Chips live in memory, given at the start as
//   chip:debit:creditframe (chip id decimal, as MACX sends it).
// - as client of MACXServerImpl (the cash register's listener): "query" sends a DataRequest with
//   InfoType 4 for a booking number and chip and prints the answer.
// Start: java stubs/standins/MacxSystem.java [port] [chip:debit:creditframe ...] (default 9094);
// the provider's settings urlvoucher and user (the port) are then 127.0.0.1 and 9094.
// Or: java stubs/standins/MacxSystem.java query <host> <port> <bookingNo> <chip>
package standins;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MacxSystem {

	private static final Pattern ITEM = Pattern.compile("<AccountItem [^>]*?NumberOfItems=\"([-0-9.]+)\" Price=\"([-0-9.]+)\"[^>]*?Storno=\"([01])\"");

	/** debit value and credit frame by chip id. */
	private final Map<String, double[]> chips = new ConcurrentHashMap<>();
	private ServerSocket server;

	public void addChip(String chip, double debit, double creditFrame) {
		chips.put(chip, new double[] { debit, creditFrame });
	}

	/** Starts on 127.0.0.1 at this port (0: a free port) and returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					new Thread(() -> serve(client), "MACX client").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "MACX");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket client) {
		try (Socket s = client) {
			Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			StringBuilder message = new StringBuilder();
			int c;
			while ((c = in.read()) != -1) {
				message.append((char) c);
				String m = message.toString();
				if (m.endsWith("</DataRequest>") || m.endsWith("</AccountingData>")) {
					System.out.println("MACX request: " + m);
					out.write(answer(m) + "\n");
					out.flush();
					message.setLength(0);
				}
			}
		} catch (IOException e) {
			// the register closed the connection
		}
	}

	String answer(String request) {
		String header = between(request, "<Header ", "</Header>");
		String chip = between(request, "UniqueChipID=\"", "\"");
		double[] account = chip == null ? null : chips.get(chip);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" ?><Answer><Header ").append(header).append("</Header>");
		if (account == null)
			return sb.append(status(1, "Chip unbekannt")).toString();
		if (request.contains("<DataRequest>")) {
			sb.append("<Chip UniqueChipID=\"").append(chip).append("\"><Values DebitValue=\"").append(format(account[0]))
					.append("\" CreditFrame=\"").append(format(account[1])).append("\"/></Chip>");
			return sb.append(status(0, "Everything is ok.")).toString();
		}
		double total = 0;
		Matcher m = ITEM.matcher(request);
		while (m.find())
			total += Double.parseDouble(m.group(1)) * Double.parseDouble(m.group(2)) * ("1".equals(m.group(3)) ? -1 : 1);
		synchronized (account) {
			if (total > account[0] + account[1] + 0.000001)
				return sb.append(status(2, "Kreditrahmen ueberschritten")).toString();
			account[0] -= total;
		}
		System.out.println("MACX chip " + chip + " charged " + format(total) + ", debit value " + format(account[0]));
		return sb.append(status(0, "Anfrage OK")).toString();
	}

	private static String status(int number, String description) {
		return "<Status StatusNo=\"" + number + "\" Description=\"" + description + "\"/></Answer>";
	}

	private static String format(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static String between(String s, String open, String close) {
		int a = s.indexOf(open);
		if (a < 0)
			return null;
		int b = s.indexOf(close, a + open.length());
		return b < 0 ? null : s.substring(a + open.length(), b);
	}

	/** Asks MACXServerImpl for the bookings of a table (InfoType 4) and returns its answer. */
	public static String query(String host, int port, long bookingNo, String chip) throws IOException {
		try (Socket s = new Socket(host, port)) {
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			out.write("<?xml version=\"1.0\" ?><DataRequest><Header TransactionId=\"" + System.currentTimeMillis()
					+ "\" RetransmitCount=\"0\" BookingNo=\"" + bookingNo + "\"></Header><Chip UniqueChipID=\"" + chip
					+ "\" /><Parameter InfoType=\"4\" /></DataRequest>\n");
			out.flush();
			return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 5 && "query".equals(args[0])) {
			System.out.println(query(args[1], Integer.parseInt(args[2]), Long.parseLong(args[3]), args[4]));
			return;
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9094;
		MacxSystem macx = new MacxSystem();
		for (int i = 1; i < args.length; i++) {
			String[] chip = args[i].split(":");
			macx.addChip(chip[0], Double.parseDouble(chip[1]), Double.parseDouble(chip[2]));
		}
		macx.start(port);
		System.out.println("MACX stand-in on 127.0.0.1:" + port);
		Thread.sleep(Long.MAX_VALUE);
	}
}
