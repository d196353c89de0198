/*
 * Base class that reports voucher status as the shared logger's last message, or as fixed text
 * when there is no logger.
 */
package amadeus.biz.interpreter.impl.finance.voucher.impl;

import amadeus.tools.VoucherEasyLogger;

public abstract class AbstractVoucher {

	protected VoucherEasyLogger logger = VoucherEasyLogger.getInstance();
	
	public String getStatus(){
		if (logger == null) {
			return "noch nicht gestartet";
		}
		return logger.getLastMessage();
		
	}
	

}
