package amadeus.branch.devices.commands.impl;

import amadeus.branch.devices.commands.InboundCommand;

/**
 * Abstract superclass for inbound commands.
 * 
 * @see AbstractOutboundCommandImpl
 */
public abstract class AbstractInboundCommandImpl extends AbstractCommandImpl
	implements InboundCommand {
	
}
