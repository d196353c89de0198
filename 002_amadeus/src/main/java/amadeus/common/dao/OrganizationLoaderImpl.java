/*
 * Singleton that resolves organizations for callers: by id from OrganizationDao's in-memory list,
 * and by number or name through a query on the master persistence session. A query that finds no
 * row prints the NoResultException and returns null.
 */
package amadeus.common.dao;

import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.common.OrganizationLoader;
import amadeus.persistency.PersistencySessionV2;

import javax.persistence.NoResultException;

public final class OrganizationLoaderImpl implements OrganizationLoader {

	private static OrganizationLoader instance = new OrganizationLoaderImpl();

	private OrganizationLoaderImpl() {
	}

	public static OrganizationLoader getInstance() {
		return instance;
	}

	/**
	 * No database access; returns null when the id is not in the cached list.
	 */
	public Organization loadById(int id) {
		return ((OrganizationDao)OrganizationDao.getInstance()).getOrganization(id);
	}


	/**
	 * The master session is closed after the catch, and the result stays null when no organization
	 * matches.
	 */
	public Organization loadByNumber(int number) {
		PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
		Organization organization = null;

		try {
		    organization = (Organization) session.createQuery("from Organization where number = :number", true).setParameter(
		        "number", number).uniqueResult();
		}
		catch (NoResultException exc) {
		    exc.printStackTrace();
		}
		ApplicationController.getInstance().closeMasterPersistencySession(session);
		return organization;
	}

	public Organization loadByName(String name) {
	    PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
	    Organization organization = null;

	    try {
	        organization = (Organization) session.createQuery("from Organization where name = :name", true).setParameter(
	            "name", name).uniqueResult();
	    }
	    catch (NoResultException exc) {
	        exc.printStackTrace();
	    }
	    finally {
	        // Closing in finally releases the session whatever the query does.
	        ApplicationController.getInstance().closeMasterPersistencySession(session);
	    }
	    return organization;
	}

}
