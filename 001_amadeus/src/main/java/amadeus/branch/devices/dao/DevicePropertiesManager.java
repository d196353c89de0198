/*
 * Stores named property values per organization, device id and device class. save looks up the row
 * with read and, in the caller's or its own transaction, either rewrites its value with an SQL
 * update or adds a row with an SQL insert whose id comes from getNextId. getNextId keeps the last
 * id handed out per organization in lastIds, seeding it once from the database maximum and
 * counting up in memory afterwards. loadDeviceProperties lists the rows of one device and class,
 * and newInstance only builds an unsaved object.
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

/**
 * Class to manage the device properties
 * 
 * 
 */
public class DevicePropertiesManager implements BusinessService {
	
	private static DevicePropertiesManager instance = new DevicePropertiesManager();

	/**
	 * Last id handed out for DeviceProperties rows of the organization of the latest call; 0 means
	 * it has not yet been read from the database.
	 */
	private int id = 0;

	/**
	 * Last id handed out per organization id.
	 */
	private final Map<Integer, Integer> lastIds = new HashMap<Integer, Integer>();

	private DevicePropertiesManager() {
		// Nothing goes in the constructor. 
	}

	public static DevicePropertiesManager getInstance() {
		return instance;
	}
	
	/**
	 * Matches on organization, device, class and name; uniqueResult gives null when no row
	 * matches.
	 */
	private DeviceProperties read(ApplicationContext appctx, int devId, String cname, String filename) {
 		DeviceProperties devid =
 			(DeviceProperties) appctx.getPersistencySession().createQuery("from DeviceProperties where organization_id = :organizationId and device_id = :deviceId and device_class = :classname and name = :fname")
 				.setParameter("organizationId", Integer.valueOf(appctx.getOrganizationId()))
 				.setParameter("deviceId", devId)
 				.setParameter("classname", cname)
 				.setParameter("fname", filename)
 				.uniqueResult();
		
 		return devid;
	}
	
	/**
	 * Builds the object in memory only; no id or name is set and nothing is written.
	 */
	public DeviceProperties newInstance(ApplicationContext appctx, int deviceId, String classnmame) {
		DeviceProperties devprop = new DeviceProperties();
		devprop.setOrganizationId(appctx.getOrganizationId());
		devprop.setDeviceId(deviceId);
		devprop.setClassName(classnmame);
		
		return devprop;
	}
	
	/**
	 * Takes the organization from getOrganization().getId(); the query result cache is switched
	 * off for this list.
	 */
	public List<DeviceProperties> loadDeviceProperties(ApplicationContext appctx, int deviceId, String classnmame) {
		List<DeviceProperties> list =
 			(List<DeviceProperties>) appctx.getPersistencySession().createQuery("from DeviceProperties where organization_id = :organizationId and device_id = :deviceId and device_class = :classname")
 				.setParameter("organizationId", appctx.getOrganization().getId())
 				.setParameter("deviceId", deviceId)
 				.setParameter("classname", classnmame)
 				.setCacheable(false) 
 				.setCacheMode(CacheMode.NORMAL) 
 				.list();
		return list;
	}
	
	// Escapes backslashes and single quotes so the value can be used inside an SQL string literal.
	private static String escape(String text) {
		// A value like O'Neil becomes O''Neil and C:\temp C:\\temp, so it stays one SQL literal and
		// reads back as given; null passes through as null.
		return text == null ? null : text.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * The id is drawn before the statement runs, so the per-organization counter moves on even if
	 * the insert fails.
	 */
	private boolean insert(ApplicationContext appctx, int devId, String cname, String filename, String value) {
		String sqlstring = "INSERT INTO DeviceProperties (id, organization_id, device_id, device_class, name, value) VALUES(" + 
					getNextId(appctx) + ", " +
					appctx.getOrganizationId() + ", " +
					devId + ", '" +
					escape(cname) + "', '" +
					escape(filename) + "', '" +
					escape(value) + "');";
		System.out.println(sqlstring);
		boolean ret = appctx.getPersistencySession().executeJdbcCommand(sqlstring);
		return ret;
	}
	
	/**
	 * Always returns null, in both the update and the insert branch.
	 */
	public DeviceProperties save(ApplicationContext appctx, int devId, String cname, String filename, String value) {
		DeviceProperties devprop = read(appctx, devId, cname, filename);
		
		System.out.println(value);
		
		boolean ownTx = ! appctx.getPersistencySession().isTransactionActive();
		if (ownTx) appctx.getPersistencySession().beginTransaction();
		
		// A row counts as existing only when read found one with a nonzero id; otherwise a new row
		// is inserted.
		if (devprop != null && devprop.getId()!= 0) {
			update(appctx, devprop, value);
		} else {
			insert(appctx, devId, cname, filename, value);
		}
		
		// The session is flushed in both cases, but committed only when the transaction was begun
		// here.
		if (ownTx) {
			appctx.getPersistencySession().flush(); 
			appctx.getPersistencySession().commitTransaction(); 
		}else {  
			appctx.getPersistencySession().flush(); 
		}
		return null;
	}
	
	/**
	 * The where clause matches both organization and row id, so a row belonging to another
	 * organization is never changed.
	 */
	private boolean update(ApplicationContext appctx, DeviceProperties devprop, String value) {
		
		StringBuilder sqlstring = new StringBuilder();
		sqlstring.append("update DeviceProperties set value = '").append(escape(value)).append("' ");
		sqlstring.append("where organization_id =").append(appctx.getOrganizationId());
		sqlstring.append(" and id = ").append(devprop.getId());
		System.out.println(sqlstring);
		return appctx.getPersistencySession().executeJdbcCommand(sqlstring.toString());
	}
	
	/**
	 * Synchronized on the shared instance, so two calls cannot read and advance the same cached
	 * value at once.
	 */
	private synchronized int getNextId(ApplicationContext appctx) {
		Integer cached = lastIds.get(Integer.valueOf(appctx.getOrganizationId()));
		// No entry for the organization and a cached 0 are both treated as not yet read.
		id = cached != null ? cached.intValue() : 0;
		// first time - read max id from db
		if(id == 0) {
			
			// Opens a separate session on the organization's persistence unit and closes it once
			// the maximum is read.
			PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(
	 				((OrganizationDao)OrganizationDao.getInstance()).getOrganization(appctx.getOrganizationId()).getPuName());
			
			// If the highest id stored for the organization is 41, the query gives 42, which is
			// cached and returned; the next call returns 43 without asking the database.
			List<BigInteger> ret = (List<BigInteger>) ps
					.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber " +
					"FROM DeviceProperties s1 WHERE organization_id = :orgId")
					.setParameter("orgId", appctx.getOrganizationId()).list();

						
			ApplicationController.getInstance().closePersistencySession(ps);
			BigInteger nextId = ret.isEmpty() ? null : ret.get(0);
			// With no rows MAX gives NULL, and an empty list is handled the same way; both start
			// the counter at 1.
			id = nextId != null ? nextId.intValue() : 1;
		}else {
			// other times - increment currently cached id
			id++;
		}
		// Storing the value after every call sends the next call for this organization down the
		// increment branch.
		lastIds.put(Integer.valueOf(appctx.getOrganizationId()), Integer.valueOf(id));
		return id;
	}
	
}
