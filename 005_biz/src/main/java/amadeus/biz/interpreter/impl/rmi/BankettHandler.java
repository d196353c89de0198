package amadeus.biz.interpreter.impl.rmi;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.serverdevice.BankettProfi;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;

import java.util.HashMap;

/**
 * Transfer of the Bankett software interface: hands the interface device to the BankettProfi
 * server device, which starts its import timer or takes the changed device settings on its next
 * run.
 */
public final class BankettHandler {

	private static BankettHandler instance = new BankettHandler();

	private BankettHandler() {
	}

	public static BankettHandler getInstance() {
		return instance;
	}

	/**
	 * Each call passes a new, empty parameter map.
	 */
	public Result[] bankettTransfer(ApplicationContext appctx, Command command, PeripheralEquipmentDevice equi) {
		BankettProfi.getInstance().execute(appctx, equi, new HashMap<String, Object>());
		// Always INFO with OKAY. Only an exception from execute changes the answer.
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.OKAY.toString());
		result.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale(), new Object[0]));
		// Params are the command id and the text "okay".
		result.setParams(new Object[] { command.getId(), "okay" });
		return new Result[] { result };
	}
}
