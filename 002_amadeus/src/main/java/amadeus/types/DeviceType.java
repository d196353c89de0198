package amadeus.types;

import java.io.Serializable;

/**
 * Defines methods that are used to access the type of a device.
 *
 * Devices are terminals, drink-dispensers, peripheral equipment.
 *
 */
public interface DeviceType extends Serializable {

	/**
	 * Persistent identifier; distinct from the number used for lookups by the managers.
	 */
	int getId();

	int getNumber();

	String getName();

	DeviceCategory getDeviceCategory();
}
