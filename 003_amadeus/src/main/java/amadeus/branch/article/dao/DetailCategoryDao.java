/*
 * Singleton data access object that binds the DetailCategory entity name, the DetailCategoryImpl
 * class and the DetailCategories table for the inherited persistence logic.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.DetailCategoryImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class DetailCategoryDao extends AbstractDataAccessObject implements DataAccessObject {

  private static DetailCategoryDao instance = new DetailCategoryDao();


  /**
   * Creates a new instance of this class.
   */
  private DetailCategoryDao() {
    super();
  }


  /**
   * Returns the one eagerly built instance, typed as the DataAccessObject interface.
   */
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
