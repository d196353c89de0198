/*
 * Supplies the waiter-role entity name, implementation class and table name to the inherited
 * AbstractDataAccessObject behaviour, sharing one eagerly created instance.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.WaiterRoleImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class WaiterRoleDao extends AbstractDataAccessObject {

  /**
   * The assignment compiles without an implements clause, so AbstractDataAccessObject must itself
   * be a DataAccessObject.
   */
  private static DataAccessObject instance = new WaiterRoleDao();

  private WaiterRoleDao() {
    // empty
  }


  public static DataAccessObject getInstance() {
    return instance;
  }


  @Override
  protected String getEntityName() {
    return "WaiterRole";
  }


  @Override
  protected Class<?> getImplementationClass() {
    return WaiterRoleImpl.class;
  }


  protected String getTableName() {
    return "WaiterRoles";
  }

}
