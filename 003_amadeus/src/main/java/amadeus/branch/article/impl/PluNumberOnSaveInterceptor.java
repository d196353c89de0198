/*
 * Fills in the id of a PluNumberImpl that reaches Hibernate's save still carrying the
 * Integer.MIN_VALUE marker. It acts as the on-save hook that PluNumberImpl registers in its static
 * block. Ids come from a per-organization counter that is seeded once from MAX(id) + 1 in a
 * separate persistency session. After that seed, ids come only from the in-memory counter. onSave
 * is synchronized because the map and the id field are shared by every caller of the singleton.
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

public final class PluNumberOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

    private static PluNumberOnSaveInterceptor instance = new PluNumberOnSaveInterceptor();

    private PluNumberOnSaveInterceptor() {
    }

    public static PluNumberOnSaveInterceptor getInstance() {
        return instance;
    }

    /**
     * Last id handed out; the per-organization counters are kept in nextIds, each seeded from
     * that organization's first save and then only counted up.
     */
    private int id = 0;

    /**
     * Keyed by organization id; each value is the last id handed out for that organization.
     */
    private final Map<Object, Integer> nextIds = new HashMap<Object, Integer>();

    @Override
    public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // Other entity types pass through untouched.
        if (!(entity instanceof PluNumberImpl)) {
            return;
        }
        PluNumberImpl obj = (PluNumberImpl) entity;
        if (obj.getId() == Integer.MIN_VALUE) {
            // Only the first save per organization queries MAX(id) + 1; later saves increment in
            // memory. For a highest id of 41 the first gets 42, the next 43.
            Integer current = nextIds.get(obj.getOrganization().getId());
            if (current == null) {
                // Opens a session on the organization's own persistence unit, looked up by its
                // name, and closes it right after the query.
                PersistencySessionV2 ps = ApplicationController.getInstance()
                        .getPersistencySession(((OrganizationDao) OrganizationDao.getInstance()).getOrganization(obj.getOrganization().getId()).getPuName());
                List<BigInteger> result = ps.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM PluNumbers s1"
                        + " WHERE organization_id = :orgId")
                        .setParameter("orgId", obj.getOrganization().getId())
                        .list();
                ApplicationController.getInstance().closePersistencySession(ps);
                BigInteger nextId = ((result.isEmpty()) ? null : result.get(0));
                // MAX over no rows gives null, so an organization's first PLU number gets id 1.
                this.id = ((nextId != null) ? nextId.intValue() : 1);
            } else {
                this.id = current.intValue() + 1;
            }
            nextIds.put(obj.getOrganization().getId(), this.id);
            obj.setId(this.id);
        }
    }
}
