package amadeus.biz.command;

import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.impl.ResultListImpl;
import amadeus.common.BusinessService;

import java.util.Map;

/**
 * A stateless factory. Each call returns a new object, so the one shared instance can be used from
 * any thread.
 */
public final class CommandFactory implements BusinessService {

	/**
	 * Created eagerly during class initialization, which makes getInstance free of locking.
	 */
	private static CommandFactory instance = new CommandFactory();
	
	/**
	 * @return singleton instance of the CommandFactory
	 */
	public static CommandFactory getInstance() {
		return instance;
	}
	
	private CommandFactory() {}
	
	/**
	 * Returns a new {@link ResultList} object.
	 *
	 * @return new {@link ResultList}
	 */
	public ResultList getNewResultList() {
		// Each call yields an independent, empty-state list. Results are not shared between
		// commands.
		return new ResultListImpl();
	}
	
	/**
	 * Generate a {@link Command} object.
	 * 
	 * @param action ({@link Actions}) of the command
	 * @param subject ({@link Subjects}) of the command
	 * @param id of the command. Can be blank (an empty string)
	 * @param params ({@link Map}) of {@link String}, {@link Object} pairs
	 * 				 which should encode specific bizz logic specific things
	 * @return generated {@link Command} object
	 */
	public Command getCommand(Actions action, Subjects subject, String id, 
							  Map<String,Object> params) {
		// The params map is stored by reference in the command. Later changes to the caller's map
		// are visible through getParams.
		return new SimpleCommand(action, subject, id, params);
	}

	/**
	 * Generate a {@link Command} object.
	 * 
	 * @param action ({@link Actions}) of the command
	 * @param subject ({@link Subjects}) of the command
	 * @param id of the command. Can be blank (an empty string)
	 * @param params ({@link Map}) of {@link String}, {@link Object} pairs
	 * 				 which should encode specific bizz logic specific things
	 * @param deviceId used to transport the id of the terminal the user is
	 * 				   logged in (could be null)
	 * @param xml of the underlying business logic XML, if not set
	 * 			  it should be null	
	 * @return generated {@link Command} object
	 */
	public Command getCommand(Actions action, Subjects subject, String id, 
							  Map<String,Object> params, String deviceId, String xml) {
		// deviceId and xml may be null. The four-argument overload leaves both null.
		return new SimpleCommand(action, subject, id, params, deviceId, xml);
	}
}
