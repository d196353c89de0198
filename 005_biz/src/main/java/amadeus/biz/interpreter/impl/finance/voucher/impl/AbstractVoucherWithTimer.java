/*
 * Base for online vouchers that run as TimerTask jobs; subclasses supply run and the VoucherOnline
 * methods. Reading the status locks the logger, so the read does not interleave with other code
 * that holds that lock.
 */
package amadeus.biz.interpreter.impl.finance.voucher.impl;

import amadeus.biz.interpreter.impl.finance.voucher.VoucherOnline;
import amadeus.tools.VoucherEasyLogger;

import java.util.TimerTask;

public abstract class AbstractVoucherWithTimer extends TimerTask implements
		VoucherOnline {

	protected VoucherEasyLogger logger = VoucherEasyLogger.getInstance();

	@Override
	public String getStatus(){
		if (logger == null) {
			return "no Status available";
		}
		synchronized (logger) {
			return logger.getLastMessage();
		}
		
	}

	  


}
