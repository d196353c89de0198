/*
 * Resolves Organization objects by id, number or name through one eagerly created shared instance.
 * Id lookups go to the organization DAO. Number and name lookups run an HQL query on the master
 * persistency session borrowed from the application controller, then hand that session back to it.
 * When the query finds no row, the NoResultException is printed and the method returns null.
 */
package amadeus.common.dao;

import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.common.OrganizationLoader;
import amadeus.persistency.PersistencySessionV2;

import javax.persistence.NoResultException;

/**
 * Loader for Organizations by id, number or name.
 */
public final class OrganizationLoaderImpl implements OrganizationLoader {

	private static OrganizationLoader instance = new OrganizationLoaderImpl();

	private OrganizationLoaderImpl() {
	}

	/**
	 * Retrieve instance of this singleton class.
	 * @return the only instance of this class.
	 */
	public static OrganizationLoader getInstance() {
		return OrganizationLoaderImpl.instance;
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.common.OrganizationLoader#loadById(int)
	 */
	public Organization loadById(final int id) {
		// The cast narrows the DAO singleton to the type that offers getOrganization(int).
		return ((OrganizationDao) OrganizationDao.getInstance()).getOrganization(id);
	}
	
	public Organization loadByNumber(final int number) {
		final PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
		Organization organization = null;
		try {
			organization = (Organization) session.createQuery("from Organization where number = :number", true)
			.setParameter("number", number).uniqueResult();
		} catch (NoResultException exc) {
			exc.printStackTrace(); // TODO: better logging!
		}
		ApplicationController.getInstance().closeMasterPersistencySession(session);
		return organization;
	}

	public Organization loadByName(final String name) {
		final PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
		Organization organization = null;
		try {
			organization = (Organization) session.createQuery("from Organization where name = :name", true)
					.setParameter("name", name).uniqueResult();
		} catch (NoResultException exc) {
			exc.printStackTrace(); // TODO: better logging!
		} finally {
			// The finally block hands the master session back to the controller even when the
			// query throws something other than NoResultException.
			ApplicationController.getInstance().closeMasterPersistencySession(session);
		}
		return organization;
	}
}
