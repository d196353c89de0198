/*
 * Binds the generic data access base to device profiles, naming the entity DeviceProfile, the
 * class DeviceProfileImpl and the table DeviceProfiles.
 */
package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.DeviceProfileImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * Collection of functions for DeviceProfile creation, modification and deletion within the database.
 * 
 * 
 */
public final class DeviceProfileDao extends AbstractDataAccessObject implements DataAccessObject {
	private static DeviceProfileDao instance = new DeviceProfileDao();
	
	private DeviceProfileDao() {
	}
	
	/**
	 * Returns the one shared instance typed as DataAccessObject, so callers see only that
	 * interface.
	 */
	public static DataAccessObject getInstance() {
		return instance;
	}

	@Override
	protected String getEntityName() {
		return "DeviceProfile";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return DeviceProfileImpl.class;
	}

	@Override
	protected String getTableName() {
		return "DeviceProfiles";
	}
}
