/*
 * Assigns ids to new WaiterTeamMembershipImpl entities just before they are saved, as a single
 * shared hook that ignores every other entity type. The first new membership of an organization
 * reads the table's highest id plus one through a separate persistency session for that
 * organization's persistence unit. Later ones count up from the value kept in memory for that
 * organization. onSave is synchronized, so concurrent saves through this instance do not
 * interleave while an id is picked.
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

public final class WaiterTeamMembershipOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

    private static AmadeusHibernateInterceptor.AmadeusOnSaveHook instance = new WaiterTeamMembershipOnSaveInterceptor();
    private WaiterTeamMembershipOnSaveInterceptor() {}
    public static AmadeusHibernateInterceptor.AmadeusOnSaveHook getInstance() { return instance; }

    /**
     * Last id handed out; each organization's counter is kept in ids.
     */
    private int id = 0;

    /**
     * Maps each organization id to the last id assigned for it; an entry is created on the first
     * save for that organization.
     */
    private final Map<Object, Integer> ids = new HashMap<Object, Integer>();

    /**
     * @see amadeus.persistency.AmadeusHibernateInterceptor.AmadeusOnSaveHook#onSave(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
     */
    public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        if (!(entity instanceof WaiterTeamMembershipImpl)) {
            return;
        }
        WaiterTeamMembershipImpl obj = (WaiterTeamMembershipImpl) entity;
        // Entities that already carry a real id are left alone.
        if (obj.getId() == Integer.MIN_VALUE) {
            // The database maximum is read once per organization and then incremented in memory,
            // for example max 41 gives 42, then 43, 44.
            final Object orgKey = obj.getOrganization().getId();
            final Integer cached = ids.get(orgKey);
            if (cached == null) {
                // One-off to get current max id from database
                PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(
                        ((OrganizationDao) OrganizationDao.getInstance()).getOrganization(obj.getOrganization().getId()).getPuName());
                List<BigInteger> result = ps.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM WaiterTeamMemberships s1 WHERE organization_id = :orgId")
                        .setParameter("orgId", obj.getOrganization().getId())
                        .list();
                ApplicationController.getInstance().closePersistencySession(ps);
                // With no rows for the organization yet, MAX yields null, so numbering starts at
                // 1.
                BigInteger nextId = result.isEmpty() ? null : result.get(0);
                this.id = nextId != null ? nextId.intValue() : 1;
            }
            else {
                this.id = cached + 1;
            }
            ids.put(orgKey, this.id);
            obj.setId(this.id);
        }
    }

}
