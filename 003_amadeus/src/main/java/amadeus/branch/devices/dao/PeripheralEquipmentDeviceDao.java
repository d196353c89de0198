/*
 * Eager singleton DAO for PeripheralEquipmentDeviceImpl. It fills in the entity name,
 * implementation class and table name for the generic AbstractDataAccessObject and adds no
 * behaviour of its own, so saving and deleting follow that base class and not AbstractPrinterDao.
 */
package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.PeripheralEquipmentDeviceImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * (Singleton Object) Data Access object for
 * {@code amadeus.branch.devices.impl.PeripheralEquipmentDeviceImpl}.
 * 
 * @see PrinterSwitchDao
 */
public final class PeripheralEquipmentDeviceDao extends AbstractDataAccessObject implements DataAccessObject {
    private static PeripheralEquipmentDeviceDao instance = new PeripheralEquipmentDeviceDao();

    private PeripheralEquipmentDeviceDao() {

    }

    /**
     * Returns the shared instance, typed as DataAccessObject.
     */
    public static DataAccessObject getInstance() {
        return instance;
    }

    // Behaviours
    @Override
    protected String getEntityName() {
        return "PeripheralEquipmentDevice";
    }

    @Override
    protected Class<?> getImplementationClass() {
        return PeripheralEquipmentDeviceImpl.class;
    }

    protected String getTableName() {
        return "PeripheralEquipmentDevices";
    }

}
