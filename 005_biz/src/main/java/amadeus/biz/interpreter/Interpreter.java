package amadeus.biz.interpreter;

import amadeus.biz.command.Command;
import amadeus.biz.result.ResultList;
import amadeus.branch.AmadeusSession;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * To handle a command, an {@link Interpreter} has been registered in the
 * {@link ApplicationController}. This interpreter returns a {@link ResultList}
 * after it has handled the command. The interpreter may execute actions which are
 * done afterwards, but way after the eventual REST based feedback.
 *
 */
public interface Interpreter extends BusinessService {

	/**
	 * Interprets the given command. Results will be added to a {@link ResultList}
	 * which is returned immediately.
	 * @param appctx - the current application context
	 * @param command - the command to be processed
	 * @return - a {@link ResultList} within a status will be permanently stored
	 */
	public ResultList interpret(ApplicationContext appctx, Command command);

	/**
	 * Updates the status of the command execution. If a command requires a long
	 * processing time, a job is launched to take care of it and the result of the
	 * job will update the list passed as sole parameter. After the REST based
	 * result has been provided by the {@link InterpreterThread}, the list is stored
	 * within the DB and if a job has been launched (which may be a chain), this
	 * method can be re-called to take care of the chain and to update the list.<br/>
	 * Note: The given ResultList retains the ID it got from {@link Interpreter#interpret(ApplicationContext, Command)}.
	 * @param appctx - the current application context
	 * @param session - the registered session at {@link ApplicationContext#getSession()}
	 * @param command - the command to be processed
	 * @param list - a list containing the results of the job or about the launched job
	 */
	public void getStatus(ApplicationContext appctx, AmadeusSession session, Command command, ResultList list);

}
