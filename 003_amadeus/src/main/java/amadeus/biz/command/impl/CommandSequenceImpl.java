package amadeus.biz.command.impl;

import amadeus.biz.command.Command;
import amadeus.biz.command.CommandSequence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The commands in the order they were added, and the parameters of the whole sequence.
 */
public class CommandSequenceImpl implements CommandSequence {

	private static final long serialVersionUID = 1L;

	private final List<Command> commands = new ArrayList<Command>();

	private final Map<String, Object> params = new HashMap<String, Object>();

	@Override
	public void addCommand(Command cmd) {
		commands.add(cmd);
	}

	@Override
	public Command[] getCommandSequence() {
		// A new array each call in the order added, with duplicates and nulls kept; changing it
		// leaves the sequence as it is.
		return commands.toArray(new Command[commands.size()]);
	}

	@Override
	public Map<String, Object> getParams() {
		// The live map: changes made through it belong to the sequence.
		return params;
	}
}
