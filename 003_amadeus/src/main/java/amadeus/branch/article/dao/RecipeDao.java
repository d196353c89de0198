/*
 * Singleton data access object that, despite its class name, binds the SalesArticle entity name,
 * the SalesArticleImpl class and the SalesArticles table.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.SalesArticleImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class RecipeDao extends AbstractDataAccessObject implements DataAccessObject {

  private static RecipeDao instance = new RecipeDao();


  /**
   * Creates a new instance of this class.
   */
  private RecipeDao() {
    super();
  }


  public static DataAccessObject getInstance() {
    return instance;
  }


  /**
   * It reports the SalesArticle entity, so it works on the same records as any other accessor
   * bound to that entity.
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
