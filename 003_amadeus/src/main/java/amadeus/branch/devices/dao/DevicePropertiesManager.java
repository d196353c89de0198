/*
 * Stores named string values for each organization, device and device class in the
 * DeviceProperties table, through one shared instance. save looks up an existing row with a query.
 * It then writes raw SQL through executeJdbcCommand: an INSERT whose id comes from getNextId, or
 * an UPDATE by the row's id. getNextId keeps the last id handed out for each organization in
 * memory. It asks the database for MAX(id)+1 only while no non-zero id is cached for that
 * organization.
 */
package amadeus.branch.devices.dao;

import amadeus.branch.devices.impl.DeviceProperties;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.BusinessService;
import amadeus.common.dao.OrganizationDao;
import amadeus.persistency.PersistencySessionV2;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.CacheMode;

public class DevicePropertiesManager implements BusinessService {

	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private static DevicePropertiesManager instance = new DevicePropertiesManager();
	
	/**
	 * Scratch value for getNextId, shared by all organizations and written only inside that
	 * synchronized method.
	 */
	private int id = 0;
	
	// Last id handed out per organization id.
	private final Map<Integer, Integer> lastIds = new HashMap<Integer, Integer>();
	
	private DevicePropertiesManager() {
    }
	
	public static DevicePropertiesManager getInstance() {
        return instance;
    }
	
	private DeviceProperties read(ApplicationContext appctx, int devId, String cname, String filename) {

		// uniqueResult gives null when no row matches the organization, device, class and name.
		DeviceProperties devid = (DeviceProperties) appctx.getPersistencySession().createQuery("from DeviceProperties where organization_id = :organizationId and device_id = :deviceId " +
			"and device_class = :classname and name = :fname").setParameter("organizationId", appctx.getOrganizationId())
			.setParameter("deviceId", devId).setParameter("classname", cname).setParameter("fname", filename).uniqueResult();

		return devid;
	}
	
	/**
	 * Only builds the object in memory; nothing is saved and the id keeps its default.
	 */
	public DeviceProperties newInstance(ApplicationContext appctx, int deviceId, String classnmame) {
		DeviceProperties devprop = new DeviceProperties();
		devprop.setOrganizationId(appctx.getOrganizationId());
		devprop.setDeviceId(deviceId);
		devprop.setClassName(classnmame);
		return devprop;
	}
	
	public List<DeviceProperties> loadDeviceProperties(ApplicationContext appctx, int deviceId, String classnmame) {
		// With the query cache off, each call reads the rows as they stand in the table.
		List<DeviceProperties> list = appctx.getPersistencySession().createQuery("from DeviceProperties where organization_id = :organizationId and device_id = :deviceId " +
				"and device_class = :classname").setParameter("organizationId", appctx.getOrganization().getId())
				.setParameter("deviceId" , deviceId).setParameter("classname", classnmame).setCacheable(false).setCacheMode(CacheMode.NORMAL).list();
		return list;
	}

	// Doubles backslashes and single quotes so a value can be placed inside an SQL string literal
	private static String escapeSql(String text) {
		// Example: O'Brien becomes O''Brien and a\b becomes a\\b; null stays null.
		return text == null ? null : text.replace("\\", "\\\\").replace("'", "''");
	}
		
	private boolean insert(ApplicationContext appctx, int devId, String cname, String filename, String value) {
		
		// The id is taken from getNextId before the row exists, so it depends on that method's
		// cached counter.
		String sqlstring = "INSERT INTO DeviceProperties (id, organization_id, device_id, device_class, name, value) VALUES(" + getNextId(appctx) + ", " + appctx.getOrganizationId() + ", " 
		                    + devId + ", '" + escapeSql(cname) + "', '" + escapeSql(filename) + "', '" + escapeSql(value) + "');";
		System.out.println(sqlstring);
		boolean ret = appctx.getPersistencySession().executeJdbcCommand(sqlstring);
		return ret;
	}
	
	public DeviceProperties save(ApplicationContext appctx, int devId, String cname, String filename, String value) {
		
		DeviceProperties devprop = read(appctx, devId, cname, filename);
		System.out.println(value);
		// Begins a transaction only when the caller has none open, and remembers that in ownTx.
		boolean ownTx= !appctx.getPersistencySession().isTransactionActive();
		if (ownTx) {
			appctx.getPersistencySession().beginTransaction();
		}
		// An id of 0 is treated like a missing row, so a new row is inserted.
		if (devprop == null || devprop.getId() == 0) {
			insert(appctx, devId, cname, filename, value);
			
		} else {
			update(appctx, devprop, value);
		}
		// Both branches flush, but only a transaction begun here is committed; a caller's
		// transaction stays open for the caller.
		if (ownTx) {
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().commitTransaction();
		} else {
			appctx.getPersistencySession().flush();
		}
		return null;		
	}
	
	private boolean update(ApplicationContext appctx, DeviceProperties devprop, String value) {
		
		StringBuilder sqlstring = new StringBuilder();
		sqlstring.append("update DeviceProperties set value = '");
		sqlstring.append(escapeSql(value));
		// The row is matched by its own id and the context's organization, not by device, class or
		// name.
		sqlstring.append("' where organization_id =");
		sqlstring.append(appctx.getOrganizationId());
		sqlstring.append(" and id = ");
		sqlstring.append(devprop.getId());
		System.out.println(sqlstring);
		return appctx.getPersistencySession().executeJdbcCommand(sqlstring.toString());
	}
	
	private synchronized int getNextId(ApplicationContext appctx) {
	
			// The cache is keyed by organization id, so each organization has its own sequence.
			Integer cached = lastIds.get(Integer.valueOf(appctx.getOrganizationId()));
			this.id = cached != null ? cached.intValue() : 0;
			if (this.id == 0) {
				
				// Uses a separate session for the organization's persistence unit and closes it as
				// soon as the query returns.
				PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(((OrganizationDao) OrganizationDao.getInstance()).getOrganization(appctx.getOrganizationId()).getPuName());
				List<BigInteger> result = ps
									.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM DeviceProperties s1 WHERE organization_id = :orgId")
									.setParameter("orgId", appctx.getOrganizationId()
								).list();
				
				ApplicationController.getInstance().closePersistencySession(ps);
								
				BigInteger nextId = result.isEmpty() ? null : result.get(0);
				// MAX over no rows gives NULL, so an organization's first id is 1. If the highest
				// id is 41, this call gives 42 and the next gives 43.
				this.id = nextId != null ? nextId.intValue() : 1;
				
			} else {
				this.id++;
			}
			lastIds.put(Integer.valueOf(appctx.getOrganizationId()), Integer.valueOf(this.id));
			return this.id;
		
	}

}
