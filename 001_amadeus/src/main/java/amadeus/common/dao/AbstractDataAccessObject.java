/*
 * Gives the shared data access for entities stored per organization. Subclasses supply the
 * implementation class, entity name and table name, and the methods build HQL and native SQL from
 * them, with each query filtered by the context's organization. Objects carry both an id and a
 * visible number, and save fills in any that are missing and names an unnamed object after its
 * number. A static cache (organization → entity name → number → id) is filled lazily by
 * readByNumber and updated by save and delete. New ids come from MAX(id)+1, passed through a
 * static synchronized counter, and any call that takes at least 25 ms is written to the debug log.
 */
package amadeus.common.dao;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.DomainObject;
import amadeus.common.DomainObjectOverview;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.impl.AlterableDomainObject;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.DomainObjectOverviewImpl;
import amadeus.persistency.AmadeusPersistencyException;
import amadeus.persistency.PersistencySessionV2;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;

import org.hibernate.ObjectNotFoundException;

public abstract class AbstractDataAccessObject implements DataAccessObject {

	/**
	 * Calls that take at least this many milliseconds are logged at debug level.
	 */
	public static final int NOTIFICATION_TIME = 25;//ms

	/**
	 * Shared by every subclass and instance, so entries from different DAOs are kept apart by the
	 * entity-name level of the map.
	 */
	private static Map<Integer, Map<String, Map<Integer, Integer>>> numberCache = Collections.synchronizedMap(new HashMap<Integer, Map<String, Map<Integer, Integer>>>());
	
	protected abstract Class<?> getImplementationClass();
	protected abstract String getEntityName();
	protected abstract String getTableName();

	/**
	 * Creates the missing inner maps while holding the outer lock, so two threads cannot each
	 * install a fresh map and lose each other's entries. It must run before any
	 * numberCache.get(org).get(entity) chain, which would otherwise throw a NullPointerException
	 * on first use.
	 */
	private void initNumberCache(ApplicationContext appctx) {
		synchronized(numberCache) {
			if(!numberCache.containsKey(appctx.getOrganizationId())) {
				numberCache.put(appctx.getOrganizationId(), Collections.synchronizedMap(new HashMap<String, Map<Integer,Integer>>()));
			}
			if(!numberCache.get(appctx.getOrganizationId()).containsKey(getEntityName())) {
				numberCache.get(appctx.getOrganizationId()).put(getEntityName(), Collections.synchronizedMap(new HashMap<Integer, Integer>()));
			}
		}
	}
	
	public DomainObject newInstance(ApplicationContext appctx) {
		try {
			// Requires an accessible no-argument constructor; number -1 marks the object as not
			// yet numbered, and save checks for that.
			DomainObject object = (DomainObject)getImplementationClass().newInstance();
			((AlterableDomainObject)object).setOrganization(appctx.getOrganization());
			((AlterableDomainObject)object).setNumber(-1);
			return object;
		} catch (InstantiationException e) {
			throw new AmadeusConfigurationException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new AmadeusConfigurationException(e.getMessage(), e);
		}
	}

	/**
	 * Integer.MIN_VALUE marks an object that has no id yet; such an object is given the next id of
	 * its organization (getNextAvailableId) before it is saved.
	 */
	public boolean save(ApplicationContext appctx, DomainObject obj) {

	    boolean isNew = obj.getId() == Integer.MIN_VALUE;
	    if(obj.getId() == Integer.MIN_VALUE) {
	        ((AlterableDomainObject)obj).setId(getNextAvailableId(appctx));
	    }
	    
		// Any negative number, including the -1 set by newInstance, is replaced with the lowest
		// free number.
		if(obj.getNumber() < 0) {
			obj.setNumber(getNextAvailableNumber(appctx));
		}
		
		if(obj.getName() == null) {
			// For example, entity "Voucher" with number 7 gets the name "Voucher #7".
			obj.setName(getEntityName() + " #" + obj.getNumber());
		}
		
		long start = System.currentTimeMillis();
		
		appctx.getPersistencySession().save(obj);
		
		// The cache is updated only after the session save returns, so a save that throws leaves
		// the cache unchanged.
		initNumberCache(appctx);
		numberCache.get(appctx.getOrganizationId()).get(getEntityName()).put(obj.getNumber(), obj.getId());
		
		if(System.currentTimeMillis()-start >= NOTIFICATION_TIME) ApplicationController.getInstance().debug(getEntityName() + "/save: " + (System.currentTimeMillis()-start) + "ms");
		
		return true;
	}

	public boolean delete(ApplicationContext appctx, DomainObject obj) {
		try {
			
			long start = System.currentTimeMillis();
			
			initNumberCache(appctx);
			// The cache entry is dropped before the row is touched, so a later failure still
			// leaves it dropped.
			numberCache.get(appctx.getOrganizationId()).get(getEntityName()).remove(obj.getNumber());
			
			appctx.getPersistencySession().refresh(obj);
			appctx.getPersistencySession().evict(obj);
			appctx.getPersistencySession().remove(obj);
			
			if(System.currentTimeMillis()-start >= NOTIFICATION_TIME) ApplicationController.getInstance().debug(getEntityName() + "/delete: " + (System.currentTimeMillis()-start) + "ms");
			// Only AmadeusPersistencyException becomes false; other exceptions propagate to the
			// caller.
			return true;
		} catch (AmadeusPersistencyException exc) {
			return false;
		}
	}

	public DomainObject read(ApplicationContext appctx, int id) {
		
		try {
			DomainObject obj = null;
			
			// The key pairs the id with the current organization, so the same id in another
			// organization is never returned.
			AmadeusPK pk = new AmadeusPK();
			pk.setAmadeusId(id);
			pk.setAmadeusOrganizationId(appctx.getOrganizationId());
			
			long start = System.currentTimeMillis();
			
			obj = (DomainObject)appctx.getPersistencySession().load(getImplementationClass(), pk);
			
			if(System.currentTimeMillis()-start >= NOTIFICATION_TIME) ApplicationController.getInstance().debug(getEntityName() + "/load/id: " + (System.currentTimeMillis()-start) + "ms");
			return obj;
		} catch (NoResultException exc) {
			return null;
		}
	}

	public DomainObject[] readAll(ApplicationContext appctx, DomainObject criteria) {
		
		long start = System.currentTimeMillis();

		// All rows of this entity for the organization; the query result may be served from the
		// query cache.
		List<DomainObject> list = (List<DomainObject>)appctx.getPersistencySession().createQuery("from " + getEntityName() + " where organization_id = :organizationId").setParameter("organizationId", appctx.getOrganization().getId()).setCacheable(true).list();

		/*remove the dataset with id 0, which is not a real entry but a dummy entry*/
		for(int i = 0; i < list.size(); i++) {
			DomainObject obj = list.get(i);
			if(obj.getId() == 0) {
				list.remove(i);
				break;
			}
		}
		
		if(System.currentTimeMillis()-start >= NOTIFICATION_TIME) ApplicationController.getInstance().debug(getEntityName() + "/loadall: " + (System.currentTimeMillis()-start) + "ms");
		
		// The array's runtime type is the implementation class, so callers can cast it to that
		// concrete array type.
		return list.toArray((DomainObject[])Array.newInstance(getImplementationClass(), list.size()));
	}

	public DomainObject readByName(ApplicationContext appctx, String name) {
		try {
			long start = System.currentTimeMillis();
			DomainObject obj = (DomainObject)appctx.getPersistencySession().createQuery("from " + getEntityName() + " where name = :name and organization_id = :organizationId").setParameter("name", name).setParameter("organizationId", appctx.getOrganization().getId()).setCacheable(true).uniqueResult();
			
			if(System.currentTimeMillis()-start >= NOTIFICATION_TIME) ApplicationController.getInstance().debug(getEntityName() + "/load/name: " + (System.currentTimeMillis()-start) + "ms");
			return obj;
		} catch (NoResultException exc) {
			return null;
		}
	}

	public DomainObject readByNumber(ApplicationContext appctx, int number) {

		/**
		 * If this is the first read of an object by number, put all numbers for all objects of this entity
		 * in the cache.
		 */
		initNumberCache(appctx);
		// An empty map means "not loaded yet", so an organization with no rows repeats this bulk
		// query on every call.
		if(numberCache.get(appctx.getOrganizationId()).get(getEntityName()).isEmpty()) {

			List<Object[]> list = (List<Object[]>)appctx.getPersistencySession().
				createNativeQuery("SELECT id, number FROM " + getTableName() + " WHERE organization_id = :organizationId").
				setParameter("organizationId", appctx.getOrganizationId()).setCacheable(false).list();

			for(Object[] entry : list) {
				// entry[1] is the number and entry[0] the id; the casts expect the driver to
				// return Integer.
				numberCache.get(appctx.getOrganizationId()).get(getEntityName()).put((Integer)entry[1], (Integer)entry[0]);
			}
		}

		Integer id = numberCache.get(appctx.getOrganizationId()).get(getEntityName()).get(number);

		try {
			// On a cache miss, a single-row lookup by number runs and its id is cached.
			if(id == null) {
				List<List<Object>> list = appctx.getPersistencySession().
					executeJdbcQueryArray("SELECT id FROM " + getTableName() + " WHERE organization_id = " + appctx.getOrganizationId() + " AND number = " + number);

				if(list == null || list.isEmpty() || list.get(0) == null) {
					return null;
				} else {
					try {
						id = (Integer)list.get(0).get(0);
						numberCache.get(appctx.getOrganizationId()).get(getEntityName()).put(number, id);
					} catch(Exception exc) {
						exc.printStackTrace();
						return null;
					}
				}
			}

			DomainObject obj = read(appctx, id);

			// Guards against a stale cache: if the loaded object has a different number, this
			// entity's map is cleared so the next call reloads it, and this call returns null.
			if(obj != null && obj.getNumber() != number) {
				numberCache.get(appctx.getOrganizationId()).get(getEntityName()).clear();
				obj = null;
			}
			
			return obj;
		} catch (NoResultException exc) {
			return null;
		} catch(ObjectNotFoundException exc) {
			return null;
		}
	}

	public int getNextAvailableNumber(ApplicationContext appctx) {
		try {
			// For every number whose successor is unused, this yields that successor, in ascending
			// order. For example, numbers 0, 1, 2, 5 give 3 and 6, and 3 is chosen. A gap below
			// the smallest number is not found: numbers 2 and 3 give 4.
			List<BigInteger> result =  appctx.getPersistencySession().
				createNativeQuery("SELECT s1.number + 1 as nextnumber FROM " + getTableName() + " s1 LEFT JOIN " + getTableName() + " s2 ON s1.number = s2.number - 1 AND s1.organization_id = s2.organization_id WHERE s2.number IS NULL AND s1.number >= 0 AND s1.organization_id = :orgId ORDER BY nextnumber ASC").
				setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
			
			
			BigInteger nextnumber = (result.isEmpty() ? null : result.get(0));
			if(nextnumber != null && nextnumber.intValue() == 0 && result.size() > 1) {
				nextnumber = result.get(1);
			}
			// No rows, or a non-positive result, gives 1.
			return (nextnumber != null ? (nextnumber.intValue() > 0 ? nextnumber.intValue() : 1) : 1);
		} catch (NoResultException exc) {
			return 1;
		}
	}
	
	/**
	 * The last id handed out per table and organization, shared by all DAOs and entities.
	 */
	private static Map<String, Integer> lastIds = new HashMap<String, Integer>();

	/**
	 * The id for a new row of the table in the organization: next, its MAX(id)+1 as read, or the last
	 * id handed out here plus one when that is not lower, so two new rows saved before either is
	 * written do not receive the same id.
	 */
	public static synchronized int nextId(String table, int organizationId, int next) {
	    Integer lastId = lastIds.get(table + "/" + organizationId);
	    // Keys take the form "table/orgId". For example, if 10 was already handed out and
	    // MAX(id)+1 reads 10, this returns 11. If the last id handed out was 7, it returns 10.
	    int id = lastId != null && lastId >= next ? lastId + 1 : next;
	    lastIds.put(table + "/" + organizationId, id);
	    return id;
	}

	/**
	 * The next id of the table in the organization (nextId), its MAX(id)+1 read in a session of its
	 * own.
	 */
	public static int nextId(String table, int organizationId) {
	    // Opens a session on the organization's own persistence unit, found through the cached
	    // organization list, and closes it before the id is computed.
	    PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(((OrganizationDao) OrganizationDao.getInstance()).getOrganization(organizationId).getPuName());
	    List<BigInteger> result = ps.createNativeQuery("SELECT MAX(id) + 1 as nextnumber FROM " + table + " WHERE organization_id = :orgId")
	            .setParameter("orgId", organizationId).list();
	    ApplicationController.getInstance().closePersistencySession(ps);
	    // An empty table makes MAX(id) NULL, so 1 is used.
	    return nextId(table, organizationId, result.isEmpty() || result.get(0) == null ? 1 : result.get(0).intValue());
	}

	/**
	 * MAX(id)+1 for the organization, as nextId hands it out; it is 1 when the organization has no
	 * rows.
	 */
	public int getNextAvailableId(ApplicationContext appctx) {
	    try {
	        List<BigInteger> result =  appctx.getPersistencySession().
	                createNativeQuery("SELECT MAX(id) + 1 as nextnumber FROM " + getTableName() + " WHERE organization_id = :orgId").
	                setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
	        
	        
	        BigInteger nextnumber = (result.isEmpty() ? null : result.get(0));
	        if(nextnumber != null && nextnumber.intValue() == 0 && result.size() > 1) {
	            nextnumber = result.get(1);
	        }
	        // Non-positive values become 1, and the result still goes through nextId, so the
	        // in-memory last id can raise it.
	        return nextId(getTableName(), appctx.getOrganizationId(), nextnumber != null ? (nextnumber.intValue() > 0 ? nextnumber.intValue() : 1) : 1);
	    } catch (NoResultException exc) {
	        return nextId(getTableName(), appctx.getOrganizationId(), 1);
	    }
	}

	public DomainObjectOverview getOverview(ApplicationContext appctx) {
		
		DomainObjectOverview o = new DomainObjectOverviewImpl();
		
		long start = System.currentTimeMillis();
		
		List<Object[]> objects = null;
		try {
			// Rows with id 0 are excluded in SQL, and rows with number 0 are dropped in the loop
			// below. Any query failure prints a stack trace and yields an empty overview.
			objects = (List<Object[]>)appctx.getPersistencySession().createNativeQuery("SELECT id, number, name FROM " + getTableName() + " WHERE organization_id = :orgId AND id <> 0", false)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		} catch(Exception exc) {
			exc.printStackTrace();
		}

		if(objects != null) {
			for(Object[] e : objects) {
				if(((Integer)e[1]).intValue() != 0) {
					o.add(new DomainObjectOverview.Entry(((Integer)e[0]).intValue(), ((Integer)e[1]).intValue(), (String)e[2]));
				}
			}
		}
		
		if(System.currentTimeMillis()-start >= NOTIFICATION_TIME) ApplicationController.getInstance().debug(getEntityName() + "/overview: " + (System.currentTimeMillis()-start) + "ms");
		
		return o;
	}
	
}
