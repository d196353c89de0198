package amadeus.types.peripheralequipment;

import amadeus.types.DeviceType;

/**
 * Defines methods that are used to access the type of a peripheral equipment
 * object.
 *
 */
public interface PeripheralEquipmentType extends DeviceType {

	@Override
	int getId();

	String getConfigData();

	PeripheralEquipmentTypeConnectionCategory getConnectionCategory();

	/**
	 * Reports whether this type is a software interface; getSoftwareInterfaceType is read
	 * alongside it.
	 */
	boolean isSoftwareInterface();

	SoftwareInterfaceType getSoftwareInterfaceType();

	PeripheralEquipmentTypeCategory getCategory();
}
