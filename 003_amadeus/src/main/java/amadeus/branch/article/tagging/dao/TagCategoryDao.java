/*
 * Singleton data access object for tag categories that overrides its abstract base to give the
 * entity name and implementation class, and also names the table.
 */
package amadeus.branch.article.tagging.dao;

public final class TagCategoryDao extends amadeus.common.dao.AbstractDataAccessObject implements amadeus.common.DataAccessObject {

	private static TagCategoryDao instance = new TagCategoryDao();

	/**
	 * Private so getInstance hands out the one eagerly built instance.
	 */
	private TagCategoryDao() {}

	public static amadeus.common.DataAccessObject getInstance() {
		return instance;
	}

	@Override
	protected java.lang.String getEntityName() {
		return "TagCategory";
	}

	@Override
	protected java.lang.Class<?> getImplementationClass() {
		return amadeus.branch.article.tagging.impl.TagCategoryImpl.class;
	}

	protected java.lang.String getTableName() {
		return "TagCategories";
	}

}
