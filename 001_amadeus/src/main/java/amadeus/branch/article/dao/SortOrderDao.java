/*
 * Supplies the SortOrder entity name, SortOrderImpl and the SortOrders table to the inherited data
 * access code, and shares a single instance built at class load.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.SortOrderImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class SortOrderDao extends AbstractDataAccessObject {

	private static DataAccessObject instance = new SortOrderDao();

	
	private SortOrderDao() {}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	protected String getEntityName() {
		return "SortOrder";
	}

	protected Class<?> getImplementationClass() {
		return SortOrderImpl.class;
	}

	protected String getTableName() {
		return "SortOrders";
	}

}
