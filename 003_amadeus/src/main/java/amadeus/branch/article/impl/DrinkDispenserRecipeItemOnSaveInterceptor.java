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
 * Ensures an correct value of the id field before the new DrinkDispenserRecipeItem will be saved.
 */
public final class DrinkDispenserRecipeItemOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook
{
    /** The instance for singleton access */
    private static AmadeusHibernateInterceptor.AmadeusOnSaveHook instance = new DrinkDispenserRecipeItemOnSaveInterceptor();

    /**
     * Private constructor
     */
    private DrinkDispenserRecipeItemOnSaveInterceptor()
    {
    }

    /**
     * @return the instance
     */
    public static AmadeusHibernateInterceptor.AmadeusOnSaveHook getInstance()
    {
        // One shared instance, so the id counters below are shared; they are kept per organization.
        return instance;
    }

    /** The id of the next DrinkDispenserRecipeItem entity */
    private int id = 0;

    /** The last assigned id per organization id */
    private final Map<Object, Integer> lastIds = new HashMap<Object, Integer>();

    /**
     * {@inheritDoc}
     */
    public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types)
    {
        // ensures the implementation type
        if (!(entity instanceof DrinkDispenserRecipeItemImpl))
        {
            return;
        }

        // do further actions only for the implementation type and for new entities
        DrinkDispenserRecipeItemImpl obj = (DrinkDispenserRecipeItemImpl)entity;
        // Only unsaved items (id still Integer.MIN_VALUE) get an id; ids that are already set are
        // left unchanged.
        if (obj.getId() == Integer.MIN_VALUE)
        {
            Object orgId = obj.getOrganization().getId();
            Integer lastId = this.lastIds.get(orgId);
            // if it is the first time for this organization calculates the id
            if (lastId == null)
            {
                // The session comes from the persistence unit of the entity's organization.
                PersistencySessionV2 ps =
                    ApplicationController.getInstance().getPersistencySession(
                        ((OrganizationDao)OrganizationDao.getInstance()).getOrganization(obj.getOrganization().getId()).getPuName());
                // MAX over no rows gives one row holding NULL, which is handled below.
                List<BigInteger> result =
                    ps.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM DrinkDispenserRecipeItems s1 WHERE organization_id = :orgId").setParameter("orgId", obj.getOrganization().getId()).list();
                // Closed right after the query; if the query throws, it is not closed.
                ApplicationController.getInstance().closePersistencySession(ps);
                BigInteger nextId = result.isEmpty() ? null : (BigInteger)result.get(0);
                // With no rows, or a NULL maximum, numbering starts at 1; for example, a maximum
                // of 41 gives 42.
                this.id = nextId != null ? nextId.intValue() : 1;
            }
            else
            {
                // increments the id for the next object
                this.id = lastId.intValue() + 1;
            }
            this.lastIds.put(orgId, Integer.valueOf(this.id));

            // sets the id in the current object
            obj.setId(this.id);
        }
    }
}
