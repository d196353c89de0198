/*
 * Gives the shared data-access base the Waiter entity, WaiterImpl and the Waiters table, exposed
 * through one instance.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.WaiterImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class WaiterDao extends AbstractDataAccessObject implements DataAccessObject
{

    /**
     * Created eagerly when the class loads, and the private constructor makes it the only
     * instance.
     */
    private static WaiterDao instance = new WaiterDao();
    
    private WaiterDao()
    {
    }
    
    public static DataAccessObject getInstance()
    {
        return instance;
    }

    @Override
    protected String getEntityName()
    {
        return "Waiter";
    }

    @Override
    protected Class<?> getImplementationClass()
    {
        return WaiterImpl.class;
    }

    @Override
    protected String getTableName()
    {
        return "Waiters";
    }

}
