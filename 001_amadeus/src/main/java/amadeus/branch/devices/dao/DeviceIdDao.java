package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.DeviceId;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * Manages the DeviceId table.
 * 
 */
public final class DeviceIdDao implements BusinessService {
	private static DeviceIdDao instance = new DeviceIdDao();
	
	private DeviceIdDao() {
	}
	
	public static DeviceIdDao getInstance() {
		return instance;
	}
	
	/**
	 * Load the deviceid table to find the device id for a device.
	 * 
	 * @param id what you think the deviceid is.
	 * @return The deviceid from the device 
	 */
 	public DeviceId loadDeviceId(ApplicationContext appctx, int id) {
 		// Returns null when no DeviceId row has this id.
 		DeviceId devid =
 			(DeviceId) appctx.getPersistencySession().createQuery("from DeviceId where id = :id")
 				.setParameter("id", id).uniqueResult();
		
 		return devid;
 	}

}
