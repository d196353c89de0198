/*
 * Numbers new SalesArticleDDModeImpl rows as Hibernate saves them, with one counter per
 * organization. The first unsaved row of an organization seeds its counter with MAX(id)+1 from
 * SalesArticleDDModes. Each later row adds one to the cached value, so only one query runs per
 * organization for the life of the singleton. onSave is synchronized, so concurrent saves through
 * this instance never receive the same id. Example: with ids up to 41 stored for an organization,
 * successive saves get 42, then 43.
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

public final class SalesArticleDDModeOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

    private static SalesArticleDDModeOnSaveInterceptor instance = new SalesArticleDDModeOnSaveInterceptor();

    private SalesArticleDDModeOnSaveInterceptor() {}

    public static SalesArticleDDModeOnSaveInterceptor getInstance() {
        return instance;
    }

    /**
     * Holds the last id handed out; the last id of each organization is kept in lastIds because the
     * hook is a single instance.
     */
    private int id = 0;

    /**
     * Keyed by the organization id; the value is the last id given to that organization.
     */
    private final Map<Object, Integer> lastIds = new HashMap<Object, Integer>();


    @Override
    public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // The hook sees saves of every entity type and ignores all but this one.
        if (!(entity instanceof SalesArticleDDModeImpl)) return;
        SalesArticleDDModeImpl ddmode = (SalesArticleDDModeImpl) entity;
        if (ddmode.getId() == Integer.MIN_VALUE) {
            Object orgKey = ddmode.getOrganization().getId();
            Integer lastId = lastIds.get(orgKey);
            // The database is queried only for the first unsaved entity of each organization; later
            // ones just increment the value cached for that organization.
            if (lastId == null) {
                // The query runs in a session opened for the persistence unit named by the
                // organization's getPuName, and that session is closed before the result is used.
                PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(
                        ((OrganizationDao) OrganizationDao.getInstance()).getOrganization(ddmode.getOrganization().getId()).getPuName());
                List<BigInteger> result = ps.createNativeQuery(
                        "SELECT MAX(s1.id) + 1 as nextnumber FROM SalesArticleDDModes s1 WHERE organization_id = :orgId")
                        .setParameter("orgId", ddmode.getOrganization().getId()).list();
                ApplicationController.getInstance().closePersistencySession(ps);
                // An empty list or a NULL MAX, as on a table with no rows for the organization,
                // makes the first id 1.
                BigInteger nextId = (result.isEmpty() ? null : result.get(0));
                this.id = (nextId != null ? nextId.intValue() : 1);
            } else {
                this.id = lastId + 1;
            }
            // Stored before the entity is changed, so the next save for this organization
            // continues from this id.
            lastIds.put(orgKey, this.id);
            ddmode.setId(this.id);
        }
    }
}
