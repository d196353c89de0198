/*
 * Eager singleton DAO for PeripheralEquipmentSwitchImpl built on AbstractPrinterDao, so saving a
 * new switch also creates its DeviceId and default profile. The inherited delete loads through
 * getImplementationClass, which is why the class returned here matters.
 */
package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.PeripheralEquipmentSwitchImpl;
import amadeus.common.DataAccessObject;

/**
 * (Singleton Object) Data Access object for
 * {@code amadeus.branch.devices.impl.PeripheralEquipmentSwitchImpl}.
 * 
 * @see PrinterDeviceDao
 */
public final class PeripheralEquipmentSwitchDao extends AbstractPrinterDao implements DataAccessObject {
    /**
     * Created when the class initializes; the private constructor prevents any other instance.
     */
    private static PeripheralEquipmentSwitchDao instance = new PeripheralEquipmentSwitchDao();

    private PeripheralEquipmentSwitchDao() {

    }

    public static DataAccessObject getInstance() {
        return instance;
    }

    // Behaviours
    @Override
    protected String getEntityName() {
        return "PeripheralEquipmentSwitch";
    }

    @Override
    protected Class<?> getImplementationClass() {
        return PeripheralEquipmentSwitchImpl.class;
    }

    protected String getTableName() {
        return "PeripheralEquipmentSwitches";
    }

}
