package amadeus.branch.devices.commands;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * Interface for mechanisms that know how to handle outbound commands
 * (from client to server) and inbound commands (from server to client).
 * 
 */
public interface CommandHandler extends BusinessService {
	
	/**
	 * Handle a outbound command (from client).
	 * 
	 * @param oCmd the outbound command
	 */
	public String handleOutboundCommand(ApplicationContext appctx, OutboundCommand oCmd);
	
	/**
	 * Handle a inbound command (for client).
	 * 
	 * @param iCmd the inbound command
	 */
	public String handleInboundCommand(ApplicationContext appctx, InboundCommand iCmd);

}
