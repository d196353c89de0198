package amadeus.branch.devices.commands.impl;

import amadeus.branch.devices.commands.OutboundCommand;

/**
 * Abstract superclass for outbound commands.
 * 
 * @see AbstractInboundCommandImpl
 */
public abstract class AbstractOutboundCommandImpl extends AbstractCommandImpl
	implements OutboundCommand {
	
}
