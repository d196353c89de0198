/*
 * Assigns ids to new SalesArticlePriceImpl rows when Hibernate saves them, keeping a separate
 * counter for each organization. Only entities whose getId() still returns Integer.MIN_VALUE are
 * numbered; any other id passes through untouched. The first such price of an organization reads
 * MAX(id)+1 from SalesArticlePrices, and each later one takes the cached value plus one.
 * Synchronization on onSave keeps two saves in this process from getting the same id.
 */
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

public final class SalesArticlePriceOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

    private static SalesArticlePriceOnSaveInterceptor instance = new SalesArticlePriceOnSaveInterceptor();

    private SalesArticlePriceOnSaveInterceptor() {
    }

    public static SalesArticlePriceOnSaveInterceptor getInstance() {
        return instance;
    }

    /**
     * Last id handed out, kept for the life of the process.
     */
    private int id = 0;

    /**
     * Last id handed out per organization, kept for the life of the process.
     */
    private final Map<Object, Integer> lastIds = new HashMap<Object, Integer>();

    @Override
    public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        if (!(entity instanceof SalesArticlePriceImpl))
            return;
        SalesArticlePriceImpl price = (SalesArticlePriceImpl) entity;
        if (price.getId() == Integer.MIN_VALUE) {
            // First unsaved price of an organization triggers the MAX query; afterwards ids are
            // taken by incrementing that organization's counter.
            Object orgId = price.getOrganization().getId();
            Integer last = lastIds.get(orgId);
            if (last == null) {
                // Opens a session on the persistence unit named by the organization's getPuName
                // and closes it right after the query, before the result is read.
                PersistencySessionV2 ps = ApplicationController.getInstance()
                        .getPersistencySession(((OrganizationDao) OrganizationDao.getInstance())
                                .getOrganization(price.getOrganization().getId()).getPuName());
                List<BigInteger> result = ps
                        .createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM SalesArticlePrices s1 WHERE organization_id = :orgId")
                        .setParameter("orgId", price.getOrganization().getId()).list();
                ApplicationController.getInstance().closePersistencySession(ps);
                // No stored prices yields NULL from MAX, so numbering starts at 1; with a highest
                // id of 9, the first new price gets 10 and the next gets 11.
                BigInteger nextId = (result.isEmpty() ? null : result.get(0));
                this.id = (nextId != null ? nextId.intValue() : 1);
            } else {
                this.id = last + 1;
            }
            // Caching the id just assigned is what lets later saves for this organization skip the
            // database query.
            lastIds.put(orgId, this.id);
            price.setId(this.id);
        }
    }

}
