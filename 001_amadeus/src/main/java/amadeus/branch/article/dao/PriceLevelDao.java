/*
 * Supplies the PriceLevel entity, its implementation class and the PriceLevels table to the base
 * data access class through protected overrides, sharing one eager instance.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.PriceLevelImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class PriceLevelDao extends AbstractDataAccessObject {

	private static DataAccessObject instance = new PriceLevelDao();

	
	private PriceLevelDao() {}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	protected String getEntityName() {
		return "PriceLevel";
	}

	protected Class<?> getImplementationClass() {
		return PriceLevelImpl.class;
	}

	protected String getTableName() {
		return "PriceLevels";
	}

}
