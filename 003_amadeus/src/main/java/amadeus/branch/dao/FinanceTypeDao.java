/*
 * Singleton data access object for FinanceType records. It adds no methods of its own and answers
 * the AbstractDataAccessObject hooks with the entity name, FinanceTypeImpl as the implementation
 * class and FinanceTypes as the table name.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.FinanceTypeImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class FinanceTypeDao extends AbstractDataAccessObject {
	/**
	 * Built once when the class loads; the private constructor keeps it the sole instance that
	 * getInstance returns.
	 */
	private static DataAccessObject instance = new FinanceTypeDao();

	private FinanceTypeDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	@Override
	protected String getEntityName() {
		return "FinanceType";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return FinanceTypeImpl.class;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName() {
		return "FinanceTypes";
	}
	
}
