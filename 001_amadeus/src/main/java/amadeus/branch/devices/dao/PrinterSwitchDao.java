/*
 * Maps printer switches to entity PrinterSwitch, class PrinterSwitchImpl and table PrinterSwitches
 * on the generic base, without the DeviceId and profile steps of AbstractPrinterDao.
 */
package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.PrinterSwitchImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class PrinterSwitchDao extends AbstractDataAccessObject implements DataAccessObject {
	private static PrinterSwitchDao instance = new PrinterSwitchDao();
	
	private PrinterSwitchDao() {
	}
	
	public static DataAccessObject getInstance() {
		return instance;
	}

	@Override
	protected String getEntityName() {
		return "PrinterSwitch";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return PrinterSwitchImpl.class;
	}

	@Override
	protected String getTableName() {
		return "PrinterSwitches";
	}
}
