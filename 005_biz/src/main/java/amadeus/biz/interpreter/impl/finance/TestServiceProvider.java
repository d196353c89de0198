/*
 * Provider that answers every call with a fixed value and ignores all of its arguments. All checks
 * return true, setup and booking report SUCCESS with "Okay", the available amount is 0, and
 * execute and testConnection return null. One shared instance is created when the class loads and
 * handed out by getInstance.
 */
package amadeus.biz.interpreter.impl.finance;

import amadeus.biz.command.Command;
import amadeus.branch.AmadeusSession;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;

import java.util.Map;

public class TestServiceProvider implements ServiceProvider {

	/**
	 * Built in the static block below, so getInstance never returns null.
	 */
	private static ServiceProvider instance;
	static {
		instance = new TestServiceProvider();
	}

	public static ServiceProvider getInstance() {
		return instance;
	}

	public boolean canProcessInRealTime() {
		return true;
	}

	public boolean canUndo(ApplicationContext appctx, String accountId,
			Map<String, Object> params) {
		
		return true;
	}

	public ServiceProviderResult initialize(ApplicationContext appctx,
			String id, PeripheralEquipmentDevice pos) {
		
		return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
	}

	public boolean isAmountAvailable(ApplicationContext appctx,
			String accountId, double amount, Map<String, Object> params) {
		
		// Returns true for any amount, even though getAvailableAmount reports 0, so a caller that
		// relies on this check never sees a shortfall.
		return true;
	}

	public ServiceProviderResult bookAmount(ApplicationContext appctx,
			String accountId, double amount, Map<String, Object> params) {
		
		return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
	}
	
	@Override
	public Double getAvailableAmount(ApplicationContext appctx,
			String accountId, Map<String, Object> params) {
		
		return 0d;
	}

	public ServiceProviderResult execute(ApplicationContext appctx,
			Command command, AmadeusSession session,
			FinanceExtendedInfo extendedInfo, Map<String, Object> params) {
		
		return null;
	}

	public boolean checkParams(Map<String, Object> params, boolean createNewAccount) {
		return true;
	}

	public ServiceProviderResult testConnection(Map<String, Object> extendedInfo) {
		return null;
	}

}
