package amadeus.branch.devices;

import amadeus.branch.devices.impl.DeviceProperties;
import amadeus.common.DomainObject;

import java.util.List;

/**
 * Super interface for any entity that represents a POS device.
 * 
 * This interface mainly defines the properties which are expected of any Device.
 * 
 * 
 */
public interface Device extends DomainObject {
	/**
	 * Determines if this device is active or not.
	 * 
	 * @return Whether or not the device is active.
	 */
	boolean isActive();
	
	/**
	 * Changes whether or not this device is active.
	 * 
	 * @param active Whether or not the device should be active.
	 */
	void setActive(boolean active);

	/**
	 * Returns the profile set on the device; the printer DAO save creates a default profile for
	 * each new device and sets it here.
	 */
	DeviceProfile getActiveDeviceProfile();

	/**
	 * Returns the infrastructure config info of the device.
	 * 
	 * @return The infrastructure config info.
	 */
	String getInfrastructureConfig();

    /**
     * Sets infrastructure config info.
     * @param infrastructureConfig
     */
	void setInfrastructureConfig(String infrastructureConfig);
	
	/**
	 * Obtains a collection of the device based properties that have been applied to this device.
	 * 
	 * @return Collection of property files used by this device.
	 */
	List<DeviceProperties> getAcfPropertyFiles();
}
