// Stand-in for the ElPay card payment terminal that ElPay (005 finance) talks to over TCP in
// APDUs of class, instruction, length (255: two more length bytes, low byte first) and data. Every
// command is acknowledged with 80 00 00; the cash register acknowledges each of the terminal's
// own frames the same way. It answers:
//   06 00 registration (password, 3 bytes): completion 06 0F with status 00, or 6F for a wrong
//         password when one is set at the start
//   05 01 status enquiry: completion 06 0F with status 00 (ready)
//   06 01 authorisation (04 and the amount in six BCD bytes, cents): a status frame 04 FF, then
//         04 0F 27 00 and the completion 06 0F while the card's limit covers the amount, which is
//         then taken off the limit; else 04 0F 27 05 (declined)
//   06 B0 abort, 06 C5 end of card session, 06 02 log off: acknowledged only
// Start: java stubs/standins/ElPayTerminal.java [port] [card limit] [password hex]
// (defaults 20007, 1000.00, any password); the main of ElPay uses the settings elpay.host and
// elpay.port, the provider's terminals their ip_N and port_N settings.
package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class ElPayTerminal {

	private static final byte[] ACK = { (byte) 0x80, 0x00, 0x00 };

	/** What the card may still be charged, in cents. */
	private long limit;
	private final String password;
	private ServerSocket server;

	public ElPayTerminal(long limitCents, String password) {
		this.limit = limitCents;
		this.password = password;
	}

	/** Starts on 127.0.0.1 at this port (0: a free port) and returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					new Thread(() -> serve(client), "ElPay client").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "ElPay");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket client) {
		try (Socket s = client) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				int cls = in.readUnsignedByte();
				int ins = in.readUnsignedByte();
				int len = in.readUnsignedByte();
				if (len == 255)
					len = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
				byte[] data = new byte[len];
				in.readFully(data);
				if (cls == 0x80 || cls == 0x84)
					continue; // the register's acknowledgement of a frame of ours
				System.out.println(String.format("ElPay command %02x %02x, %d bytes", cls, ins, len));
				out.write(ACK);
				out.flush();
				if (cls == 0x06 && ins == 0x00) {
					boolean ok = password == null || (data.length >= 3 && password.equalsIgnoreCase(hex(data, 0, 3)));
					send(out, 0x06, 0x0F, 0x00, ok ? 0x00 : 0x6F);
				} else if (cls == 0x05 && ins == 0x01) {
					send(out, 0x06, 0x0F, 0x00);
				} else if (cls == 0x06 && ins == 0x01 && data.length >= 7 && data[0] == 0x04) {
					long cents = Long.parseLong(hex(data, 1, 6));
					send(out, 0x04, 0xFF, 0x0A);
					boolean ok;
					synchronized (this) {
						ok = cents <= limit;
						if (ok)
							limit -= cents;
					}
					System.out.println("ElPay authorisation of " + cents + " cents " + (ok ? "granted" : "declined") + ", limit left " + limit);
					send(out, 0x04, 0x0F, 0x27, ok ? 0x00 : 0x05);
					if (ok)
						send(out, 0x06, 0x0F);
				}
			}
		} catch (IOException e) {
			// the register closed the connection
		}
	}

	private static void send(OutputStream out, int cls, int ins, int... data) throws IOException {
		out.write(cls);
		out.write(ins);
		out.write(data.length);
		for (int b : data)
			out.write(b);
		out.flush();
	}

	private static String hex(byte[] data, int from, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < from + count; i++)
			sb.append(String.format("%02x", data[i]));
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 20007;
		long limit = Math.round((args.length > 1 ? Double.parseDouble(args[1]) : 1000.0) * 100);
		new ElPayTerminal(limit, args.length > 2 ? args[2] : null).start(port);
		System.out.println("ElPay terminal stand-in on 127.0.0.1:" + port);
		Thread.sleep(Long.MAX_VALUE);
	}
}
