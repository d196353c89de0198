/*
 * Maps a finance configuration to the service-provider singleton that should handle it. The
 * FinanceType overload runs every configured provider through the per-provider overload and keeps
 * the first one that maps, so provider order decides which wins. The per-provider overload picks
 * by provider type, and for online vouchers by a further vtype parameter.
 */
package amadeus.biz.interpreter.impl.finance;

import amadeus.biz.interpreter.impl.finance.voucher.VoucherOnline;
import amadeus.biz.interpreter.impl.finance.voucher.impl.GastroToken;
import amadeus.biz.interpreter.impl.finance.voucher.impl.MACX;
import amadeus.biz.interpreter.impl.finance.voucher.impl.PcCaddie;
import amadeus.biz.interpreter.impl.finance.voucher.impl.VoucherLocalSPImpl;
import amadeus.biz.interpreter.impl.finance.voucher.impl.VoucherOnlineImpl;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.common.ApplicationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FinanceCoordinator {

	private static FinanceCoordinator instance = new FinanceCoordinator();
	
	private FinanceCoordinator() {}
	
	public static FinanceCoordinator getInstance() {
		return instance;
	}

	public ServiceProvider getServiceProvider(ApplicationContext appctx, FinanceType finance) {
		List<ServiceProvider> list = new ArrayList<ServiceProvider>();
		// A null finance yields null, and so does a finance whose providers all fail to map.
		if (finance == null) return null;
    	Collection<FinancialServiceProvider> providers = finance.getFinancialserviceProviders();
		for (FinancialServiceProvider provider : providers) {
			ServiceProvider sp = getServiceProvider(appctx, provider);
			if (sp != null) list.add(sp);
		}
		if (!list.isEmpty()) return list.get(0);
		return null;
	}
	
	/**
	 * Returns null for any type not listed below, including a null type.
	 */
	public ServiceProvider getServiceProvider(ApplicationContext appctx, FinancialServiceProvider financialServiceProvider) {
		if (financialServiceProvider.getType() == FinancialServiceProviderType.ACVS_HERMES_BRIDGE) {
			return HermesVoucher.getInstance();
		} else if (financialServiceProvider.getType() == FinancialServiceProviderType.ELPAY) {
			return ElPay.getInstance();
		} else if (financialServiceProvider.getType() == FinancialServiceProviderType.HOTEL) {
			return Hotel.getInstance();
		} else if (financialServiceProvider.getType() == FinancialServiceProviderType.TEST) {
			return TestServiceProvider.getInstance();
		} else if (financialServiceProvider.getType() == FinancialServiceProviderType.MACX) {
			return MACX.getInstance();	
		} else if (financialServiceProvider.getType() == FinancialServiceProviderType.VOUCHER) {
			VoucherOnline.VoucherType type;
			try {
				// The vtype param must match a VoucherType constant name exactly; a missing value
				// or an unknown name makes valueOf throw, and the provider is then treated as
				// unmapped.
				type = VoucherOnline.VoucherType.valueOf(financialServiceProvider.getParams().get("vtype"));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			switch(type) {
				case GASTROTOKEN:
					return GastroToken.getInstance();
				case PCCADDIE:
					return PcCaddie.getInstance();
				// Any other voucher type falls back to the generic online voucher provider.
				default:
					return VoucherOnlineImpl.getInstance();
			}
		} else if (financialServiceProvider.getType() == FinancialServiceProviderType.VOUCHERLOCAL) {
			return VoucherLocalSPImpl.getInstance();
		}
		return null;
	}
}
