/*
 * Singleton data access object for FinanceCategory records. It only fills in the
 * AbstractDataAccessObject hooks with the entity name, the FinanceCategoryImpl class and the
 * FinanceCategories table name, and adds no behaviour of its own.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.FinanceCategoryImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class FinanceCategoryDao extends AbstractDataAccessObject {
	/**
	 * Created eagerly at class initialisation; the private constructor keeps it the only instance
	 * getInstance returns.
	 */
	private static DataAccessObject instance = new FinanceCategoryDao();

	private FinanceCategoryDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	@Override
	protected String getEntityName() {
		return "FinanceCategory";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return FinanceCategoryImpl.class;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName() {
		return "FinanceCategories";
	}
	
}
