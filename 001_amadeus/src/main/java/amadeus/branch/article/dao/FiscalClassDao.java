/*
 * Supplies the FiscalClass entity name, its implementation class and the FiscalClasses table to
 * the inherited data access code, and hands out one instance created at class load.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.FiscalClassImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class FiscalClassDao extends AbstractDataAccessObject {

	/**
	 * The field is declared as the interface type.
	 */
	private static DataAccessObject instance = new FiscalClassDao();

	
	private FiscalClassDao() {}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	protected String getEntityName() {
		return "FiscalClass";
	}

	protected Class<?> getImplementationClass() {
		return FiscalClassImpl.class;
	}

	protected String getTableName() {
		return "FiscalClasses";
	}

}
