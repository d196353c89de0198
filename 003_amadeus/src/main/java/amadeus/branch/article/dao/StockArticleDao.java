/*
 * Binds the inherited data access logic to StockArticle entities, built as StockArticleImpl and
 * stored in the StockArticles table, exposed as one instance created at class load.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.StockArticleImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class StockArticleDao extends AbstractDataAccessObject  {

	/**
	 * The private constructor keeps this the only StockArticleDao.
	 */
	private static DataAccessObject instance = new StockArticleDao();

	private StockArticleDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	@Override
	protected String getEntityName() {
		return "StockArticle";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return StockArticleImpl.class;
	}

	protected String getTableName() {
		return "StockArticles";
	}
}
