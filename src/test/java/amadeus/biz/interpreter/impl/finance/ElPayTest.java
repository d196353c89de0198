package amadeus.biz.interpreter.impl.finance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import standins.ElPayTerminal;

public class ElPayTest {

	@Test
	public void paymentIsAuthorisedWhileTheCardCoversItAndDeclinedBeyond() throws Exception {
		ElPayTerminal terminal = new ElPayTerminal(1000, null);
		int port = terminal.start(0);
		try {
			ElPay elpay = (ElPay) ElPay.getInstance();
			Map<String, String> settings = new HashMap<String, String>();
			settings.put("count", "1");
			settings.put("name_1", "T1");
			settings.put("ip_1", "127.0.0.1");
			settings.put("port_1", String.valueOf(port));
			elpay.setTerminals(settings);

			// a payment is booked as a negative balance, in the currency (10.00 = 1000 cents)
			assertTrue(elpay.bookAmount(null, "T1", -5.80, new HashMap<String, Object>()).isSuccess());
			// The first booking leaves 1000 - 580 = 420 cents, so a second 5.80 is declined. A
			// payment to T9, which the settings never name, fails as well.
			assertFalse(elpay.bookAmount(null, "T1", -5.80, new HashMap<String, Object>()).isSuccess());
			assertFalse(elpay.bookAmount(null, "T9", -1.00, new HashMap<String, Object>()).isSuccess());
		} finally {
			terminal.stop();
		}
	}

	/** 4.35 is 434.99999999999994 cents in binary; the terminal is asked for 435 cents, not 434. */
	@Test
	public void anAmountIsChargedToTheCent() throws Exception {
		// The card holds exactly 435 cents. If 4.35 were truncated to 434 cents, one cent would
		// remain and the following -0.01 booking would succeed.
		ElPayTerminal terminal = new ElPayTerminal(435, null);
		int port = terminal.start(0);
		try {
			ElPay elpay = (ElPay) ElPay.getInstance();
			Map<String, String> settings = new HashMap<String, String>();
			settings.put("count", "1");
			settings.put("name_1", "T1");
			settings.put("ip_1", "127.0.0.1");
			settings.put("port_1", String.valueOf(port));
			elpay.setTerminals(settings);

			assertTrue(elpay.bookAmount(null, "T1", -4.35, new HashMap<String, Object>()).isSuccess());
			// the card is used up: not a cent is left on it
			assertFalse(elpay.bookAmount(null, "T1", -0.01, new HashMap<String, Object>()).isSuccess());
		} finally {
			terminal.stop();
		}
	}
}
