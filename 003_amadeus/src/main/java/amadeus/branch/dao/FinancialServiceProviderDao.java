/*
 * Singleton data access object for FinancialServiceProvider records. It carries no queries itself
 * and only answers the AbstractDataAccessObject hooks: the entity name, the
 * FinancialServiceProviderImpl class and the FinancialServiceProviders table name.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.FinancialServiceProviderImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class FinancialServiceProviderDao extends
		AbstractDataAccessObject {
	/**
	 * Created eagerly at class initialisation; with the private constructor it stays the only
	 * instance getInstance ever returns.
	 */
	private static DataAccessObject instance = new FinancialServiceProviderDao();

	private FinancialServiceProviderDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	@Override
	protected String getEntityName() {
		return "FinancialServiceProvider";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return FinancialServiceProviderImpl.class;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName() {
		return "FinancialServiceProviders";
	}

}
