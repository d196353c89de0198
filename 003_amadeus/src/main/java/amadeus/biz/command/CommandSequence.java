package amadeus.biz.command;

import java.io.Serializable;
import java.util.Map;

/**
 * Order matters: commands are appended at the end and returned in that sequence.
 */
public interface CommandSequence extends Serializable {

	/**
	 * add a new command to the end of the sequence.
	 * 
	 * @param cmd the command to be added
	 */
	void addCommand(Command cmd);
	
	/**
	 * get a list of commands which are represented by the sequence
	 * 
	 * @return an array of commands
	 */
	Command[] getCommandSequence();
	
	/**
	 * get parameters of the command sequence
	 * 
	 * @return a map of parameters
	 */
	Map<String, Object> getParams();
}
