/*
 * Assigns ids, per organization, to new WaiterTeamInstanceImpl entities as they are saved. The
 * first save for an organization reads MAX(id)+1 from WaiterTeamInstances through that
 * organization's persistence session. Later saves add one to the value cached in ids. onSave is
 * synchronized on the single instance, so two saves in one JVM cannot take the same cached id.
 */
package amadeus.branch.teams.impl;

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

public final class WaiterTeamInstanceOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

    private static AmadeusHibernateInterceptor.AmadeusOnSaveHook instance = new WaiterTeamInstanceOnSaveInterceptor();

    private WaiterTeamInstanceOnSaveInterceptor() {
    }

    public static AmadeusHibernateInterceptor.AmadeusOnSaveHook getInstance() {
        return instance;
    }

    /**
     * Last id handed out; each organization's last id is kept in ids, and an organization with no
     * entry there has not yet been read from the database.
     */
    private int id = 0;

    private final Map<Object, Integer> ids = new HashMap<Object, Integer>();

    @Override
    public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // Called for every saved entity; any other type passes through untouched.
        if (!(entity instanceof WaiterTeamInstanceImpl)) {
            return;
        }
        WaiterTeamInstanceImpl obj = (WaiterTeamInstanceImpl) entity;
        // Only entities still holding the constructor's MIN_VALUE placeholder get an id; an id set
        // explicitly is kept.
        if (obj.getId() == Integer.MIN_VALUE) {
            final Object orgKey = obj.getOrganization().getId();
            final Integer cached = ids.get(orgKey);
            if (cached == null) {
                final PersistencySessionV2 ps = ApplicationController.getInstance()
                        .getPersistencySession(((OrganizationDao) OrganizationDao.getInstance())
                        .getOrganization(obj.getOrganization().getId()).getPuName());
                final List<BigInteger> result = ps.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM WaiterTeamInstances s1 WHERE organization_id = :orgId").setParameter("orgId", obj.getOrganization().getId()).list();
                ApplicationController.getInstance().closePersistencySession(ps);
                // MAX over no rows gives NULL, so an organization with no instances starts at 1.
                // For example, existing ids 1 to 7 give 8.
                final BigInteger nextId = (result.isEmpty() ? null : result.get(0));
                this.id = (nextId != null ? nextId.intValue() : 1);
            } else {
                // For example, a cached 8 gives 9 with no database read.
                this.id = cached + 1;
            }
            // The cache holds the last id handed out for each organization, so the next save adds
            // one to it.
            ids.put(orgKey, this.id);
            obj.setId(this.id);
        }
    }
    
}
