package amadeus.crm.profile.dao;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.impl.NaturalPersonImpl;

import javax.persistence.NoResultException;

/**
 * Dao for {@link NaturalPerson}
 *
 */
public final class NaturalPersonDao extends AbstractDataAccessObject
{
	/**
	 * Eager singleton. getInstance returns the concrete type so callers can reach
	 * readBySecondNumber.
	 */
	private static NaturalPersonDao instance = new NaturalPersonDao();

	/**
	 * Singleton constructor.
	 */
	private NaturalPersonDao() {
	}

	/**
	 * Get instance of this singleton class.
	 * @return the only instance of this dao.
	 */
	public static NaturalPersonDao getInstance()
	{
		return instance;
	}
	
	/*
	 * (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	protected String getEntityName()
	{
		return "NaturalPerson";
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getImplementationClass()
	 */
	protected Class<?> getImplementationClass()
	{
		return NaturalPersonImpl.class;
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName()
	{
		return "NaturalPersons";
	}
	
	/**
	 * Read by second (source) number within the context's organization.
	 * @param appctx the application context for the dao to use
	 * @param nr the source number of the object
	 * @return the object, if present
	 */
	public NaturalPerson readBySecondNumber(ApplicationContext appctx, int nr)
	{
		// Matches sourcenumber only within the context's organization, so the same number in
		// another organization is not found. The context must carry an organization. Returns null
		// if the query raises NoResultException.
		try
		{
			long start = System.currentTimeMillis();
			// The query is marked cacheable, so repeated lookups of the same number and
			// organization may be answered from the query cache.
			NaturalPerson obj = (NaturalPerson)appctx.getPersistencySession().
				createQuery("from " + getEntityName() + " where sourcenumber = :nr and organization_id = :organizationId").
					setParameter("nr", Integer.valueOf(nr)).
					setParameter("organizationId", appctx.getOrganization().getId()).
					setCacheable(true).
					uniqueResult();
			// log slow lookups
			if ((System.currentTimeMillis() - start) >= NOTIFICATION_TIME)
				ApplicationController.getInstance().debug(getEntityName() + "/load/name: " + (System.currentTimeMillis()-start) + "ms");
			return obj;
		}
		catch (NoResultException exc)
		{
			return null;
		}
	}
}
