/*
 * Data access for terminals in the Terminals table, with the shared base's behaviour reached
 * through one instance.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.TerminalImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class TerminalDao extends AbstractDataAccessObject implements DataAccessObject
{

    /**
     * Eagerly created sole instance, and others cannot be made because the constructor is private.
     */
    private static TerminalDao instance = new TerminalDao();
    
    private TerminalDao()
    {
    }
    
    public static DataAccessObject getInstance()
    {
        return instance;
    }
    
    @Override
    protected String getEntityName()
    {
        return "Terminal";
    }

    @Override
    protected Class<?> getImplementationClass()
    {
        return TerminalImpl.class;
    }

    @Override
    protected String getTableName()
    {
        return "Terminals";
    }
}
