/*
 * Generic data access for entities scoped to an organization: subclasses supply an entity name, a
 * table name and an implementation class, and every query filters on the context's organization.
 * Saving assigns a missing id from MAX(id)+1, passed through nextId; a missing number from the
 * lowest gap in the numbering; and a default name. It then records the number→id pair in a static
 * cache shared by all subclasses. readByNumber resolves numbers through that cache, filling it on
 * first use per organization and entity, and falls back to SQL on a miss. Each timed operation
 * logs a debug line when it takes NOTIFICATION_TIME ms or longer.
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
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.NoResultException;

import org.hibernate.ObjectNotFoundException;

public abstract class AbstractDataAccessObject implements DataAccessObject {
    /**
     * Threshold in milliseconds: an operation lasting 25 ms or more is reported through
     * ApplicationController's debug output.
     */
    public static final int NOTIFICATION_TIME = 25;

    /**
     * Maps organization id to entity name to number to id. It is static, so every subclass shares
     * it, with one inner map per entity name. Callers must run initNumberCache before chaining get
     * calls, or the lookups return null.
     */
    private static Map<Integer, Map<String, Map<Integer, Integer>>> numberCache =
            new ConcurrentHashMap<Integer, Map<String, Map<Integer, Integer>>>();

    protected abstract Class<?> getImplementationClass();

    protected abstract String getEntityName();
    
    protected abstract String getTableName();
    
    /**
     * Creates the organization's map and the entity's synchronized number map when absent.
     * computeIfAbsent keeps existing entries, so repeated calls never reset the cache.
     */
    private void initNumberCache(ApplicationContext appctx) {
        numberCache.computeIfAbsent(appctx.getOrganizationId(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(getEntityName(), k -> Collections.synchronizedMap(new HashMap<>()));
    }
    
    /**
     * Instantiates the implementation class by reflection. Number -1 marks the object as
     * unnumbered, so save assigns one; reflection failures become AmadeusConfigurationException.
     */
    public DomainObject newInstance(ApplicationContext appctx) {
        try {
            DomainObject object = (DomainObject) getImplementationClass().newInstance();
            ((AlterableDomainObject) object).setOrganization( appctx.getOrganization());
            ((AlterableDomainObject) object).setNumber( -1);
            return object;
        }
        catch (InstantiationException e) {
            throw new AmadeusConfigurationException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new AmadeusConfigurationException(e.getMessage(), e);
        }
    }

    /**
     * An id of Integer.MIN_VALUE marks an unsaved object, and only then is an id fetched. A
     * negative number, as set by newInstance, gets the next free one. Example: number 7 with
     * entity name Item and no name gives the name "Item #7". The number→id pair is cached after
     * the session save, so readByNumber finds it without a query.
     */
    public boolean save(ApplicationContext appctx, DomainObject obj) {
        boolean isNew = obj.getId()==Integer.MIN_VALUE;
        if (obj.getId()==Integer.MIN_VALUE) ((AlterableDomainObject) obj).setId(this.getNextAvailableId(appctx));
        if (obj.getNumber() < 0) obj.setNumber(getNextAvailableNumber(appctx));
        if (obj.getName() == null)
            obj.setName(getEntityName() + " #" + obj.getNumber());

        long start = System.currentTimeMillis();
        appctx.getPersistencySession().save(obj);
        initNumberCache(appctx);
        numberCache.get(appctx.getOrganizationId()).get(getEntityName()).put(obj.getNumber(), obj.getId());
        if (System.currentTimeMillis() - start >= NOTIFICATION_TIME)
            ApplicationController.getInstance().debug(getEntityName() + "/save: "
                    + (System.currentTimeMillis() - start) + "ms");
        return true;
    }

    /**
     * Drops the number from the cache before touching the session. refresh reloads the state,
     * evict detaches the object and remove deletes it. An AmadeusPersistencyException yields
     * false, with the cache entry already removed.
     */
    public boolean delete(ApplicationContext appctx, DomainObject obj) {
        try {
            long start = System.currentTimeMillis();
            initNumberCache(appctx);
            numberCache.get(appctx.getOrganizationId()).get(getEntityName()).remove(obj.getNumber());
            appctx.getPersistencySession().refresh(obj);
            appctx.getPersistencySession().evict(obj);
            appctx.getPersistencySession().remove(obj);
            if (System.currentTimeMillis() - start >= NOTIFICATION_TIME)
                ApplicationController.getInstance().debug(getEntityName() + "/delete: "
                        + (System.currentTimeMillis() - start) + "ms");
            return true;
        } catch (AmadeusPersistencyException exc) {
            return false;
        }
    }

    /**
     * Loads by the composite key of id and the context's organization id; NoResultException yields
     * null.
     */
    public DomainObject read(ApplicationContext appctx, int id) {
        try {
            DomainObject obj = null;
            AmadeusPK pk = new AmadeusPK();
            pk.setAmadeusId(id);
            pk.setAmadeusOrganizationId(appctx.getOrganizationId());
            long start = System.currentTimeMillis();
            obj = (DomainObject) appctx.getPersistencySession().load(getImplementationClass(), pk);
            if (System.currentTimeMillis() - start >= NOTIFICATION_TIME)
                ApplicationController.getInstance().debug(getEntityName() + "/load/id: "
                        + (System.currentTimeMillis() - start) + "ms");
            return obj;
        } catch (NoResultException exc) {
            return null;
        }
    }

    public DomainObject[] readAll(ApplicationContext appctx, DomainObject criteria) {
        long start = System.currentTimeMillis();
        List<DomainObject> list = appctx.getPersistencySession().
                createQuery("from " + getEntityName() + " where organization_id = :organizationId")
                .setParameter("organizationId", appctx.getOrganization().getId()).
                setCacheable(true).list();
        // Drops the first element with id 0 and stops, so at most one such entry is removed.
        for (int i = 0; i < list.size(); i++) {
            DomainObject obj = (DomainObject) list.get(i);
            if (obj.getId() == 0) {
                list.remove(i);
                break;
            }
        }
        if (System.currentTimeMillis() - start >= NOTIFICATION_TIME)
            ApplicationController.getInstance().debug(getEntityName() + "/loadall: "
                    + (System.currentTimeMillis() - start) + "ms");
        // Array.newInstance gives the array the implementation class as its component type, so
        // callers can cast it to that class's array type.
        return (DomainObject[]) list.toArray((DomainObject[]) Array.newInstance(getImplementationClass(), list.size()));
    }

    /**
     * Matches the name within the organization through uniqueResult; NoResultException yields
     * null.
     */
    public DomainObject readByName(ApplicationContext appctx, String name) {
        try {
            long start = System.currentTimeMillis();
            DomainObject obj = (DomainObject) (appctx.getPersistencySession().
                    createQuery("from " + getEntityName() + " where name = :name and organization_id = :organizationId")
                    .setParameter("name", name).setParameter("organizationId", appctx.getOrganization().getId())
                    .setCacheable(true).uniqueResult());
            if (System.currentTimeMillis() - start >= NOTIFICATION_TIME)
                ApplicationController.getInstance().debug(getEntityName() + "/load/name: "
                        + (System.currentTimeMillis() - start) + "ms");
            return obj;
        } catch (NoResultException exc) {
            return null;
        }
    }

  public DomainObject readByNumber(ApplicationContext appctx, int number) {
    initNumberCache(appctx);
    // An empty entity map is filled with every number→id pair of the organization in one native
    // query; column 0 holds the id and column 1 the number.
    if (numberCache.get(appctx.getOrganizationId()).get(getEntityName()).isEmpty()) {
      List<Object[]> list = appctx.getPersistencySession().
          createNativeQuery("SELECT id, number FROM " + getTableName() + " WHERE organization_id = :organizationId").
          setParameter("organizationId", appctx.getOrganizationId()).setCacheable(false).list();
      for (Object[] entry : list)
        numberCache.get(appctx.getOrganizationId()).get(getEntityName()).put((Integer)entry[1], (Integer)entry[0]);
    }
    Integer id = numberCache.get(appctx.getOrganizationId()).get(getEntityName()).get(number);
    try {
      // On a cache miss the id is looked up directly. No row gives null, and a found id is cached
      // for the next call.
      if (id == null) {
          List<List<Object>> list = appctx.getPersistencySession().
              executeJdbcQueryArray("SELECT id FROM " + getTableName() + " WHERE organization_id = " +
              appctx.getOrganizationId() + " AND number = " + number);
          if (list == null || list.isEmpty() || list.get(0) == null)
            return null;
          else {
            try {
              id = (Integer)list.get(0).get(0);
              numberCache.get(appctx.getOrganizationId()).get(getEntityName()).put(number, id);  
            }
            catch (Exception exc) {
              exc.printStackTrace();
              return null;
            }
          }
      }
      DomainObject obj = (DomainObject)read(appctx, id);
      // If the loaded object's number differs from the one requested, the cache is stale: the
      // whole entity map is cleared so the next call reloads it, and null is returned.
      if (obj != null && obj.getNumber() != number) {
        numberCache.get(appctx.getOrganizationId()).get(getEntityName()).clear();
        obj = null;
      }
      return obj;
    }
    catch (NoResultException exc) {
      return null;
    }
    catch (ObjectNotFoundException exc2) {
      return null;
    }
  }

    /**
     * Finds numbers whose successor is unused and returns the smallest successor. Example: numbers
     * 1, 2, 3, 5 give candidates 4 and 6, so 4 is returned. Numbers 3, 4 give 5, since gaps below
     * the lowest number are not found. No rows for the organization yields 1.
     */
    public int getNextAvailableNumber(ApplicationContext appctx) {
        try {
            List<BigInteger> result = appctx.getPersistencySession().createNativeQuery(
                    "SELECT s1.number + 1 as nextnumber FROM " + getTableName() + " s1 LEFT JOIN "+
                    getTableName() + " s2 ON s1.number = s2.number - 1 AND s1.organization_id = s2.organization_id " +
                    "WHERE s2.number IS NULL AND s1.number >= 0 AND s1.organization_id = :orgId ORDER BY nextnumber ASC") 
                    .setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
            BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
            // A first candidate of 0 is passed over in favour of the second, and any non-positive
            // result becomes 1.
            if (nextnumber != null && nextnumber.intValue() == 0 && result.size() > 1) {
              nextnumber = result.get(1);
            }
            return nextnumber != null ? (nextnumber.intValue() > 0 ? nextnumber.intValue() : 1) : 1;
        } catch (NoResultException exc) {
            return 1;
        }
    }

    /**
     * The last id handed out per table and organization, shared by all DAOs and entities.
     */
    private static Map<String, Integer> lastIds = new HashMap<String, Integer>();

    /**
     * The id for a new row of the table in the organization: next, its MAX(id)+1 as read, or the
     * last id handed out here plus one when that is not lower, so two new rows saved before either
     * is written do not receive the same id.
     */
    public static synchronized int nextId(String table, int organizationId, int next) {
        // The key combines table and organization id. Example: MAX(id)+1 reads 8 while 9 was
        // handed out before; 9 >= 8, so 10 is returned and stored. A later read of 12 exceeds the
        // stored 10 and is used as is.
        Integer lastId = lastIds.get(table + "/" + organizationId);
        int id = lastId != null && lastId >= next ? lastId + 1 : next;
        lastIds.put(table + "/" + organizationId, id);
        return id;
    }

    /**
     * The next id of the table in the organization (nextId), its MAX(id)+1 read in a session of its
     * own.
     */
    public static int nextId(String table, int organizationId) {
        // A separate session on the organization's persistence unit, found through
        // OrganizationDao's cache, is opened and closed around the query.
        PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(((OrganizationDao) OrganizationDao.getInstance()).getOrganization(organizationId).getPuName());
        List<BigInteger> result = ps.createNativeQuery("SELECT MAX(id) + 1 as nextnumber FROM " + table + " WHERE organization_id = :orgId")
                .setParameter("orgId", organizationId).list();
        ApplicationController.getInstance().closePersistencySession(ps);
        // A null MAX, as with no rows, starts at 1.
        return nextId(table, organizationId, result.isEmpty() || result.get(0) == null ? 1 : result.get(0).intValue());
    }

    /**
     * Returns highest id plus one within the organization, as nextId hands it out, or 1 when the
     * table has no rows for it.
     */
    public int getNextAvailableId(ApplicationContext appctx) {
        try {
            List<BigInteger> result = appctx.getPersistencySession().createNativeQuery(
                "SELECT MAX(id) + 1 as nextnumber FROM " + getTableName() + " " +
                "WHERE organization_id = :orgId").setParameter("orgId", appctx.getOrganizationId()). 
                setCacheable(false).list();
            // The query yields one row; a null or non-positive value becomes 1 before reaching
            // nextId.
            BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
            if (nextnumber != null && nextnumber.intValue() == 0 && result.size() > 1) {
              nextnumber = result.get(1);
            }
            return nextId(getTableName(), appctx.getOrganizationId(), nextnumber != null ? (nextnumber.intValue() > 0 ? nextnumber.intValue() : 1) : 1);
        } catch (NoResultException exc) {
            // Without a result, nextId still prevents handing out an id twice, starting from 1.
            return nextId(getTableName(), appctx.getOrganizationId(), 1);
        }
    }

    /**
     * Lists id, number and name of the organization's rows. Rows with id 0 are excluded by the
     * query and rows with number 0 by the loop. A query failure is printed and leaves the overview
     * empty.
     */
    public DomainObjectOverview getOverview(ApplicationContext appctx) {
        DomainObjectOverview o = new DomainObjectOverviewImpl();
        long start = System.currentTimeMillis();
        List<Object[]> objects = null;
        try {
        objects = appctx.getPersistencySession().createNativeQuery(
                "SELECT id, number, name FROM " + getTableName() + " WHERE organization_id = :orgId AND id <> 0",
                false).setParameter("orgId", appctx.getOrganizationId()).list();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        if (objects != null)
            for (Object[] e : objects)
                if(((Integer)e[1]) != 0)
                  o.add(new DomainObjectOverview.Entry(((Integer) e[0]).intValue(),
                        ((Integer) e[1]).intValue(), (String) e[2]));
        if (System.currentTimeMillis() - start >= NOTIFICATION_TIME)
            ApplicationController.getInstance().debug(getEntityName() + "/overview: "
                    + (System.currentTimeMillis() - start) + "ms");
        return o;
    }

}
