package amadeus.crm.address.dao;

import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.crm.address.impl.PostalAddressImpl;

/**
 * Dao for {@link amadeus.crm.address.PostalAddress}
 *
 */
public final class PostalAddressDao extends AbstractDataAccessObject
{
	/**
	 * Eager singleton. The private constructor keeps this the only instance.
	 */
	private static DataAccessObject instance = new PostalAddressDao();

	/**
	 * Singleton constructor.
	 */
	private PostalAddressDao() {
	}
	
	/**
	 * Get instance of this singleton class.
	 * @return the instance of PostalAddressDao.
	 */
	public static DataAccessObject getInstance()
	{
		return instance;
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	protected String getEntityName()
	{
		// DuplicateFinderImpl also queries "FROM PostalAddress" directly, so renaming the entity
		// here alone is not enough.
		return "PostalAddress";
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getImplementationClass()
	 */
	protected Class<?> getImplementationClass()
	{
		return PostalAddressImpl.class;
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName()
	{
		return "PostalAddresses";
	}
}
