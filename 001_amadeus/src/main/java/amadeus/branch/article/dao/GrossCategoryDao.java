/*
 * Supplies the GrossCategory entity, GrossCategoryImpl and the GrossCategories table to the base
 * data access class, and keeps the single shared instance it creates at class load behind a
 * private constructor.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.GrossCategoryImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class GrossCategoryDao extends AbstractDataAccessObject implements DataAccessObject {

	private static GrossCategoryDao instance = new GrossCategoryDao();

	
	private GrossCategoryDao() {}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	protected String getEntityName() {
		return "GrossCategory";
	}

	protected Class<?> getImplementationClass() {
		return GrossCategoryImpl.class;
	}

	protected String getTableName() {
		return "GrossCategories";
	}

}
