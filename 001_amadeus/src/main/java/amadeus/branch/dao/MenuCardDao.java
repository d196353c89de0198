/*
 * Data access for menu cards in the MenuCards table, reached through one instance. Besides the
 * hooks for the shared base, it reads a single card by its number within the current organization.
 */
package amadeus.branch.dao;

import amadeus.branch.MenuCard;
import amadeus.branch.impl.MenuCardImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

import org.hibernate.HibernateException;

public final class MenuCardDao extends AbstractDataAccessObject implements DataAccessObject
{
    /**
     * Sole instance, created eagerly, and the constructor is private.
     */
    private static MenuCardDao instance = new MenuCardDao();
    
    private MenuCardDao()
    {
    }
    
    public static DataAccessObject getInstance()
    {
        return instance;
    }


    @Override
    protected String getEntityName()
    {
        return "MenuCard";
    }

    @Override
    protected Class<?> getImplementationClass()
    {
        return MenuCardImpl.class;
    }

    @Override
    protected String getTableName()
    {
        return "MenuCards";
    }

    /**
     * Looks up the card with the given number in the context's organization, and the query expects
     * at most one match. The match is passed through the session's refresh before it is returned,
     * and any HibernateException from the query or the refresh makes the method return null.
     */
    public MenuCard readNumberfromHibernate(ApplicationContext appctx, int number)
    {
        try
        {
            MenuCard obj = (MenuCard)appctx.getPersistencySession().createQuery(
                    "from "
                    + getEntityName()
                    + " where number = :number and organization_id = :organizationid")
                    .setParameter("number", Integer.valueOf(number))
                    .setParameter("organizationid", Integer.valueOf(appctx.getOrganization().getId()))
                    .uniqueResult();
            appctx.getPersistencySession().refresh(obj);
            return obj;
        }
        catch (HibernateException exc)
        {
            return null;
        }
    }

}
