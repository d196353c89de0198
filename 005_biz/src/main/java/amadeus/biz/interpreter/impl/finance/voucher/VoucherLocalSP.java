package amadeus.biz.interpreter.impl.finance.voucher;

import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.voucher.VoucherLocal;
import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.util.List;

/**
 * Voucher provider whose vouchers are held locally.
 */
public interface VoucherLocalSP extends Voucher {
	

	/**
	 * Issues a new local voucher of the given finance type under the given voucher number.
	 */
	public VoucherLocal createNewVoucher(ApplicationContext appctx, FinanceType fintype, String vouchernumber) throws AmadeusConfigurationException;
	
	/**
	 * Rebuilds a voucher received by replication for the given provider.
	 */
	public VoucherLocal createNewVoucherFromReplication(ApplicationContext appctx, FinancialServiceProvider fsp, VoucherLocal oldVoucher);
	
	/**
	 * Text lines describing the article vouchers of the voucher with this number.
	 */
	public List<String> getVoucherInfo4ArikleVouchers(ApplicationContext appctx, String vouchernumber);

}
