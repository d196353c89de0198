/*
 * Eager singleton DAO for PrinterDeviceImpl that supplies the entity name, implementation class
 * and table name to the generic AbstractDataAccessObject. It does not extend AbstractPrinterDao,
 * so its saves and deletes skip that class's DeviceId and profile handling.
 */
package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.PrinterDeviceImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * (Singleton Object) Data Access object for
 * {@code amadeus.branch.devices.impl.PrinterDeviceImpl}.
 * 
 * @see PeripheralEquipmentSwitchDao
 */
public final class PrinterDeviceDao extends AbstractDataAccessObject implements DataAccessObject {
    private static PrinterDeviceDao instance = new PrinterDeviceDao();

    private PrinterDeviceDao() {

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
        return "PrinterDevice";
    }

    @Override
    protected Class<?> getImplementationClass() {
        return PrinterDeviceImpl.class;
    }

    protected String getTableName() {
        return "PrinterDevices";
    }

}
