/*
 * Online voucher contract that adds a timer lifecycle and per-key lists of voucher information.
 * The timer is started with a provider entry, credentials, a store number and a server url, and is
 * stopped with closeTimer.
 */
package amadeus.biz.interpreter.impl.finance.voucher;

import amadeus.branch.FinancialServiceProvider;
import amadeus.common.ApplicationContext;

import java.util.List;
import java.util.Map;

public interface VoucherOnline extends Voucher {

	public void closeTimer();
	
	public boolean startTimer(ApplicationContext appctx,
            FinancialServiceProvider fcp, String user, String passwort,
            String storenumber, String url);
	
	public Map<String, List<String>> getVoucherInfo();

	public enum VoucherType {
		ENGELHORN,
		GASTROTOKEN,
		PCCADDIE
	}
	
	
}
