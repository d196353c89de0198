/*
 * Binds the inherited data access logic to SuperStockGroup entities, built as SuperStockGroupImpl,
 * through one shared instance created when the class loads.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.SuperStockGroupImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class SuperStockGroupDao extends AbstractDataAccessObject  {

	private static DataAccessObject instance = new SuperStockGroupDao();

	private SuperStockGroupDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	@Override
	protected String getEntityName() {		
		return "SuperStockGroup";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return SuperStockGroupImpl.class;
	}

	/**
	 * The table StockArticleSuperGroups is named differently from the SuperStockGroup entity, so
	 * both names must be kept separately.
	 */
	protected String getTableName() {
		return "StockArticleSuperGroups";
	}
	
	

}
