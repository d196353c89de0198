/*
 * Tests the online voucher providers against local HTTP services, each started on a port the
 * system picks and stopped in a finally block. The first test drives the gift card provider
 * through its timer and polls until a balance can be read. It then checks that a balance that is
 * too small is refused, and that a booking which goes beyond the balance leaves it unchanged. The
 * other two tests use the GastroToken singleton. A login the service refuses must make startTimer
 * return false before the 20 s timeout, and a redeem whose connection closes with no answer must
 * come back as SERVER_NOT_REACHABLE.
 */
package amadeus.biz.interpreter.impl.finance.voucher.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amadeus.biz.interpreter.impl.finance.ServiceProviderResult;
import amadeus.biz.interpreter.impl.finance.voucher.VoucherOnline;
import amadeus.branch.impl.FinancialServiceProviderImpl;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standins.GastroTokenService;
import standins.GiftCardService;

public class VoucherOnlineImplTest {

	@Test
	public void balanceComesFromTheGiftCardServiceAndTooSmallABalanceIsRefused() throws Exception {
		GiftCardService service = new GiftCardService("shop", "secret");
		service.addCard("4711", "1234", 20.0);
		// Port 0 lets the system pick a free port; the returned port goes into the URL, so no
		// fixed port is needed.
		int port = service.start(0);
		VoucherOnline voucher = VoucherOnlineImpl.getInstance();
		try {
			voucher.startTimer(null, null, "shop", "secret", "1", "http://127.0.0.1:" + port + "/GIFTCARD/GIFTCARD.asmx?");
			// the timer fetches the tokens; without one no balance is read
			Double balance = null;
			// At most 50 rounds of 100 ms, about 5 s; a balance still null after that makes the
			// assertion below fail.
			for (int i = 0; i < 50 && balance == null; i++) {
				Thread.sleep(100);
				balance = voucher.getAvailableAmount(null, "4711", null);
			}
			assertEquals(20.0, balance, 0.001);
			// 25 is more than the 20 put on the card, so the amount is not available.
			assertFalse(voucher.isAmountAvailable(null, "4711", 25.0, null));

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("code", "1234");
			// A negative amount is a redemption with the card's code. The first 12.5 leaves 20 −
			// 12.5 = 7.5, so a second 12.5 is refused, and the balance of 7.5 shows that the
			// refused booking changed nothing.
			assertTrue(voucher.bookAmount(null, "4711", -12.5, params).isSuccess());
			assertFalse(voucher.bookAmount(null, "4711", -12.5, params).isSuccess());
			assertEquals(7.5, voucher.getAvailableAmount(null, "4711", null), 0.001);
		} finally {
			// no closeTimer: it cancels the provider's static timer for the rest of the JVM
			service.stop();
		}
	}

	/** A GastroToken provider saved with a refused login answers false instead of trying for ever. */
	@Test(timeout = 20000)
	public void gastroTokenWithARefusedLoginDoesNotStart() throws Exception {
		GastroTokenService service = new GastroTokenService("gastro", "gastro", "1234");
		String url = "http://127.0.0.1:" + service.start(0) + "/";
		try {
			FinancialServiceProviderImpl fsp = new FinancialServiceProviderImpl();
			// as the cockpit sets them before it starts the provider
			fsp.getParams().put("user", "gastro");
			// The password differs from the one the service was created with, so its login is
			// refused.
			fsp.getParams().put("passwort", "falsch");
			fsp.getParams().put("storenumber", "1234");
			fsp.getParams().put("urlvoucher", url);
			assertFalse(GastroToken.getInstance().startTimer(null, fsp, "gastro", "falsch", "1234", url));
		} finally {
			service.stop();
		}
	}

	/** A redeem whose answer is lost (the service may have redeemed it) is not reported as refused. */
	@Test(timeout = 20000)
	public void gastroTokenRedeemWithoutAnAnswerIsNotReportedAsRefused() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A path ending in /ping answers with a status and an address; any other path answers
			// with a status and a hash.
			byte[] answer = (path.endsWith("/ping") ? "{\"status\":\"ok\",\"myip\":\"127.0.0.1\"}" : "{\"status\":\"ok\",\"hash\":\"h\"}").getBytes(StandardCharsets.UTF_8);
			// the redeem's answer never arrives: the connection closes without one
			if (!path.endsWith("/redeem")) {
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
			}
			// For /redeem no response headers were sent, so closing ends the exchange with no
			// answer at all.
			exchange.close();
		});
		server.start();
		try {
			FinancialServiceProviderImpl fsp = new FinancialServiceProviderImpl();
			fsp.getParams().put("vtype", "GASTROTOKEN");
			fsp.getParams().put("user", "gastro");
			fsp.getParams().put("passwort", "gastro");
			fsp.getParams().put("storenumber", "1234");
			fsp.getParams().put("urlvoucher", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("FinancialServiceProvider", fsp);
			// The provider, with its params, is handed to the singleton under the key
			// "FinancialServiceProvider" before anything is booked.
			GastroToken.getInstance().execute(null, null, null, null, params);
			ServiceProviderResult result = GastroToken.getInstance().bookAmount(null, "GT1", -7.6, new HashMap<String, Object>());
			// The result's message is the assertion text, so a failure shows what the provider
			// reported.
			assertEquals(result.getMessage(), ServiceProviderResult.TransactionResult.SERVER_NOT_REACHABLE, result.getResult());
		} finally {
			server.stop(0);
		}
	}
}
