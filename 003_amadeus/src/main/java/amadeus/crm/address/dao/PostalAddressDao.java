/*
 * Singleton data access object that supplies the shared base class with the entity name,
 * implementation class and table name for postal addresses.
 */
package amadeus.crm.address.dao;

import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.crm.address.impl.PostalAddressImpl;

public final class PostalAddressDao extends AbstractDataAccessObject {

	private static DataAccessObject instance = new PostalAddressDao();
	
	private PostalAddressDao() {
		
	}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	@Override
	protected String getEntityName() {
		// Same string as the entity name in the FROM PostalAddress query in DuplicateFinderImpl.
		return "PostalAddress";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return PostalAddressImpl.class;
	}

	protected String getTableName() {
		return "PostalAddresses";
	}

}
