package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.PrinterDeviceImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * Collection of functions for PrinterDevice creation, modification and deletion within the database.
 * 
 */
public final class PrinterDeviceDao extends AbstractDataAccessObject implements DataAccessObject {
	/**
	 * Single shared instance; it uses only the generic DAO behaviour, not AbstractPrinterDao.
	 */
	private static PrinterDeviceDao instance = new PrinterDeviceDao();
	
	private PrinterDeviceDao() {
	}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	@Override
	protected String getEntityName() {
		return "PrinterDevice";
	}
	
	/* (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getImplementationClass()
	 */
	@Override
	protected Class<?> getImplementationClass() {
		return PrinterDeviceImpl.class;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	@Override
	protected String getTableName() {
		return "PrinterDevices";
	}
}
