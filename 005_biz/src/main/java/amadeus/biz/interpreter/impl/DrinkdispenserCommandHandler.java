/*
 * Singleton handler that accepts only DEBIT. A debit selects the terminal through
 * TerminalCommandHandler, checks article, table and waiter, and places the given waiter in the
 * session. It then opens the table through TableCommandHandler and books the article through
 * ArticleCommandHandler. Finally it puts back the session's earlier waiter and table and saves the
 * session. Each outcome is one Result from answer, except a failed table opening, whose own
 * results are passed through.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.Waiter;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Commands that a drink dispenser sends for its terminal (device id). DEBIT books a drawn drink:
 * the article (id or "plu") with "count" for the waiter number "waiter" on the table "table",
 * as the waiter would book it at a terminal. The session keeps its own waiter and table. Other
 * actions get a TERMINAL_NOT_STARTED failure.
 */
public class DrinkdispenserCommandHandler implements CommandHandler {

	private static CommandHandler instance = new DrinkdispenserCommandHandler();

	private DrinkdispenserCommandHandler() {
	}

	public static CommandHandler getInstance() {
		return instance;
	}

	@Override
	public Result[] handleCommand(ApplicationContext appctx, Command command) {

		switch (command.getAction()) {
		case DEBIT:
			return debit(appctx, command);
		default:
			// The failure names subject ORGANIZATION and action UNKNOWN, not the command's own,
			// and carries the command id as its message argument.
			Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.ORGANIZATION, Actions.UNKNOWN);
			sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
			sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
			return new Result[] { sr };
		}
	}

	protected Result[] debit(ApplicationContext appctx, Command command) {
		// the session of the dispenser's terminal, as for the commands of a terminal
		if (command.getDeviceId() != null) {
			// The USE result is discarded. Success is judged only by whether a session is then
			// found in the context; without a device id, an existing session must already be
			// there.
			TerminalCommandHandler.getInstance().handleCommand(appctx, new SimpleCommand(Actions.USE, Subjects.TERMINAL, command.getDeviceId()));
		}
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if (session == null) {
			return answer(appctx, command, Code.INVALID_SESSION, CodeDefinition.DD_DEBIT_INVALID_SESSION);
		}
		// The plu parameter wins. Without it, the trimmed command id is taken as the article, so
		// id " 4711 " gives "4711".
		String plu = StringUtils.trimToNull((String) command.getParams().get("plu"));
		if (plu == null) {
			plu = StringUtils.trimToNull(command.getId());
		}
		String table = StringUtils.trimToNull((String) command.getParams().get("table"));
		String count = StringUtils.trimToNull((String) command.getParams().get("count"));
		Waiter waiter = null;
		// Any RuntimeException leaves waiter null. That covers a missing parameter
		// (NullPointerException), a non-numeric one (NumberFormatException) and a failing lookup.
		try {
			waiter = (Waiter) WaiterDao.getInstance().readByNumber(appctx, Integer.parseInt(((String) command.getParams().get("waiter")).trim()));
		} catch (RuntimeException exc) {
			// no or no numeric waiter number
		}
		// Input errors are checked before the waiter, so a request missing both table and waiter
		// gets INVALID_INPUT.
		if (plu == null || table == null) {
			return answer(appctx, command, Code.INVALID_INPUT, CodeDefinition.DD_DEBIT_INVALID_INPUT);
		}
		if (waiter == null) {
			return answer(appctx, command, Code.INVALID_WAITER, CodeDefinition.DD_DEBIT_INVALID_WAITER);
		}

		// Kept so that the finally block can put the session back as it was, however the debit
		// ends.
		Waiter ddwaiter = session.getWaiter();
		TableHeader ddtable = session.getTable();
		try {
			session.setWaiter(waiter);
			Result[] results = ((TableCommandHandler) TableCommandHandler.getInstance()).openTable(appctx, table, Subjects.TABLE, Actions.OPEN, false);
			// On an empty answer or a failure, the table handler's own results go back unchanged,
			// not an INVALID_TABLE answer.
			if (results.length == 0 || results[0].getSeverity() == Severity.FAIL) {
				return results;
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("plu", "Y");
			// For example, count 3 and plu 4711 send "3x4711", and with no count just "4711"; the
			// device id is passed on as well.
			results = ArticleCommandHandler.getInstance().handleCommand(appctx, new SimpleCommand(Actions.OPEN, Subjects.ARTICLE, count == null ? plu : count + "x" + plu, params, command.getDeviceId()));
			if (results.length == 0 || results[0].getSeverity() == Severity.FAIL) {
				// Any article failure is reported as INVALID_ARTICLE, and the article handler's
				// own message is dropped.
				return answer(appctx, command, Code.INVALID_ARTICLE, CodeDefinition.DD_DEBIT_INVALID_ARTICLE);
			}
			return answer(appctx, command, Code.SUCCESS, CodeDefinition.DD_DEBIT_OK);
		} finally {
			// This runs after success, failure or exception alike, so the stored session never
			// keeps the dispenser's waiter or the table it opened.
			session.setWaiter(ddwaiter);
			session.setTable(ddtable);
			AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
		}
	}

	private Result[] answer(ApplicationContext appctx, Command command, Code code, CodeDefinition cd) {
		// Severity is INFO only for Code.SUCCESS and FAIL for every other code. The command id is
		// both the message argument and the result's params.
		Result result = new SimpleResult(command.getId(), code == Code.SUCCESS ? Severity.INFO : Severity.FAIL, code, command.getSubject(), command.getAction());
		result.setAmadeusCode(cd.toString());
		result.setAmadeusMessage(cd.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
		result.setParams(new Object[] { command.getId() });
		return new Result[] { result };
	}
}
