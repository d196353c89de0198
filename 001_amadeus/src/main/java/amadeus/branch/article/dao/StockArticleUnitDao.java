/*
 * Supplies the StockArticleUnit entity name, its implementation class and the StockArticleUnits
 * table to the inherited data access code through three protected overrides, and shares one
 * eagerly created instance.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.StockArticleUnitImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class StockArticleUnitDao extends AbstractDataAccessObject {

	private static DataAccessObject instance = new StockArticleUnitDao();

	
	private StockArticleUnitDao() {}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	protected String getEntityName() {
		return "StockArticleUnit";
	}

	protected Class<?> getImplementationClass() {
		return StockArticleUnitImpl.class;
	}

	protected String getTableName() {
		return "StockArticleUnits";
	}

}
