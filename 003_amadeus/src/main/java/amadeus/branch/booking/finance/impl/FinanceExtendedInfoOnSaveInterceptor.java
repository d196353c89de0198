/*
 * Hibernate on-save hook that gives each new FinanceExtendedInfoImpl, recognized by its
 * Integer.MIN_VALUE id, the next number within its organization. On the first save for an
 * organization it opens a separate session for that organization's persistence unit, reads
 * MAX(id)+1 and closes the session. Later saves increment the cached counter without querying the
 * database. The method is synchronized, so the map lookup, the increment and the store happen as
 * one step per call.
 */
package amadeus.branch.booking.finance.impl;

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
 * Assigns ids to new finance records from in-memory counters seeded once per organization from the database.
 */
public class FinanceExtendedInfoOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {
    private static FinanceExtendedInfoOnSaveInterceptor instance = new FinanceExtendedInfoOnSaveInterceptor();

    private FinanceExtendedInfoOnSaveInterceptor() {
    }

    public static FinanceExtendedInfoOnSaveInterceptor getInstance() {
        return instance;
    }

    /**
     * Holds the id assigned last. Each organization has its own counter in {@link #counters},
     * seeded from that organization's maximum.
     */
    private int id = 0;

    private final Map<Object, Integer> counters = new HashMap<Object, Integer>();

    @Override
    public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // The hook is called for every saved entity; entities of other types pass through
        // untouched.
        if (!(entity instanceof FinanceExtendedInfoImpl)) {
            return;
        }
        FinanceExtendedInfoImpl info = (FinanceExtendedInfoImpl) entity;
        // Only records that still carry the constructor's marker get a number; a record that
        // already has an id keeps it.
        if (info.getId() == Integer.MIN_VALUE) {
            if (!counters.containsKey(info.getOrganization().getId())) {
                PersistencySessionV2 ps = ApplicationController.getInstance()
                        .getPersistencySession(
                                ((OrganizationDao) OrganizationDao.getInstance()).getOrganization(info.getOrganization().getId())
                                        .getPuName());
                List<BigInteger> result = ps
                        .createNativeQuery(
                                "SELECT MAX(s1.id) + 1 as nextnumber FROM FinanceExtendedInfo s1 WHERE organization_id = :orgId")
                        .setParameter("orgId", info.getOrganization().getId()).list();
                ApplicationController.getInstance().closePersistencySession(ps);
                // MAX over no rows gives a single NULL row, so an organization without records
                // starts at 1; an empty result list is treated the same way.
                BigInteger nextId = result.isEmpty() ? null : result.get(0);
                this.id = nextId != null ? nextId.intValue() : 1;
            } else {
                // Counter increments are serialized by the synchronized method.
                this.id = counters.get(info.getOrganization().getId()) + 1;
            }
            // The counter is stored before the id is set, so the next call for this organization
            // continues from it. Example: a database maximum of 41 gives 42, and the next save
            // gives 43.
            counters.put(info.getOrganization().getId(), this.id);
            info.setId(this.id);
        }
    }
}
