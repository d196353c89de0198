/*
 * Eager singleton DAO for DeviceProfileImpl that plugs the entity name, implementation class and
 * table name into the generic AbstractDataAccessObject. getInstance exposes it only as a
 * DataAccessObject.
 */
package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.DeviceProfileImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * (Singleton Object) Data Access object for
 * {@code amadeus.branch.devices.impl.DeviceProfileImpl}.
 * 
 * @see PrinterSwitchDao
 */
public final class DeviceProfileDao extends AbstractDataAccessObject implements DataAccessObject {
	private static DeviceProfileDao instance = new DeviceProfileDao();

	private DeviceProfileDao() {

	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	// Behaviours
	@Override
	protected String getEntityName() {
		// Singular entity name, kept distinct from the plural table name below.
		return "DeviceProfile";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return DeviceProfileImpl.class;
	}

	protected String getTableName() {
		return "DeviceProfiles";
	}

}
