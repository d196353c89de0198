/*
 * Data access for the Macro entity, stored in the Macros table, with all behaviour inherited from
 * the common base through one instance.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.MacroImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class MacroDao extends AbstractDataAccessObject
{
    /**
     * Created when the class loads, and the private constructor prevents any other instance.
     */
    private static MacroDao instance = new MacroDao();
    
    private MacroDao()
    {
    }
    
    public static DataAccessObject getInstance()
    {
        return instance;
    }

    @Override
    protected String getEntityName()
    {
        return "Macro";
    }

    @Override
    protected Class<?> getImplementationClass()
    {
        return MacroImpl.class;
    }

    @Override
    protected String getTableName()
    {
        return "Macros";
    }

}
