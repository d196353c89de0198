/*
 * Gives data access for organizations themselves, which are read and written through the master
 * persistence session. One instance loads the list of all organizations when it is built. read,
 * readAll and getOrganization answer from that list, while save and delete write through the
 * master session and then update it. Saving a new organization also builds its schema, initializes
 * it, runs its updates and opens and closes an application context for it. readByName and
 * readByNumber query the master session on each call.
 */
package amadeus.common.dao;

import amadeus.biz.interpreter.impl.AbisDataImport;
import amadeus.biz.session.ServerCleanUpManager;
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
import amadeus.update.UpdateManager;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.List;
import java.util.Properties;

import javax.persistence.NoResultException;

import org.hibernate.Query;

public final class OrganizationDao implements DataAccessObject {

	/**
	 * Building the singleton runs the organizations field initializer, so loading this class
	 * queries the master database.
	 */
	private static final OrganizationDao INSTANCE = new OrganizationDao();
	
	public static DataAccessObject getInstance() {
		return INSTANCE;
	}
	
	private OrganizationDao() {
	}

	
	@Override
	public DomainObject newInstance(ApplicationContext appctx) {
		OrganizationImpl newOrganization = new OrganizationImpl();
		newOrganization.setOrganization(appctx.getOrganization());
		return (DomainObject)newOrganization;
	}

	@Override
	public boolean save(ApplicationContext appctx, DomainObject obj) {

		// Number 0 marks an organization with no number yet.
		if(obj.getNumber() == 0) {
			obj.setNumber(getNextAvailableNumber(appctx));
		}
		
		boolean isInsert = (obj.getId() == Integer.MIN_VALUE || obj.getId() == 0);

		// A new organization takes its negated number as id; for example, number 4 gives id -4.
		if(isInsert) {
			((AlterableDomainObject)obj).setId(-1 * obj.getNumber());
		}
		
	    PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();

	    session.beginTransaction();
		
		// Replaces the earlier guess: the setup work below runs only when no Organizations row
		// with this id exists yet.
		isInsert = session.createNativeQuery("SELECT id FROM Organizations WHERE id = :id").setParameter("id", Long.valueOf(obj.getId())).list().isEmpty();
		
		session.save(obj);
		
		session.commitTransaction();
		session.flush();
		ApplicationController.getInstance().closeMasterPersistencySession(session);
		// Only a real insert sets up the schema, initializes the organization and adds it to the
		// cached list; failures there are printed and false is returned.
		if(isInsert) {
			try {
				Organization o = (Organization)obj;
				// The schema is built for the organization's own persistence unit from its id,
				// number, name and type.
				DatabaseSchemaCreator.getInstance().setupSchema(o.getPuName(),o.getId(), o.getNumber(), o.getName(), o.getType());
			
				DatabaseSchemaCreator.getInstance().initializeOrganization(o.getPuName(),o.getId(), o.getType());
				UpdateManager.getInstance().executeOrganizationUpdates(o);
				ServerCleanUpManager.initAmadeusTimer();
				AbisDataImport.initialize();

                Properties sessionData = new Properties();
                sessionData.setProperty("org_id", String.valueOf(o.getId()));
                // Opens a context for the new organization id. If the context cannot resolve the
                // organization, it is given the saved object before the context is closed.
                ApplicationContext appctx2 = ApplicationController.getInstance().createApplicationContext(sessionData);
                if(appctx2.getOrganization() == null) {
                    ((AmadeusApplicationContext)appctx2).setOrganization(o);
                }
                ApplicationController.getInstance().closeApplicationContext(appctx2);
			
				// Added to the cached list only after every setup step succeeds; if a step throws,
				// the committed row stays but is not added.
				organizations.add(o);
			} catch(Exception exc) {
				exc.printStackTrace();
				return false;
			}
		} else {
			// An update replaces the cached entry with the same id; an id not found in the list is
			// not added.
			for(int i = 0; i < organizations.size(); i++) {
				if(organizations.get(i).getId() == obj.getId()) {
					organizations.set(i, (Organization)obj);
					break;
				}
			}
		}

		
		return true;
	}
	
	@Override
	public boolean delete(ApplicationContext appctx, DomainObject obj) {
		
		// Deletes the row in the organization's own persistence unit first, then the row in the
		// master session below.
		executeNativeQuery(((Organization)obj).getPuName(),"DELETE FROM Organizations WHERE id=" + obj.getId());
		
		PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
		
        session.beginTransaction();
        AmadeusPK pk = new AmadeusPK();
        pk.setAmadeusId(obj.getId());
        // The key uses the caller's organization id, not the id of the organization being deleted.
        pk.setAmadeusOrganizationId(appctx.getOrganizationId());
        DomainObject dob = (DomainObject)session.load(OrganizationImpl.class, pk);
        session.remove(dob);
        session.commitTransaction();

        ApplicationController.getInstance().closeMasterPersistencySession(session);
        
        for(Organization org : organizations) {
        	if(obj.getId() == org.getId()) {
        		// The break right after remove ends the for-each loop before its iterator can
        		// throw ConcurrentModificationException.
        		organizations.remove(org);
        		break;
        	}
        }
        
        return true;
	}

	/**
	 * Runs one update statement in its own transaction on the given persistence unit, then closes
	 * the session.
	 */
	private void executeNativeQuery(String persistenceUnit, String query) {
		PersistencySessionV2 session = ApplicationController.getInstance().getPersistencySession(persistenceUnit);
		
		session.beginTransaction();
		Query dbQuery = session.createNativeQuery(query);
		dbQuery.executeUpdate();
		session.commitTransaction();
		
		ApplicationController.getInstance().closePersistencySession(session);
	}
	
	@Override
	public DomainObject read(ApplicationContext appctx, int id) {
		return getOrganization(id);
	}
	
	@Override
	public DomainObject[] readAll(ApplicationContext appctx, DomainObject criteria) {
		// A snapshot of the cached list, with an array typed to OrganizationImpl.
		return organizations.toArray((DomainObject[])Array.newInstance(OrganizationImpl.class, organizations.size()));
	}
	
	@Override
	public DomainObject readByName(ApplicationContext appctx, String name) {
		try {
			PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
	
			DomainObject obj = (DomainObject)session.createQuery("from Organization o where o.name = :name",true).setParameter("name", name).uniqueResult();

			ApplicationController.getInstance().closeMasterPersistencySession(session);
			
			return obj;
		} catch (NoResultException exc) {
			return null;
		}
	}

	@Override
	public DomainObject readByNumber(ApplicationContext appctx, int number) {
		try {
			PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
			
			DomainObject obj = (DomainObject)session.createQuery("from Organization o where o.number = :number",true).setParameter("number", Integer.valueOf(number)).uniqueResult();

			ApplicationController.getInstance().closeMasterPersistencySession(session);
			
			return obj;
		} catch (NoResultException exc) {
			return null;
		}
	}

	/**
	 * Filled when the singleton is built; only save and delete change it afterwards.
	 */
	private List<Organization> organizations = getOrganizations();
	
	private List<Organization> getOrganizations() {
		PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
		List<Organization> list = session.createQuery("from Organization",true).list();
		ApplicationController.getInstance().closeMasterPersistencySession(session);
		return list;		
	}
	
	/**
	 * Linear scan of the cached list; returns null when no organization has the id.
	 */
	public Organization getOrganization(int id) {
		for(Organization org : organizations) {
			if(org.getId() == id) {
				return org;
			}
		}
		return null;
	}

	@Override
	public int getNextAvailableId(ApplicationContext applicationContext) {
		   try {
	            List<BigInteger> result =  applicationContext.getPersistencySession().
	                    createNativeQuery("SELECT s1.id + 1 as nextnumber FROM amadeus.Organizations s1 LEFT JOIN amadeus.Organizations s2 ON s1.id = s2.id - 1 WHERE s2.id IS NULL ORDER BY nextnumber ASC").
	                    setCacheable(false).list();
	            
	            
	            BigInteger nextnumber = (result.isEmpty() ? null : result.get(0));
	            return (nextnumber != null ? (nextnumber.intValue() > 0 ? nextnumber.intValue() : 1) : 1);
	        } catch (NoResultException exc) {
	            return 1;
	        }
	}
	
	@Override
	public int getNextAvailableNumber(ApplicationContext applicationContext) {
		   try {
	            List<BigInteger> result =  applicationContext.getPersistencySession().
	                    createNativeQuery("SELECT s1.number + 1 as nextnumber FROM amadeus.Organizations s1 LEFT JOIN amadeus.Organizations s2 ON s1.number = s2.number - 1 WHERE s2.number IS NULL ORDER BY nextnumber ASC").
	                    setCacheable(false).list();
	            
	            
	            BigInteger nextnumber = (result.isEmpty() ? null : result.get(0));
	            // No rows, or a result of 0 or less, gives 1.
	            return (nextnumber != null ? (nextnumber.intValue() > 0 ? nextnumber.intValue() : 1) : 1);
	        } catch (NoResultException exc) {
	            return 1;
	        }
	}
	

	public DomainObjectOverview getOverview(ApplicationContext applicationContext) {
        
        DomainObjectOverview o = new DomainObjectOverviewImpl();
        
        // Every row is included, with no exclusion of id or number 0; the casts expect Integer
        // columns.
        List<Object[]> objects = (List<Object[]>)applicationContext.getPersistencySession().createNativeQuery("SELECT id, number, name FROM amadeus.Organizations", true).list();

        if(objects != null) {
            for(Object[] e : objects) {
                o.add(new DomainObjectOverview.Entry(((Integer)e[0]).intValue(), ((Integer)e[1]).intValue(), (String)e[2]));
            }
        }
        
        return o;
    }

}
