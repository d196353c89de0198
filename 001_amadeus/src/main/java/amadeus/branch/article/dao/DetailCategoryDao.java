/*
 * Supplies the DetailCategory entity, DetailCategoryImpl and the DetailCategories table to the
 * inherited data access code; the private constructor and the eagerly created static field keep
 * the shared instance the only one.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.DetailCategoryImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class DetailCategoryDao extends AbstractDataAccessObject implements DataAccessObject {

	private static DetailCategoryDao instance = new DetailCategoryDao();

	
	private DetailCategoryDao() {}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	protected String getEntityName() {
		return "DetailCategory";
	}

	protected Class<?> getImplementationClass() {
		return DetailCategoryImpl.class;
	}

	protected String getTableName() {
		return "DetailCategories";
	}

}
