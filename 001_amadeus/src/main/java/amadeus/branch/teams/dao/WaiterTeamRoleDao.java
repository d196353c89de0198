/*
 * Singleton data access object for waiter team roles that supplies the entity name, implementation
 * class and table name to the generic base class. The class is final with a private constructor,
 * so the eagerly created instance returned by getInstance is the only one.
 */
package amadeus.branch.teams.dao;

import amadeus.branch.teams.impl.WaiterTeamRoleImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * DAO Class to access WaiterTeamRoleImpl
 */
public final class WaiterTeamRoleDao extends AbstractDataAccessObject {

    /**
     * Constructor
     */
    private WaiterTeamRoleDao(){
      
    }
    
    /**
     * Created once when the class initializes; getInstance hands it out as the DataAccessObject
     * interface.
     */
    private static AbstractDataAccessObject instance = new WaiterTeamRoleDao();
    
    
    /**
    * @return Instance
    */
    
    public static DataAccessObject getInstance(){
        return instance;
    }

  /* (non-Javadoc)
   * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
   */
  @Override
  protected String getEntityName() {
     return "WaiterTeamRole";
  }

  /* (non-Javadoc)
   * @see amadeus.common.dao.AbstractDataAccessObject#getImplementationClass()
   */
  @Override
  protected Class<?> getImplementationClass() {
     return WaiterTeamRoleImpl.class;
  }

  /* (non-Javadoc)
   * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
   */
  @Override
  protected String getTableName() {
     return "WaiterTeamRoles";
  }
}
