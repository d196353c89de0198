/*
 * Singleton data access object that binds the PriceFormula entity name, the PriceFormulaImpl class
 * and the PriceFormulas table for the inherited persistence logic.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.PriceFormulaImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class PriceFormulaDao extends AbstractDataAccessObject {

  /**
   * Typed as DataAccessObject, so callers see only that interface through getInstance.
   */
  private static DataAccessObject instance = new PriceFormulaDao();


  /**
   * Creates a new instance of this class.
   */
  private PriceFormulaDao() {
    super();
  }


  public static DataAccessObject getInstance() {
    return instance;
  }


  protected String getEntityName() {
    return "PriceFormula";
  }


  protected Class<?> getImplementationClass() {
    return PriceFormulaImpl.class;
  }


  protected String getTableName() {
    return "PriceFormulas";
  }


}
