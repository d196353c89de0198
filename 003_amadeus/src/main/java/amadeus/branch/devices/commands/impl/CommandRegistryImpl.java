/*
 * Eager singleton for CommandRegistry; the private constructor leaves the static field as the only
 * instance.
 */
package amadeus.branch.devices.commands.impl;

import amadeus.branch.devices.commands.CommandRegistry;

public final class CommandRegistryImpl implements CommandRegistry {

	private static CommandRegistry instance = new CommandRegistryImpl();
	
	private CommandRegistryImpl() {
	}
	
	public static CommandRegistry getInstance() {
		return instance;
	}
}
