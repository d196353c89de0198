/*
 * Supplies the inherited AbstractDataAccessObject logic with the SortOrder entity, its
 * SortOrderImpl class and the SortOrders table, through one shared instance created at class load.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.SortOrderImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class SortOrderDao extends AbstractDataAccessObject  {
	

	/**
	 * Typed as DataAccessObject, so callers needing SortOrderDao itself must cast.
	 */
	private static DataAccessObject instance = new SortOrderDao();

	private SortOrderDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	@Override
	protected String getEntityName() {
		return "SortOrder";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return SortOrderImpl.class;
	}

	protected String getTableName() {
		return "SortOrders";
	}
}
