/*
 * Keeps an ordered list of up to MAX_SORTORDERS sort orders per organization in SortOrderSequence,
 * where each row pairs a slot number with a sortorder_id. Reading loads the ids in slot order and
 * resolves each one through SortOrderDao. Writing first reads the current list, then walks slots 0
 * to MAX_SORTORDERS-1, comparing the old and new entry at each position. Changed ids are updated,
 * slots past the end of the new list are deleted and slots past the end of the old list are
 * inserted, so unchanged slots cost no write. The two setters run the same walk, one taking
 * SortOrder objects and one taking raw ids.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.SortOrder;
import amadeus.branch.article.SortOrderSequenceManager;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.common.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.CacheMode;

public final class SortOrderSequenceManagerImpl implements SortOrderSequenceManager {

    /**
     * Limit on slots: the reader drops anything beyond it, and both setters ignore sequence
     * entries from index 10 on.
     */
    public static final int MAX_SORTORDERS = 10;

    private static SortOrderSequenceManager instance;

    static {
        instance = new SortOrderSequenceManagerImpl();
    }

    private SortOrderSequenceManagerImpl() {
    }

    public static SortOrderSequenceManager getInstance() {
        return instance;
    }


    @Override
    public SortOrder[] getSortOrderSequence(ApplicationContext appctx) {
        @SuppressWarnings("unchecked")
        List<Integer> ids = appctx
                .getPersistencySession()
                .createNativeQuery(
                        "SELECT sortorder_id FROM SortOrderSequence WHERE organization_id = :orgId ORDER BY number ASC",
                        false).setParameter("orgId", appctx.getOrganizationId()).list();

        List<SortOrder> list = new ArrayList<SortOrder>();
        for (int i = 0; i < ids.size(); i++) {
            // One DAO read per stored id, kept in slot order.
            list.add((SortOrder) SortOrderDao.getInstance().read(appctx, ids.get(i).intValue()));
        }
        // limit to MAX_SORTORDERS
        while (list.size() > MAX_SORTORDERS) {
            list.remove(list.size() - 1);
        }

        // Rows beyond the limit stay in the table; they are only cut from the returned array.
        return list.toArray(new SortOrder[list.size()]);
    }


    @Override
    public void setSortOrderSequence(ApplicationContext appctx, SortOrder[] sequence) {
        // check out what the current situation is
        SortOrder[] old = getSortOrderSequence(appctx);

        // The walk matches position i of old with the row whose number is i. Example: old [A, B,
        // C] and new [A, D] leave slot 0 alone, update slot 1 to D and delete slot 2, while slots
        // 3 to 9 need nothing.
        for (int i = 0; i < MAX_SORTORDERS; i++) {
            if ((i < old.length) && (i < sequence.length)) {
                // Ids are compared, not objects, so a different instance of the same sort order
                // causes no write.
                if (old[i].getId() != sequence[i].getId()) {
                    // update the link
                    appctx
                            .getPersistencySession()
                            .createNativeQuery(
                                    "UPDATE SortOrderSequence SET sortorder_id = :plId WHERE organization_id = :orgId AND number = :idx")
                            .setCacheMode(CacheMode.REFRESH)
                            .setParameter("plId", sequence[i].getId())
                            .setParameter("orgId", appctx.getOrganizationId())
                            .setParameter("idx", i).executeUpdate();
                }
            } else if ((i < old.length) && (i >= sequence.length)) {
                // delete the link
                appctx
                        .getPersistencySession()
                        .createNativeQuery(
                                "DELETE FROM SortOrderSequence WHERE organization_id = :orgId AND number = :idx")
                        .setCacheMode(CacheMode.REFRESH)
                        .setParameter("orgId", appctx.getOrganizationId())
                        .setParameter("idx", i).executeUpdate();
            } else if ((i >= old.length) && (i < sequence.length)) {
                // create a new link
                appctx
                        .getPersistencySession()
                        .createNativeQuery(
                                "INSERT INTO SortOrderSequence (number, organization_id, sortorder_id) VALUES (:idx, :orgId, :plId)")
                        .setCacheMode(CacheMode.REFRESH)
                        .setParameter("plId", sequence[i].getId())
                        .setParameter("orgId", appctx.getOrganizationId())
                        .setParameter("idx", i).executeUpdate();
            }
        }
    }

    @Override
    public void setSortOrderSequence(ApplicationContext appctx, Integer[] sequence) {
        // Same slot walk as the SortOrder overload, but it compares and writes the given ids
        // directly; a null element at a slot that already exists throws on intValue().
        SortOrder[] old = getSortOrderSequence(appctx);

        for (int i = 0; i < MAX_SORTORDERS; i++) {
            if ((i < old.length) && (i < sequence.length)) {
                if (old[i].getId() != sequence[i].intValue()) {
                    // update the link
                    appctx
                            .getPersistencySession()
                            .createNativeQuery(
                                    "UPDATE SortOrderSequence SET sortorder_id = :plId WHERE organization_id = :orgId AND number = :idx")
                            .setCacheMode(CacheMode.REFRESH)
                            .setParameter("plId", sequence[i])
                            .setParameter("orgId", appctx.getOrganizationId())
                            .setParameter("idx", i).executeUpdate();
                }
            } else if ((i < old.length) && (i >= sequence.length)) {
                // delete the link
                appctx
                        .getPersistencySession()
                        .createNativeQuery(
                                "DELETE FROM SortOrderSequence WHERE organization_id = :orgId AND number = :idx")
                        .setCacheMode(CacheMode.REFRESH)
                        .setParameter("orgId", appctx.getOrganizationId())
                        .setParameter("idx", i).executeUpdate();
            } else if ((i >= old.length) && (i < sequence.length)) {
                // create a new link
                appctx
                        .getPersistencySession()
                        .createNativeQuery(
                                "INSERT INTO SortOrderSequence (number, organization_id, sortorder_id) VALUES (:idx, :orgId, :plId)")
                        .setCacheMode(CacheMode.REFRESH)
                        .setParameter("plId", sequence[i])
                        .setParameter("orgId", appctx.getOrganizationId())
                        .setParameter("idx", i).executeUpdate();
            }
        }
    }
}
