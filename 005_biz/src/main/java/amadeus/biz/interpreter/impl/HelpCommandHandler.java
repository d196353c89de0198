/*
 * A stateless singleton that dispatches on the command's action. GET goes to getHelp, which picks
 * a language, fetches the text from HelpManagerImpl and wraps the outcome in exactly one Result.
 * Every other action gets one failure Result carrying the TERMINAL_NOT_STARTED message.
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
import amadeus.helpsystem.HelpText;
import amadeus.helpsystem.impl.HelpManagerImpl;
import amadeus.i18n.Language;

/**
 * Answers GET with the help text named by the command id: INFO with the title (short text) as
 * param 0 and the body as param 1. The language comes from the "lang" parameter, else from the
 * context. A missing text gives FAIL.
 */
public class HelpCommandHandler implements CommandHandler {

	/**
	 * Created eagerly when the class loads. The handler keeps no per-command state, so this one
	 * instance serves every command.
	 */
	private static CommandHandler instance = new HelpCommandHandler();

	private HelpCommandHandler() {
	}

	public static CommandHandler getInstance() {
		return instance;
	}

	@Override
	public Result[] handleCommand(ApplicationContext appctx, Command command) {

		switch (command.getAction()) {
		case GET:
			return getHelp(appctx, command);
		default:
			// This failure reports Subjects.ORGANIZATION and Actions.UNKNOWN instead of the
			// command's own subject and action; the command id appears only inside the message
			// text.
			Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.ORGANIZATION, Actions.UNKNOWN);
			sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
			sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
			return new Result[] { sr };
		}
	}

	protected Result[] getHelp(ApplicationContext appctx, Command command) {
		Object lang = command.getParams().get("lang");
		// The "lang" parameter may already be a Language; any other non-null value is turned into
		// text and parsed with Language.fromString. Without the parameter, the context's language
		// is used.
		Language language = lang instanceof Language ? (Language) lang : lang != null ? Language.fromString(lang.toString()) : appctx.getLanguage();
		// A null command id skips the lookup, so it ends in the FAIL branch below.
		HelpText text = command.getId() == null ? null : HelpManagerImpl.getInstance().getHelpText(language, command.getId());
		if (text == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[0]));
			// The requested id is echoed as param 0, so the caller can tell which help text was
			// missing.
			result.setParams(new Object[] { command.getId() });
			return new Result[] { result };
		}
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setParams(new Object[] { text.getShortText(), text.getText() });
		return new Result[] { result };
	}
}
