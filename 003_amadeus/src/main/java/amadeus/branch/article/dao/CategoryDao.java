/*
 * Singleton data access object that binds the Category entity name, the CategoryImpl class and the
 * Categories table for the shared AbstractDataAccessObject logic.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.CategoryImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class CategoryDao extends AbstractDataAccessObject implements DataAccessObject {

  /**
   * Built eagerly when the class loads, and the private constructor keeps it the only instance.
   */
  private static CategoryDao instance = new CategoryDao();


  /**
   * Creates a new instance of this class.
   */
  private CategoryDao() {
    super();
  }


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
