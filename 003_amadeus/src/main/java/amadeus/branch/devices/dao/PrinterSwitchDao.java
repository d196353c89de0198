/*
 * Eager singleton DAO for PrinterSwitchImpl that only names its entity, implementation class and
 * table for the generic AbstractDataAccessObject. Its persistence therefore follows that base
 * class and not AbstractPrinterDao.
 */
package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.PrinterSwitchImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/** (Singleton Object) Data Access object for {@see amadeus.branch.devices.impl.PrinterSwitchImpl} */
public final class PrinterSwitchDao extends AbstractDataAccessObject implements DataAccessObject {

	private static PrinterSwitchDao instance = new PrinterSwitchDao();
	
	private PrinterSwitchDao() {
	
	}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	// Behaviours
	@Override
	protected String getEntityName() {	return "PrinterSwitch";	}

	@Override
	protected Class<?> getImplementationClass() {
		return PrinterSwitchImpl.class;
	}

	/**
	 * Plural table name, kept distinct from the entity name above.
	 */
	protected String getTableName() {
		return "PrinterSwitches";
	}

}
