/*
 * Voucher contract on top of ServiceProvider that adds a call made after booking, which returns a
 * result for an account, plus a status text and a flag saying whether new vouchers may be created.
 */
package amadeus.biz.interpreter.impl.finance.voucher;

import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.finance.ServiceProviderResult;
import amadeus.common.ApplicationContext;

import java.util.Map;

public interface Voucher extends ServiceProvider {

	
	public ServiceProviderResult setInfoafterBooking(ApplicationContext appctx,
	            String accountId, Map<String, Object> params);

	public String getStatus();
	
	public boolean canCreateNewVoucher();

}
