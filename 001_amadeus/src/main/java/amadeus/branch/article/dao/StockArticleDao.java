/*
 * Supplies the StockArticle entity, StockArticleImpl and the StockArticles table to the base data
 * access class, and keeps one instance, created at class load, behind a private constructor.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.StockArticleImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class StockArticleDao extends AbstractDataAccessObject {

	private static DataAccessObject instance = new StockArticleDao();

	
	private StockArticleDao() {}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	protected String getEntityName() {
		return "StockArticle";
	}

	protected Class<?> getImplementationClass() {
		return StockArticleImpl.class;
	}

	protected String getTableName() {
		return "StockArticles";
	}

}
