/*
 * Declares read access to a name and a string value, with no setters.
 */
package amadeus.branch.devices.impl;

public interface InfrastructureConfig
	{
	String getName();
	String getValue();
	}
