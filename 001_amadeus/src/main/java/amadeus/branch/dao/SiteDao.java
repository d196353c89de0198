/*
 * Supplies the Site entity, SiteImpl and the Sites table to the shared data-access base, exposed
 * through one eagerly created instance.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.SiteImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class SiteDao extends AbstractDataAccessObject implements DataAccessObject
{

    /**
     * Built when the class loads, and the private constructor keeps it the only instance.
     */
    private static SiteDao instance = new SiteDao();
    
    private SiteDao()
    {
    }
    
    public static DataAccessObject getInstance()
    {
        return instance;
    }

    @Override
    protected String getEntityName()
    {
        return "Site";
    }

    @Override
    protected Class<?> getImplementationClass()
    {
        return SiteImpl.class;
    }

    @Override
    protected String getTableName()
    {
        return "Sites";
    }
    
}
