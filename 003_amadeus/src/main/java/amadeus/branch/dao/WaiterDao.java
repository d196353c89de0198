/*
 * Gives the inherited data access behaviour of AbstractDataAccessObject its waiter entity name,
 * implementation class and table name, and exposes one eagerly created instance.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.WaiterImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class WaiterDao extends AbstractDataAccessObject implements DataAccessObject {

  private static WaiterDao instance = new WaiterDao();

  private WaiterDao() {
    // empty
  }


  /**
   * Callers receive the instance through the DataAccessObject interface, not the concrete class.
   */
  public static DataAccessObject getInstance() {
    return instance;
  }


  @Override
  protected String getEntityName() {
    return "Waiter";
  }


  @Override
  protected Class<?> getImplementationClass() {
    return WaiterImpl.class;
  }


  protected String getTableName() {
    return "Waiters";
  }

}
