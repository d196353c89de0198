package amadeus.crm.profile.dao;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.crm.profile.JuristicPerson;
import amadeus.crm.profile.impl.JuristicPersonImpl;

import javax.persistence.NoResultException;

/**
 * Dao class which is used concerning {@link JuristicPerson} associations.
 *
 */
public class JuristicPersonDao extends AbstractDataAccessObject {

	/**
	 * Eager singleton. getInstance returns the concrete type so callers can reach
	 * readBySecondNumber.
	 */
	private static JuristicPersonDao instance = new JuristicPersonDao();

	/**
	 * Singleton constructor.
	 */
	private JuristicPersonDao() {
	}
	
	/**
	 * Singleton access.
	 * @return the one and only instance of JuristicPersonDao class.
	 */
	public static JuristicPersonDao getInstance() {
		return JuristicPersonDao.instance;
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getImplementationClass()
	 */
	@Override
	protected Class<?> getImplementationClass() {
		return JuristicPersonImpl.class;
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	@Override
	protected String getEntityName() {
		return "JuristicPerson";
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	@Override
	protected String getTableName() {
		return "JuristicPersons";
	}

	/**
	 * Read by second (source) number within the context's organization.
	 * @param appctx the application context for the dao to use
	 * @param nr the source number of the object
	 * @return the object, if present
	 */
	public JuristicPerson readBySecondNumber(ApplicationContext appctx, int nr) {
		// Matches sourcenumber only within the context's organization, so the same number in
		// another organization is not found. The context must carry an organization. Returns null
		// if the query raises NoResultException.
		try {
			long start = System.currentTimeMillis();
			// The query is marked cacheable, so repeated lookups of the same number and
			// organization may be answered from the query cache.
			JuristicPerson obj = (JuristicPerson) appctx.getPersistencySession()
			.createQuery("from " + getEntityName() + " where sourcenumber = :nr and organization_id = :organizationId")
			.setParameter("nr", Integer.valueOf(nr))
			.setParameter("organizationId", appctx.getOrganization().getId())
			.setCacheable(true)
			.uniqueResult();
			// Logs at debug level when the lookup took at least NOTIFICATION_TIME ms. The logged
			// time is measured again, so it can be slightly above the compared one.
			if (System.currentTimeMillis() - start >= NOTIFICATION_TIME) {
				ApplicationController.getInstance().debug(getEntityName() + "/load/name: " + (System.currentTimeMillis()-start) + "ms");
			}
			return obj;

		} catch (NoResultException exc) {
			return null;
		}
	}
}
