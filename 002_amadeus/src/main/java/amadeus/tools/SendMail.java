/*
 * Sends one plain-text message through a bare SMTP dialogue on a socket: greeting, HELO, MAIL
 * FROM, RCPT TO, DATA, headers with body, QUIT. Each command is flushed and its reply is checked
 * by prefix. Any other reply throws IOException, and the opened socket is closed in the finally
 * block.
 */
package amadeus.tools;

import amadeus.common.ApplicationController;
import amadeus.common.Organization;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Mails an error report over SMTP. Server and addresses are the settings mail.smtp.host,
 * mail.smtp.port, mail.from and mail.to of amadeus.properties; without a host nothing is sent.
 */
public final class SendMail {

	private static final SendMail instance = new SendMail();

	private SendMail() {
	}

	public static SendMail getInstance() {
		return instance;
	}

	public void sendMail(Organization organization, String text) throws IOException {
		Properties props = ApplicationController.getInstance().getProperties("amadeus.properties");
		String host = StringUtils.trimToNull(props.getProperty("mail.smtp.host"));
		if (host == null) {
			return;
		}
		String from = props.getProperty("mail.from", "amadeus@localhost");
		String to = props.getProperty("mail.to", "postmaster@localhost");
		String subject = "Amadeus error" + (organization != null ? " (" + organization.getName() + ")" : "");
		Socket socket = new Socket(host, Integer.parseInt(props.getProperty("mail.smtp.port", "25").trim()));
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			expect(in, "220");
			command(in, out, "HELO localhost", "250");
			command(in, out, "MAIL FROM:<" + from + ">", "250");
			// The prefix 25 accepts both a 250 and a 251 reply.
			command(in, out, "RCPT TO:<" + to + ">", "25");
			command(in, out, "DATA", "354");
			// Line endings are first unified to LF, a dot after a line break gets a second dot,
			// and then every LF becomes CRLF. So "a\n.b" is sent as "a\r\n..b", and the server
			// does not take the inner dot as the end marker.
			String body = text.replace("\r\n", "\n").replace("\n.", "\n..").replace("\n", "\r\n");
			// The lone dot after the body ends DATA, and 250 confirms the server took the message.
			command(in, out, "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject
					+ "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + body + "\r\n.", "250");
			command(in, out, "QUIT", "221");
		} finally {
			socket.close();
		}
	}

	private static void command(BufferedReader in, Writer out, String line, String reply) throws IOException {
		out.write(line + "\r\n");
		out.flush();
		expect(in, reply);
	}

	private static void expect(BufferedReader in, String reply) throws IOException {
		String line;
		do {
			line = in.readLine();
			// A multi-line reply has a '-' after the three-digit code, as in 250-SIZE. Reading
			// continues until a line without it, and every line must carry the expected prefix.
			if (line == null || !line.startsWith(reply)) {
				throw new IOException("SMTP: unexpected reply " + line);
			}
		} while (line.length() > 3 && line.charAt(3) == '-');
	}
}
