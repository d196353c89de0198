package amadeus.branch.devices.commands;

/**
 * Interface for all device commands.
 * 
 * @see OutboundCommand
 * @see InboundCommand
 */
public interface Command {

	/**
	 * Every command carries the number and name of the device it concerns.
	 */
	public int getDeviceNumber();
	public String getDeviceName();
	
}
