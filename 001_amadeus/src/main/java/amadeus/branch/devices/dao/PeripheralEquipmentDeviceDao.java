/*
 * Points the generic data access base at peripheral equipment devices: entity
 * PeripheralEquipmentDevice, class PeripheralEquipmentDeviceImpl, table
 * PeripheralEquipmentDevices. Because it extends AbstractDataAccessObject directly and not
 * AbstractPrinterDao, it gets none of the DeviceId and default-profile handling defined there.
 */
package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.PeripheralEquipmentDeviceImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * Collection of functions for PeripheralEquipmentDevice creation, modification and deletion within the database.
 * 
 * 
 */
public final class PeripheralEquipmentDeviceDao extends AbstractDataAccessObject implements DataAccessObject {
	private static PeripheralEquipmentDeviceDao instance = new PeripheralEquipmentDeviceDao();
	
	private PeripheralEquipmentDeviceDao() {
	}
	
	/**
	 * Returns the single instance created when the class loads; the private constructor keeps any
	 * other instance from being built.
	 */
	public static DataAccessObject getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	@Override
	protected String getEntityName() {
		return "PeripheralEquipmentDevice";
	}

	/* (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getImplementationClass()
	 */
	@Override
	protected Class<?> getImplementationClass() {
		return PeripheralEquipmentDeviceImpl.class;
	}

	/* (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	@Override
	protected String getTableName() {
		return "PeripheralEquipmentDevices";
	}
}
