/*
 * Supplies peripheral equipment switch names to AbstractPrinterDao, so saving an
 * AbstractDeviceImpl through it gives a new device a DeviceId and default profile.
 */
package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.PeripheralEquipmentSwitchImpl;
import amadeus.common.DataAccessObject;

public final class PeripheralEquipmentSwitchDao extends AbstractPrinterDao implements DataAccessObject {
	private static PeripheralEquipmentSwitchDao instance = new PeripheralEquipmentSwitchDao();
	
	private PeripheralEquipmentSwitchDao() {
	}
	
	public static DataAccessObject getInstance() {
		return instance;
	}

	@Override
	protected String getEntityName() {
		return "PeripheralEquipmentSwitch";
	}

	@Override
	protected Class<?> getImplementationClass() {
		// AbstractPrinterDao.delete also loads the entity by this class before removing it.
		return PeripheralEquipmentSwitchImpl.class;
	}

	@Override
	protected String getTableName() {
		return "PeripheralEquipmentSwitches";
	}
}
