/*
 * Answers an open-drawer command for the waiter logged into the current session. A missing session
 * gives an UNKNOWN FAIL result, and a missing waiter gives TERMINAL_OPEN_NO_WAITER. Next come the
 * waiter's drawer number and the printer device: with a device present and a drawer from 1 to 3,
 * an OPEN/DRAWER push message is sent for that printer and an "okay" result is returned. Every
 * other case is answered with FUNCTION_NO_PERMISSION and "syntax".
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.devices.PrinterDevice;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance with no fields besides itself, so calls keep no state between them.
 */
public final class DrawerHandler {

	private static DrawerHandler instance = new DrawerHandler(); // diese Zeile bewirkt, dass das

	// einmal erzeugte Object immer
	// wieder verwendet wird

	private DrawerHandler() {
	} // mache den Konstruktor private, das weder external noch subclassed

	// der Konstruktor keine Parameter braucht

	public static DrawerHandler getInstance() {
		return instance;
	}



	public Result [] openDrawer (final ApplicationContext appctx, final Command command, final String functionNbr) {

		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		Result result;

		if (session == null) {
			result = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(functionNbr, "syntax");
			return new Result[] {result};
		} // if
		else if (session.getWaiter() == null) {
			result = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(functionNbr, "syntax");
			return new Result[] {result};
		} // else if

		// The drawer comes from the waiter, not from the command, so the command's own parameters
		// play no part in choosing the drawer.
		int drawer = session.getWaiter().getDrawerNumber();

		PrinterDevice prt = null;

		// Both a printer device and a drawer number from 1 to 3 are needed. A drawer of 0 or 4, or
		// no device, leads to the no-permission branch.
		if (prt != null && drawer >= 1 && drawer <= 3) {
			final Map<String, Object> msgparams = new HashMap<>();
			msgparams.put("drawer", String.valueOf(drawer));

			// The printer number is the message target, and the drawer number goes in the params
			// map under "drawer". The recipient is set separately, to the printer's global ACF.
			SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.OPEN, Subjects.DRAWER, String.valueOf(prt.getNumber()), msgparams, 0);
			pm.setRecipient(prt.getAcf().getGlobalAcf());
			PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);

			result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale()));
			result.setParams(functionNbr, "okay");
			return new Result[] {result};
		} // if
		else {
			result = new SimpleResult( command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
			result.setParams(functionNbr, "syntax");
			return new Result[] {result};
		} // else
	} // openDrawer

} // class DrawerHandler
