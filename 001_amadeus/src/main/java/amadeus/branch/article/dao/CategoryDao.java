/*
 * Supplies the Category entity name, the CategoryImpl class and the Categories table to the base
 * data access class through three protected overrides, and shares one instance that is built when
 * the class loads.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.CategoryImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class CategoryDao extends AbstractDataAccessObject implements DataAccessObject {

	private static CategoryDao instance = new CategoryDao();

	
	private CategoryDao() {}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	protected String getEntityName() {
		return "Category";
	}

	protected Class<?> getImplementationClass() {
		return CategoryImpl.class;
	}

	protected String getTableName() {
		return "Categories";
	}

}
