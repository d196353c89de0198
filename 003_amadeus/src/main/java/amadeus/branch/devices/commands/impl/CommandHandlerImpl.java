/*
 * Eager singleton implementation of CommandHandler. The one instance is built when the class
 * initializes and is handed out by getInstance, and the private constructor blocks any other
 * instance.
 */
package amadeus.branch.devices.commands.impl;

import amadeus.branch.devices.commands.CommandHandler;
import amadeus.branch.devices.commands.InboundCommand;
import amadeus.branch.devices.commands.OutboundCommand;
import amadeus.common.ApplicationContext;

public final class CommandHandlerImpl implements CommandHandler {

	private static CommandHandler instance = new CommandHandlerImpl();
	
	private CommandHandlerImpl() {
	}
	
	/**
	 * Always returns the same shared object, typed as the interface.
	 */
	public static CommandHandler getInstance() {
		return instance;
	}

	@Override
	public String handleInboundCommand(ApplicationContext appctx, InboundCommand iCmd) {
		return null;
	}

	@Override
	public String handleOutboundCommand(ApplicationContext appctx, OutboundCommand oCmd) {
		
		return null;
	}

}
