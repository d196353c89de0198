/*
 * Singleton data access object that binds the GrossCategory entity name, the GrossCategoryImpl
 * class and the GrossCategories table for the inherited persistence logic.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.GrossCategoryImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class GrossCategoryDao extends AbstractDataAccessObject implements DataAccessObject {

  private static GrossCategoryDao instance = new GrossCategoryDao();


  /**
   * Creates a new instance of this class.
   */
  private GrossCategoryDao() {
    super();
  }


  /**
   * Returns the one instance that is built when the class loads, typed as the DataAccessObject
   * interface.
   */
  public static DataAccessObject getInstance() {
    return instance;
  }


  protected String getEntityName() {
    return "GrossCategory";
  }


  protected Class<?> getImplementationClass() {
    return GrossCategoryImpl.class;
  }


  protected String getTableName() {
    return "GrossCategories";
  }


}
