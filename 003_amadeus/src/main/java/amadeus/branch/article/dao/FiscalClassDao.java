/*
 * Singleton data access object that binds the FiscalClass entity name, the FiscalClassImpl class
 * and the FiscalClasses table for the inherited base logic.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.FiscalClassImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class FiscalClassDao extends AbstractDataAccessObject {

  /**
   * This field has the DataAccessObject type, which compiles only because the abstract base is
   * assignable to that interface.
   */
  private static DataAccessObject instance = new FiscalClassDao();


  /**
   * Creates a new instance of this class.
   */
  private FiscalClassDao() {
    super();
  }


  public static DataAccessObject getInstance() {
    return instance;
  }


  protected String getEntityName() {
    return "FiscalClass";
  }


  protected Class<?> getImplementationClass() {
    return FiscalClassImpl.class;
  }


  protected String getTableName() {
    return "FiscalClasses";
  }


}
