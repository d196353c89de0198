/*
 * Singleton data access object that binds the MecCode entity name, the MecCodeImpl class and the
 * MecCodes table for the shared AbstractDataAccessObject logic.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.MecCodeImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class MecCodeDao extends AbstractDataAccessObject implements DataAccessObject {

  /**
   * Built once when the class loads, and the private constructor stops any other instance from
   * being made.
   */
  private static MecCodeDao instance = new MecCodeDao();


  /**
   * Creates a new instance of this class.
   */
  private MecCodeDao() {
    super();
  }


  public static DataAccessObject getInstance() {
    return instance;
  }


  protected String getEntityName() {
    return "MecCode";
  }


  /**
   * @see amadeus.common.dao.AbstractDataAccessObject#getImplementationClass()
   */
  protected Class<?> getImplementationClass() {
    return MecCodeImpl.class;
  }


  protected String getTableName() {
    return "MecCodes";
  }


}
