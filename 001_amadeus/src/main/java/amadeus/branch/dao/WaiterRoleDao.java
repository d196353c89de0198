/*
 * Data access for waiter roles in the WaiterRoles table, with all behaviour inherited from the
 * common base through one instance.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.WaiterRoleImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class WaiterRoleDao extends AbstractDataAccessObject
{

    /**
     * Sole instance, built when the class loads, and no other can be made because the constructor
     * is private.
     */
    private static DataAccessObject instance = new WaiterRoleDao();
    
    private WaiterRoleDao()
    {
    }
    
    public static DataAccessObject getInstance()
    {
        return instance;
    }

    @Override
    protected String getEntityName()
    {
        return "WaiterRole";
    }

    @Override
    protected Class<?> getImplementationClass()
    {
        return WaiterRoleImpl.class;
    }

    @Override
    protected String getTableName()
    {
        return "WaiterRoles";
    }
    
}
