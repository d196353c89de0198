/*
 * Binds the inherited data access logic to StockGroup entities, built as StockGroupImpl, through
 * one shared instance held in intance and created at class load.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.StockGroupImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class StockGroupDao extends AbstractDataAccessObject  {

	private static DataAccessObject intance = new StockGroupDao();

	private StockGroupDao() {
	}

	public static DataAccessObject getInstance() {
		return intance;
	}

	@Override
	protected String getEntityName() {
		return "StockGroup";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return StockGroupImpl.class;
	}

	/**
	 * The table name StockArticleGroups differs from the entity name, so neither can be derived
	 * from the other.
	 */
	protected String getTableName() {
		return "StockArticleGroups";
	}
}
