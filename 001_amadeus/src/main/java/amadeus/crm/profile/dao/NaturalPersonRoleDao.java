package amadeus.crm.profile.dao;

import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.crm.profile.impl.NaturalPersonRoleImpl;

/**
 * Dao for natural person roles.
 *
 */
public class NaturalPersonRoleDao extends AbstractDataAccessObject
{
	/**
	 * Eager singleton. The private constructor keeps this the only instance.
	 */
	private static DataAccessObject instance = new NaturalPersonRoleDao();

	/**
	 * Singleton constructor.
	 */
	private NaturalPersonRoleDao() {
	}
	
	/**
	 * Get instance of this singleton class.
	 * @return the only instance of this dao.
	 */
	public static DataAccessObject getInstance()
	{
		return instance;
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getImplementationClass()
	 */
	protected Class<?> getImplementationClass()
	{
		return NaturalPersonRoleImpl.class;
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	protected String getEntityName()
	{
		// Entity name, implementation class and table name describe the same mapping and have to
		// change together.
		return "NaturalPersonRole";
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName()
	{
		return "NaturalPersonRoles";
	}

}
