/*
 * Data access for the AcfInstance entity, stored in the AcfInstances table, through one shared
 * instance. It supplies only the names and class that the common base uses.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.AcfInstanceImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class AcfInstanceDao extends AbstractDataAccessObject
{
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static DataAccessObject instance = new AcfInstanceDao();
    
    private AcfInstanceDao()
    {
    }
    
    public static DataAccessObject getInstance()
    {
        return instance;
    }

    @Override
    protected String getEntityName()
    {
        return "AcfInstance";
    }

    @Override
    protected Class<?> getImplementationClass()
    {
        return AcfInstanceImpl.class;
    }

    @Override
    protected String getTableName()
    {
        return "AcfInstances";
    }

}
