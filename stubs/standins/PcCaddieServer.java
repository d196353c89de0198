// Stand-in for the PcCaddie voucher server that PcCaddie (005 finance/voucher/impl) talks to over one
// TCP socket. Each message is "T+" + command + data and ends with EOT (0x04), both ways:
//   P<data>                  ping: answered with the data followed by OK
//   I<card><type>            balance enquiry
//   C<card><type><%010d>U    credit (load) the card by the amount in cents
//   D<card><type><%010d>U    debit the card; refused with NO when its balance is too small
// An answer repeats the first 11 characters of the request (command and an 8-character card),
// then OK or NO, the card type padded to character 103 and the balance in cents (%010d).
// Cards live in memory: created by their first credit or given at the start as card:balance.
// Start: java stubs/standins/PcCaddieServer.java [port] [card:balance ...] (default port 9093);
// the provider's settings urlvoucher and storenumber are then 127.0.0.1 and 9093.
package standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PcCaddieServer {

	private static final int EOT = 0x04;

	/** Balances in cents by card. */
	private final Map<String, Long> cards = new ConcurrentHashMap<>();
	private ServerSocket server;

	public void addCard(String card, long cents) {
		cards.put(card, cents);
	}

	/** Starts on 127.0.0.1 at this port (0: a free port) and returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					new Thread(() -> serve(client), "PcCaddie client").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "PcCaddie");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket client) {
		try (Socket s = client; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				if (b != EOT) {
					message.write(b);
					continue;
				}
				String request = message.toString(StandardCharsets.ISO_8859_1);
				message.reset();
				System.out.println("PcCaddie request: " + request);
				out.write(answer(request).getBytes(StandardCharsets.ISO_8859_1));
				out.write(EOT);
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	String answer(String request) {
		if (!request.startsWith("T+") || request.length() < 3)
			return request + "NO";
		char command = request.charAt(2);
		if (command == 'P')
			return request + "OK";
		if (request.length() < 11)
			return request + "NO";
		String head = request.substring(0, 11);
		String card = request.substring(3, 11);
		String type;
		long amount = 0;
		if (command == 'C' || command == 'D') {
			if (request.length() < 22 || !request.endsWith("U"))
				return head + "NO";
			type = request.substring(11, request.length() - 11);
			amount = Long.parseLong(request.substring(request.length() - 11, request.length() - 1));
		} else {
			type = request.substring(11);
		}
		boolean ok;
		synchronized (cards) {
			Long balance = cards.get(card);
			if (command == 'I') {
				ok = balance != null;
			} else if (command == 'C') {
				cards.put(card, (balance == null ? 0 : balance) + amount);
				ok = true;
			} else if (command == 'D') {
				ok = balance != null && balance >= amount;
				if (ok)
					cards.put(card, balance - amount);
			} else {
				ok = false;
			}
		}
		Long balance = cards.get(card);
		StringBuilder sb = new StringBuilder(head).append(ok ? "OK" : "NO").append(type);
		while (sb.length() < 103)
			sb.append(' ');
		return sb.append(String.format("%010d", balance == null ? 0 : balance)).toString();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9093;
		PcCaddieServer server = new PcCaddieServer();
		for (int i = 1; i < args.length; i++) {
			String[] card = args[i].split(":");
			server.addCard(card[0], Math.round(Double.parseDouble(card[1]) * 100));
		}
		server.start(port);
		System.out.println("PcCaddie stand-in on 127.0.0.1:" + port);
		Thread.sleep(Long.MAX_VALUE);
	}
}
