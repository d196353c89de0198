package amadeus.tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log of the voucher providers: prints each message and keeps the last one, which the providers
 * report as their status.
 */
public final class VoucherEasyLogger {

	private static final VoucherEasyLogger instance = new VoucherEasyLogger();

	/**
	 * SimpleDateFormat is not thread-safe; the synchronized methods let one thread use it at a
	 * time.
	 */
	private final DateFormat dfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Empty until the first info call.
	 */
	private String lastMessage = "";

	private VoucherEasyLogger() {
	}

	public static VoucherEasyLogger getInstance() {
		return instance;
	}

	public synchronized void info(String message) {
		lastMessage = dfLog.format(new Date()) + " " + message;
		System.out.println("VOUCHER: " + lastMessage);
	}

	public synchronized String getLastMessage() {
		return lastMessage;
	}
}
