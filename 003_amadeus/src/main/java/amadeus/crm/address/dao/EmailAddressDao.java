/*
 * Singleton data access object that supplies the shared base class with the entity name,
 * implementation class and table name for email addresses.
 */
package amadeus.crm.address.dao;

import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.crm.address.impl.EmailAddressImpl;

public final class EmailAddressDao extends AbstractDataAccessObject {

	/**
	 * This instance is created eagerly when the class loads, and the private constructor keeps it
	 * the only one.
	 */
	private static DataAccessObject instance = new EmailAddressDao();
	
	private EmailAddressDao() {
		
	}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	@Override
	protected String getEntityName() {
		// Matches the @Entity name on EmailAddressImpl and the entity name queried in
		// DuplicateFinderImpl.
		return "EmailAddress";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return EmailAddressImpl.class;
	}

	protected String getTableName() {
		return "EmailAddresses";
	}

}
