package amadeus.biz.interpreter;

import amadeus.biz.command.Command;
import amadeus.biz.result.Result;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * A {@link CommandHandler} handles a particular {@link Command} A
 * {@link Command} only specifies what has happen in the system but it does
 * not have logic to modify the system. Such logic is handled by an
 * implementation of {@link CommandHandler}. The method which is called
 * depends on the subject and the action of the command.
 *
 */
public interface CommandHandler extends BusinessService {

	/**
	 * Handles a command
	 *
	 * @param command the command to be handled
	 * @return the result of the action
	 */
	public Result[] handleCommand(ApplicationContext appctx, Command command);

}
