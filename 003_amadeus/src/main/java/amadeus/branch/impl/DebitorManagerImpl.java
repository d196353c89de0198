/*
 * Looks up debitors in the context's organization, either by an exact combination of source
 * system, source id and code, or by a free-text search. For a blank query, findDebitor returns
 * every active debitor that DebitorDao reads. Otherwise a native SQL search collects matching ids
 * across debitors, natural persons, juristic persons and local vouchers, and only active debitors
 * from the DAO whose id is among them are kept.
 */
package amadeus.branch.impl;

import amadeus.branch.Debitor;
import amadeus.branch.DebitorManager;
import amadeus.branch.dao.DebitorDao;
import amadeus.common.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class implements the DebitorManager interface and is used to look up
 * and search debitors.
 * 
 */
public final class DebitorManagerImpl implements DebitorManager {

    /**
     * Singleton instance of this class.
     */
    private static DebitorManager INSTANCE = new DebitorManagerImpl();

    /**
     * Hide constructor to prevent creation from the outside.
     */
    private DebitorManagerImpl() {
    }

    /**
     * Gets the singleton instance.
     * 
     * @return the instance
     */
    public static DebitorManager getInstance() {
        return INSTANCE;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public Debitor getDebitor(ApplicationContext appctx, String sourceSystem,
            int sourceId, String code) {

        // All four criteria must match. When several rows match, the first in list order is
        // returned; with no match the result is null.
        List<Debitor> list = appctx
                .getPersistencySession()
                .createQuery(
                        "FROM Debitor WHERE "
                                + "organization_id = :orgId "
                                + "AND source_system = :srcSys "
                                + "AND source_id = :srcId " + "AND code = :code")
                .setParameter("orgId", appctx.getOrganizationId())
                .setParameter("srcSys", sourceSystem)
                .setParameter("srcId", sourceId).setParameter("code", code)
                .list();

        if (list.isEmpty()) {
            return null;
        } else {
            return list.get(0);
        }

    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public Debitor[] findDebitor(ApplicationContext appctx, String query) {
        List<Debitor> list = new ArrayList<Debitor>();

        // A null, empty or whitespace-only query skips the SQL search entirely and returns only
        // the active debitors.
        if (StringUtils.trimToNull(query) == null) {
            Debitor[] debits = (Debitor[]) DebitorDao.getInstance().readAll(
                    appctx, null);

            for (Debitor d : debits) {
                if (d.isActive()) {
                    list.add(d);
                }
            }

        } else {
            // Names and descriptions are matched case-insensitively as substrings, so the query
            // "ann" becomes "%ann%" and matches "Hannah". The number is compared with LIKE against
            // the raw query with no wildcards added, so it matches only equal numbers unless the
            // query itself contains % or _. The outer join on vouchers can return the same id more
            // than once.
            List<Integer> ids = appctx
                    .getPersistencySession()
                    .createNativeQuery(
                            "SELECT debitors.id " + "FROM ( ( debitors "
                                    + "LEFT OUTER JOIN naturalpersons ON (debitors.natperson_id = naturalpersons.id) "
                                    + "AND (debitors.organization_id = naturalpersons.organization_id) ) "
                                    + "LEFT OUTER JOIN juristicpersons ON (debitors.jurperson_id = juristicpersons.id) "
                                    + "AND (debitors.organization_id = juristicpersons.organization_id) ) "
                                    + "LEFT OUTER JOIN voucherslocal ON "
                                    + "(voucherslocal.debitor_id = debitors.id) "
                                    + "AND (voucherslocal.organization_id = debitors.organization_id) "
                                    + "WHERE (debitors.id IS NOT NULL) "
                                    + "AND (  "
                                    + "UPPER(naturalpersons.first_name) LIKE UPPER(:query) "
                                    + "OR UPPER(naturalpersons.last_name) LIKE UPPER(:query) "
                                    + "OR    UPPER(voucherslocal.name) LIKE UPPER(:query) "
                                    + "OR UPPER(juristicpersons.companyname) LIKE UPPER(:query) "
                                    + "OR UPPER(debitors.description) LIKE UPPER(:query) "
                                    + "OR UPPER(debitors.name) LIKE UPPER(:query) "
                                    + "OR (debitors.number) LIKE (:number)) "
                                    + "AND (debitors.organization_id = :orgId)")
                    .setParameter("orgId", appctx.getOrganizationId())
                    .setParameter("query", "%" + query + "%")
                    .setParameter("number", query).list();

            // The result is built by walking the DAO list rather than the id list. Each active
            // debitor therefore appears at most once, even when an id was returned several times,
            // and the order follows the DAO's order.
            Debitor[] debitors = (Debitor[]) DebitorDao.getInstance().readAll(
                    appctx, null);

            for (Debitor debitor : debitors) {
                if (debitor.isActive() && ids.contains(debitor.getId())) {
                    list.add(debitor);
                }
            }
        }

        return list.toArray(new Debitor[list.size()]);
    }
}
