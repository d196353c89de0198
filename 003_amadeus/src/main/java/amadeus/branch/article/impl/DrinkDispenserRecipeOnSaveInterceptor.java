package amadeus.branch.article.impl;

import amadeus.common.ApplicationController;
import amadeus.common.dao.OrganizationDao;
import amadeus.persistency.AmadeusHibernateInterceptor;
import amadeus.persistency.PersistencySessionV2;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.Type;

/**
 * Ensures an correct value of the id field before the new DrinkDispenserRecipe will be saved.
 */
public final class DrinkDispenserRecipeOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook
{
    /** The instance for singleton access */
    private static AmadeusHibernateInterceptor.AmadeusOnSaveHook instance = new DrinkDispenserRecipeOnSaveInterceptor();

    /**
     * Private constructor
     */
    private DrinkDispenserRecipeOnSaveInterceptor()
    {
    }

    /**
     * @return the instance
     */
    public static AmadeusHibernateInterceptor.AmadeusOnSaveHook getInstance()
    {
        // One shared instance; the id counters are kept per organization.
        return instance;
    }

    /** The id of the next DrinkDispenserRecipe entity */
    private int id = 0;

    /** The last id given out, per organization id */
    private final Map<Object, Integer> lastIds = new HashMap<Object, Integer>();

    /**
     * {@inheritDoc}
     */
    public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types)
    {
        // ensures the implementation type
        if (!(entity instanceof DrinkDispenserRecipeImpl))
        {
            return;
        }

        // do further actions only for the implementation type and for new entities
        DrinkDispenserRecipeImpl obj = (DrinkDispenserRecipeImpl)entity;
        // Only recipes whose id is still Integer.MIN_VALUE are given an id.
        if (obj.getId() == Integer.MIN_VALUE)
        {
            // if it is the first time for this organization calculates the id
            Integer last = lastIds.get(obj.getOrganization().getId());
            if (last == null)
            {
                // Picks the session for the persistence unit of the recipe's organization.
                PersistencySessionV2 ps =
                    ApplicationController.getInstance().getPersistencySession(
                        ((OrganizationDao)OrganizationDao.getInstance()).getOrganization(obj.getOrganization().getId()).getPuName());
                // On an empty table this query returns NULL, not an empty list.
                List<BigInteger> result =
                    ps.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM DrinkDispenserRecipes s1 WHERE organization_id = :orgId").setParameter("orgId", obj.getOrganization().getId()).list();
                // Closed right after the query; if the query throws, it is not closed.
                ApplicationController.getInstance().closePersistencySession(ps);
                BigInteger nextId = result.isEmpty() ? null : (BigInteger)result.get(0);
                // NULL becomes 1; otherwise the value is MAX+1, for example 7 when the highest id
                // is 6.
                this.id = nextId != null ? nextId.intValue() : 1;
            }
            else
            {
                // increments the id for the next object
                this.id = last.intValue() + 1;
            }
            lastIds.put(obj.getOrganization().getId(), Integer.valueOf(this.id));

            // sets the id in the current object
            obj.setId(this.id);
        }
    }
}
