/*
 * Singleton data access object that binds the PriceLevel entity name, the PriceLevelImpl class and
 * the PriceLevels table for the inherited base logic.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.PriceLevelImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class PriceLevelDao extends AbstractDataAccessObject {

  /**
   * Built eagerly at class load, and the private constructor keeps it the only instance.
   */
  private static DataAccessObject instance = new PriceLevelDao();


  /**
   * Creates a new instance of this class.
   */
  private PriceLevelDao() {
    super();
  }


  public static DataAccessObject getInstance() {
    return instance;
  }


  protected String getEntityName() {
    return "PriceLevel";
  }


  protected Class<?> getImplementationClass() {
    return PriceLevelImpl.class;
  }


  protected String getTableName() {
    return "PriceLevels";
  }


}
