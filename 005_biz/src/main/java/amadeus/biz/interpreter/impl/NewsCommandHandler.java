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
import amadeus.news.News;
import amadeus.news.impl.NewsManagerImpl;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * News through the NewsManager: SHOW answers the news of the given id (params id, text,
 * language) or, without id, the texts of the news in the language of the context; SET stores the
 * command id as a news text in that language; CANCEL deletes the news of the given id. Other
 * actions get a TERMINAL_NOT_STARTED failure.
 */
public class NewsCommandHandler implements CommandHandler {

	/**
	 * One shared instance; the handler keeps no state.
	 */
	private static CommandHandler instance = new NewsCommandHandler();

	private NewsCommandHandler() {
	}

	public static CommandHandler getInstance() {
		return instance;
	}

	@Override
	public Result[] handleCommand(ApplicationContext appctx, Command command) {

		// Every action is inside this try, so any RuntimeException becomes a FAIL with the id as
		// the only param.
		try {
			switch (command.getAction()) {
			case SHOW:
				return showNews(appctx, command);
			case SET:
				// Success is the boolean returned by insert. The text is stored in the context's
				// language, not in a language from the command.
				return answer(command, NewsManagerImpl.getInstance().insert(appctx, appctx.getLanguage().toString(), command.getId()), new Object[0]);
			case CANCEL:
				// The id is trimmed and parsed as an int. A null id or a non-number id throws, and
				// the catch turns that into a failure.
				return answer(command, NewsManagerImpl.getInstance().delete(appctx, Integer.parseInt(command.getId().trim())), new Object[0]);
			default:
				Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.ORGANIZATION, Actions.UNKNOWN);
				sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
				sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
				return new Result[] { sr };
			}
		} catch (RuntimeException exc) {
			// no number as id, or the news does not exist
			return answer(command, false, new Object[] { command.getId() });
		}
	}

	protected Result[] showNews(ApplicationContext appctx, Command command) {
		if (command.getId() != null) {
			// With an id, the answer is one news item; an unknown id gives FAIL with the id as
			// param.
			News news = NewsManagerImpl.getInstance().findId(appctx, Integer.parseInt(command.getId().trim()));
			return answer(command, news != null, news == null ? new Object[] { command.getId() } : new Object[] { news.getId(), news.getText(), news.getLanguage() });
		}
		// Without an id, only news in the context's language is returned.
		News[] news = NewsManagerImpl.getInstance().find(appctx, new Criterion[] { Restrictions.eq("language", appctx.getLanguage().toString()) }, 0);
		// A null array is treated as no news: the answer is a success with no params.
		Object[] texts = new Object[news == null ? 0 : news.length];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = news[i].getText();
		}
		return answer(command, true, texts);
	}

	private Result[] answer(Command command, boolean success, Object[] params) {
		// The answer carries no Amadeus code or message, only INFO/SUCCESS or FAIL/INVALID_INPUT
		// and the params.
		Result result = new SimpleResult(command.getId(), success ? Severity.INFO : Severity.FAIL, success ? Code.SUCCESS : Code.INVALID_INPUT, command.getSubject(), command.getAction());
		result.setParams(params);
		return new Result[] { result };
	}
}
