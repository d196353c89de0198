/*
 * Supplies the PriceFormula entity name, PriceFormulaImpl and the PriceFormulas table to the
 * inherited data access code, and hands out one instance created when the class loads.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.PriceFormulaImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class PriceFormulaDao extends AbstractDataAccessObject {

	private static DataAccessObject instance = new PriceFormulaDao();

	
	private PriceFormulaDao() {}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	protected String getEntityName() {
		return "PriceFormula";
	}

	protected Class<?> getImplementationClass() {
		return PriceFormulaImpl.class;
	}

	protected String getTableName() {
		return "PriceFormulas";
	}

}
