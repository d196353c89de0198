package amadeus.branch.article.dao;

import amadeus.branch.article.impl.SalesArticleImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * Mutator for the Recipe class.
 * 
 */
public final class RecipeDao extends AbstractDataAccessObject implements DataAccessObject {

	
	/**
	 * Single shared instance, created when the class loads.
	 */
	private static RecipeDao instance = new RecipeDao();

	
	/**
	 * Constructor of the Recipe mutator.
	 */
	private RecipeDao() {}
	
	/**
	 * Establishes the singleton pattern for this mutator.
	 */
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	/**
	 * This DAO works on SalesArticle entities and the SalesArticles table, the same as
	 * SalesArticleDao, not on a separate recipe table.
	 */
	protected String getEntityName() {
		return "SalesArticle";
	}

	protected Class<?> getImplementationClass() {
		return SalesArticleImpl.class;
	}

	protected String getTableName() {
		return "SalesArticles";
	}

}
