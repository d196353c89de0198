/*
 * Singleton data access object for tags, built like the category DAO: it overrides entity name and
 * implementation class and names the table.
 */
package amadeus.branch.article.tagging.dao;

public final class TagDao extends amadeus.common.dao.AbstractDataAccessObject implements amadeus.common.DataAccessObject {

	private static TagDao instance = new TagDao();

	/**
	 * Private constructor; callers go through getInstance.
	 */
	private TagDao() {}

	public static amadeus.common.DataAccessObject getInstance() {
		return instance;
	}
	
	@Override
	protected java.lang.String getEntityName() {
		return "Tag";
	}

	@Override
	protected java.lang.Class<?> getImplementationClass() {
		return amadeus.branch.article.tagging.impl.TagImpl.class;
	}

	protected java.lang.String getTableName() {
		return "Tags";
	}

}
