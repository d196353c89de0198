package amadeus.crm.address.dao;

import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.crm.address.impl.EmailAddressImpl;

/**
 * Dao for {@link amadeus.crm.address.EmailAddress}
 *
 */
public final class EmailAddressDao extends AbstractDataAccessObject
{
	/**
	 * Eager singleton. The private constructor keeps this the only instance.
	 */
	private static DataAccessObject instance = new EmailAddressDao();
	
	/**
	 * Singleton constructor.
	 */
	private EmailAddressDao() {
	}
	
	/**
	 * Get instance of this singleton class.
	 * @return the instance of EmailAddressDao.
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
		// DuplicateFinderImpl also queries "FROM EmailAddress" directly, so renaming the entity
		// here alone is not enough.
		return "EmailAddress";
	}
	
	/*
	 * (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getImplementationClass()
	 */
	protected Class<?> getImplementationClass()
	{
		return EmailAddressImpl.class;
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName()
	{
		return "EmailAddresses";
	}

}
