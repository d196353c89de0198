/*
 * Data access for organizations themselves, stored through the master persistence session rather
 * than an organization's own. The singleton loads all organizations into an in-memory list when
 * constructed. read, readAll and getOrganization answer from that list, while save and delete
 * update it after writing to the database. A first insert also sets up and initializes the new
 * organization's schema. readByName and readByNumber query the master session directly, and id and
 * number generation search for the lowest gap across all organizations without filtering.
 */
package amadeus.common.dao;

import amadeus.common.AmadeusApplicationContext;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.DomainObject;
import amadeus.common.DomainObjectOverview;
import amadeus.common.Organization;
import amadeus.common.impl.AlterableDomainObject;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.DomainObjectOverviewImpl;
import amadeus.common.impl.OrganizationImpl;
import amadeus.persistency.PersistencySessionV2;
import amadeus.tools.DatabaseSchemaCreator;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.List;
import java.util.Properties;

import javax.persistence.NoResultException;

import org.hibernate.Query;

public final class OrganizationDao implements DataAccessObject {

   /**
    * Built during class initialization, and its constructor runs the organizations field
    * initializer, so creating it reads every organization from the master session.
    */
   private static final OrganizationDao INSTANCE = new OrganizationDao();

   public static DataAccessObject getInstance() {
      return INSTANCE;
   }

  private OrganizationDao() {}

 /**
  * The context's organization is set on the new object; save assigns the number when it is 0 and
  * the id when it is 0 or Integer.MIN_VALUE.
  */
 public DomainObject newInstance(ApplicationContext appctx) {
     OrganizationImpl newOrganization = new OrganizationImpl();
     newOrganization.setOrganization(appctx.getOrganization());
     return newOrganization;
 }

/**
 * A number of 0 gets the next free number. An id of Integer.MIN_VALUE or 0 becomes the negated
 * number; for example, number 4 gives id -4.
 */
public boolean save(ApplicationContext appctx, DomainObject obj) {
    if (obj.getNumber() == 0) {
      obj.setNumber(getNextAvailableNumber(appctx));
    }

    boolean isInsert = obj.getId() == Integer.MIN_VALUE || obj.getId() == 0; 
    if (isInsert) {
      ((AlterableDomainObject)obj).setId(-1 * obj.getNumber());
    }
    PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();

    session.beginTransaction();
    // Whether this is an insert is decided again from the database: true only when no
    // Organizations row has the id yet, checked before save writes one.
    isInsert = session.
        createNativeQuery("SELECT id FROM Organizations WHERE id = :id").setParameter("id", (long) obj.getId()).list().isEmpty();
    session.save(obj);
    session.commitTransaction();
    session.flush();
    ApplicationController.getInstance().closeMasterPersistencySession(session);

    // After a first insert the organization's schema is set up and initialized, a context is
    // opened and closed for it, and it is added to the cached list; failures are printed and false
    // is returned.
    if (isInsert) {
        try {
            Organization o = (Organization)obj;
            DatabaseSchemaCreator.getInstance().setupSchema(o.getPuName(), o.getId(), o.getNumber(), o.getName(), o.getType());
            DatabaseSchemaCreator.getInstance().initializeOrganization(o.getPuName(), o.getId(), o.getType());
            Properties sessionData = new Properties();
            sessionData.setProperty("org_id", String.valueOf(o.getId()));
            ApplicationContext appctx2 = ApplicationController.getInstance().createApplicationContext(sessionData);
            if (appctx2.getOrganization() == null) ((AmadeusApplicationContext)appctx2).setOrganization(o);
            ApplicationController.getInstance().closeApplicationContext(appctx2);
            organizations.add(o);            
        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    } else {
        // An update replaces the cached organization with the same id, so reads from the list see
        // the saved object.
        for (int i = 0; i < organizations.size(); i++) {
            if (organizations.get(i).getId() == obj.getId()) {
                organizations.set(i, (Organization)obj);
                break;
            }
        }
    }
    return true;
  }

 /**
  * Deletes the row through the organization's own persistence unit first. It then loads and
  * removes the entity in the master session, keyed by the object's id and the context's
  * organization id, and finally drops it from the cached list.
  */
 public boolean delete(ApplicationContext appctx, DomainObject obj) {
     executeNativeQuery(((Organization)obj).getPuName(), "DELETE FROM Organizations WHERE id=" + obj.getId());
     
     PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
     
     session.beginTransaction();
     AmadeusPK pk = new AmadeusPK();
     pk.setAmadeusId(obj.getId());
     pk.setAmadeusOrganizationId(appctx.getOrganizationId());
     DomainObject dob = (DomainObject) session.load(OrganizationImpl.class, pk);
     session.remove(dob);
     session.commitTransaction();
     ApplicationController.getInstance().closeMasterPersistencySession(session);
      // Breaking right after remove leaves the for-each loop before its iterator can detect the
      // modification and throw ConcurrentModificationException.
      for (Organization org : organizations) {
          if (obj.getId() == org.getId()) {
              organizations.remove(org);
              break;
          }
      }
     // Always returns true; exceptions from either session propagate.
     return true;
 }
 
 /**
  * Runs one update statement in its own transaction on a session opened for the given persistence
  * unit, then closes that session.
  */
 private void executeNativeQuery(String persistenceUnit, String query) {
     PersistencySessionV2 session = ApplicationController.getInstance().getPersistencySession(persistenceUnit);
     session.beginTransaction();
     Query dbQuery = session.createNativeQuery(query);
     dbQuery.executeUpdate();
     session.commitTransaction();
     ApplicationController.getInstance().closePersistencySession(session);
 }

/**
 * Served from the cached list, not the database; unknown ids yield null.
 */
public DomainObject read(ApplicationContext appctx, int id) {
    return getOrganization(id);
}

/**
 * Copies the cached list into an OrganizationImpl-typed array; the criteria are ignored.
 */
public DomainObject[] readAll(ApplicationContext appctx, DomainObject criteria) {
     return (DomainObject[]) organizations.toArray((DomainObject[]) Array.newInstance(OrganizationImpl.class, organizations.size()));
}

  /**
   * Looks up the name in the master session with uniqueResult; NoResultException yields null.
   */
  public DomainObject readByName(ApplicationContext appctx, String name) {
      try {
      PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
      DomainObject obj = (DomainObject)session.createQuery("from Organization o where o.name = :name", true).
      setParameter("name", name).uniqueResult();
      ApplicationController.getInstance().closeMasterPersistencySession(session);
      return obj;
      }
      catch (NoResultException exc) {
          return null;
      }
  }

  /**
   * Works like readByName, matching on number instead.
   */
  public DomainObject readByNumber(ApplicationContext appctx, int number) {
      try {
        PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
        DomainObject obj = (DomainObject)session.createQuery("from Organization o where o.number = :number", true).
        setParameter("number", number).uniqueResult();
        ApplicationController.getInstance().closeMasterPersistencySession(session);
        return obj;
      }
      catch (NoResultException exc) {
          return null;
      }
  }
  
  /**
   * Filled once, when the singleton is constructed; within this class only save and delete change
   * it.
   */
  private List<Organization> organizations = getOrganizations();
  
  private List<Organization> getOrganizations() {
      PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
      List<Organization> list = session.createQuery("from Organization", true).list();
      ApplicationController.getInstance().closeMasterPersistencySession(session);
      return list;
  }
  
  public Organization getOrganization(int id) {
      for (Organization org: organizations) {
          if (org.getId() == id)
              return org;
      }
      return null;
  }

	/**
	 * Returns the lowest id whose successor is unused in amadeus.Organizations, across all
	 * organizations. Example: ids 1, 2, 4 give 3. A non-positive or missing result gives 1.
	 */
	public int getNextAvailableId(ApplicationContext appctx) {
		try {
			List<BigInteger> result = appctx.getPersistencySession()
					.createNativeQuery("SELECT s1.id + 1 as nextnumber FROM amadeus.Organizations s1 LEFT JOIN "
							+ "amadeus.Organizations s2 ON s1.id = s2.id - 1 " + "WHERE s2.id IS NULL "
							+ "ORDER BY nextnumber ASC").setCacheable(false).list();
			BigInteger nextnumber = result.isEmpty() ? null : (BigInteger) result.get(0);

			return nextnumber != null ? (nextnumber.intValue() > 0 ? nextnumber.intValue() : 1) : 1;
		} catch (NoResultException exc) {
			return 1;
		}
	}

/**
 * Runs the same gap search on number: numbers 1, 2, 3 give 4, and an empty table gives 1.
 */
public int getNextAvailableNumber(ApplicationContext appctx) {
    try {
        List<BigInteger> result = appctx.getPersistencySession().createNativeQuery(
                "SELECT s1.number + 1 as nextnumber FROM amadeus.Organizations s1 LEFT JOIN "+
                "amadeus.Organizations s2 ON s1.number = s2.number - 1 " +
                "WHERE s2.number IS NULL ORDER BY nextnumber ASC")
                .setCacheable(false).list();
        BigInteger nextnumber = result.isEmpty() ? null : (BigInteger)result.get(0);
        
        return nextnumber != null ? (nextnumber.intValue() > 0 ? nextnumber.intValue() : 1) : 1;
    } catch (NoResultException exc) {
        return 1;
    }
}
/**
 * Lists id, number and name of every organization row, with no filtering.
 */
public DomainObjectOverview getOverview(ApplicationContext appctx) {
    DomainObjectOverview o = new DomainObjectOverviewImpl();
    List<Object[]> objects = appctx.getPersistencySession().createNativeQuery("SELECT id, number, name FROM " +
        "amadeus.Organizations",true).list();
    if (objects != null) 
      for(Object[] e : objects) 
        o.add(new DomainObjectOverview.Entry(((Integer)e[0]).intValue(),((Integer)e[1]).intValue(),(String)e[2]));
    return o;
}

}
