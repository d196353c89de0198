/*
 * Holds the device name and number that every command reports through Command. Subclasses fill
 * them through the protected setters, so outside callers can only read them.
 */
package amadeus.branch.devices.commands.impl;

import amadeus.branch.devices.commands.Command;

/**
 * Abstract superclass for commands.
 * 
 */
public abstract class AbstractCommandImpl implements Command {

	private String deviceName;
	private int deviceNumber;
	
	public String getDeviceName() {
		return this.deviceName;
	}
	protected void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public int getDeviceNumber() {
		return this.deviceNumber;
	}
	
	protected void setDeviceNumber(int deviceNumber) {
		this.deviceNumber = deviceNumber;
	}
}
