package amadeus.branch.devices.commands;

import amadeus.common.BusinessService;

/**
 * Interface to a repository of command implementations.
 * 
 */
public interface CommandRegistry extends BusinessService  {
	
}
