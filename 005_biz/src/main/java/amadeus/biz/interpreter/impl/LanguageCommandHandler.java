/*
 * A stateless singleton that accepts only the SET action. setLanguage parses the command id and
 * answers with exactly one Result. It changes nothing on the context itself; the caller acts on
 * the returned code.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.i18n.Language;

/**
 * Answers SET with the language code of the connection (param 0), which the ASQL protocol then
 * uses. Other actions get a TERMINAL_NOT_STARTED failure.
 */
public class LanguageCommandHandler implements CommandHandler {

	/**
	 * Created eagerly at class load. The handler holds no per-command state, so one shared
	 * instance answers all commands.
	 */
	private static CommandHandler instance = new LanguageCommandHandler();

	private LanguageCommandHandler() {
	}

	public static CommandHandler getInstance() {
		return instance;
	}

	@Override
	public Result[] handleCommand(ApplicationContext appctx, Command command) {

		switch (command.getAction()) {
		case SET:
			return setLanguage(appctx, command);
		default:
			// This failure has the same shape as the fallback of the other command handlers: an
			// UNKNOWN_OPTION code with the command id in the TERMINAL_NOT_STARTED message.
			Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.ORGANIZATION, Actions.UNKNOWN);
			sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
			sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
			return new Result[] { sr };
		}
	}

	/**
	 * The language is the id of the command ("set language en;"); an unknown code is refused.
	 */
	protected Result[] setLanguage(ApplicationContext appctx, Command command) {
		Language language = Language.fromString(command.getId());
		// Only NOTSET counts as a refusal here; any other value from fromString is accepted.
		if (language == Language.NOTSET) {
			// Unlike the default branch, this failure carries no amadeus code or message. The
			// rejected id is returned as param 0.
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
			result.setParams(new Object[] { command.getId() });
			return new Result[] { result };
		}
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		// The param is the parsed Language's string form, not the raw command id.
		result.setParams(new Object[] { language.toString() });
		return new Result[] { result };
	}
}
