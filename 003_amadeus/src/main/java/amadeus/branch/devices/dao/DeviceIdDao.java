/*
 * Eager singleton that looks up DeviceId records by id through the application context's
 * persistence session.
 */
package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.DeviceId;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/** (Singleton Object) Data Access object for {@see amadeus.branch.devices.impl.DeviceId} */
public final class DeviceIdDao implements BusinessService {

	private static DeviceIdDao instance = new DeviceIdDao();
	
	private DeviceIdDao() {
	
	}
	
	public static DeviceIdDao getInstance() {
		return instance;
	}

	// Behaviours
	public DeviceId loadDeviceId(ApplicationContext appctx, int id) {

		// The id is bound as a named parameter, and a single result is expected and cast to
		// DeviceId.
		DeviceId devid = (DeviceId) appctx.getPersistencySession().createQuery("from DeviceId where id = :id").setParameter("id", id).uniqueResult();
		return devid;
	}

	
}
