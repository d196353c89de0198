// Stand-in for the mail server that SendMail (002 amadeus/tools), called by AmadeusEasyLogger,
// hands its mails to: a plain SMTP server (HELO/EHLO, AUTH PLAIN/LOGIN, MAIL FROM, RCPT TO, DATA,
// RSET, NOOP, QUIT) that accepts every mail with at least one recipient and keeps it as
// <mail dir>/mail-<time>.eml (envelope sender and recipients first, then the message as sent).
// Start: java stubs/standins/MailServer.java [port] [mail dir] (defaults 2525, target/mails); the
// mail settings of the server then name host 127.0.0.1 and that port.
package standins;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class MailServer {

	private final Path folder;
	private final AtomicInteger count = new AtomicInteger();
	private ServerSocket server;

	public MailServer(Path folder) {
		this.folder = folder;
	}

	/** Starts on 127.0.0.1 at this port (0: a free port) and returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					new Thread(() -> serve(client), "SMTP client").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "SMTP");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket client) {
		try (Socket s = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			reply(out, "220 localhost stand-in SMTP");
			String from = null;
			List<String> to = new ArrayList<>();
			String line;
			while ((line = in.readLine()) != null) {
				String cmd = line.toUpperCase();
				if (cmd.startsWith("EHLO")) {
					reply(out, "250-localhost\r\n250 AUTH PLAIN LOGIN");
				} else if (cmd.startsWith("HELO") || cmd.startsWith("NOOP")) {
					reply(out, "250 OK");
				} else if (cmd.startsWith("AUTH LOGIN")) {
					reply(out, "334 VXNlcm5hbWU6");
					// The reply lines are read but never checked, so any credentials pass, as with
					// AUTH PLAIN below; an SMTP server that checks them answers 535 to wrong ones.
					in.readLine();
					reply(out, "334 UGFzc3dvcmQ6");
					in.readLine();
					reply(out, "235 Authentication successful");
				} else if (cmd.startsWith("AUTH")) {
					if (line.trim().split(" ").length < 3) {
						reply(out, "334 ");
						in.readLine();
					}
					reply(out, "235 Authentication successful");
				} else if (cmd.startsWith("MAIL FROM:")) {
					from = line.substring(10).trim();
					to.clear();
					reply(out, "250 OK");
				} else if (cmd.startsWith("RCPT TO:")) {
					// A recipient is taken even before MAIL FROM, unlike SMTP servers, which
					// answer 503 to that order.
					to.add(line.substring(8).trim());
					reply(out, "250 OK");
				} else if (cmd.startsWith("RSET")) {
					from = null;
					to.clear();
					reply(out, "250 OK");
				} else if (cmd.startsWith("DATA")) {
					if (from == null || to.isEmpty()) {
						reply(out, "503 MAIL FROM and RCPT TO first");
						continue;
					}
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder mail = new StringBuilder("X-Envelope-From: " + from + "\r\nX-Envelope-To: " + String.join(", ", to) + "\r\n");
					while ((line = in.readLine()) != null && !line.equals("."))
						mail.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
					Files.createDirectories(folder);
					Path file = folder.resolve("mail-" + System.currentTimeMillis() + "-" + count.incrementAndGet() + ".eml");
					Files.write(file, mail.toString().getBytes(StandardCharsets.UTF_8));
					System.out.println("Mail from " + from + " to " + to + " kept in " + file);
					reply(out, "250 OK kept");
				} else if (cmd.startsWith("QUIT")) {
					reply(out, "221 Bye");
					return;
				} else {
					reply(out, "502 Command not implemented");
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static void reply(Writer out, String text) throws IOException {
		out.write(text + "\r\n");
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2525;
		new MailServer(Paths.get(args.length > 1 ? args[1] : "target/mails")).start(port);
		System.out.println("SMTP stand-in on 127.0.0.1:" + port);
		Thread.sleep(Long.MAX_VALUE);
	}
}
