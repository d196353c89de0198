/*
 * Binds the inherited data access logic to StockArticleUnit entities, built as
 * StockArticleUnitImpl and stored in the StockArticleUnits table, through one instance created at
 * class load.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.StockArticleUnitImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class StockArticleUnitDao extends AbstractDataAccessObject  {

	/**
	 * Callers get it through getInstance as a DataAccessObject.
	 */
	private static DataAccessObject instance = new StockArticleUnitDao();

	private StockArticleUnitDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	@Override
	protected String getEntityName() {
		return "StockArticleUnit";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return StockArticleUnitImpl.class;
	}

	protected String getTableName() {
		return "StockArticleUnits";
	}
}
