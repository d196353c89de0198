/*
 * Singleton that reads, creates, saves and deletes SalesArticleTransfer entities, each call
 * limited to the organization of the given ApplicationContext. generateTransfer only builds an
 * unsaved transfer bound to that organization; it reaches the database when passed to
 * saveTransfer. Lookups use HQL on the entity name, while removeAllTransfer issues native SQL
 * against the SalesArticleTransfers table.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.SalesArticleTransfer;
import amadeus.branch.article.SalesArticleTransferManager;
import amadeus.common.ApplicationContext;

import java.util.List;

public final class SalesArticleTransferManagerImpl implements
        SalesArticleTransferManager {

    private static SalesArticleTransferManager instance;

    static {
        instance = new SalesArticleTransferManagerImpl();
    }

    private SalesArticleTransferManagerImpl() {
    }

    public static SalesArticleTransferManager getInstance() {
        return instance;
    }

    @Override
    public SalesArticleTransfer getTransfer(ApplicationContext appctx, int id) {
        // uniqueResult gives null when no transfer in the organization has this id, and fails if
        // more than one row matches.
        SalesArticleTransfer transfer = (SalesArticleTransfer) appctx
                .getPersistencySession()
                .createQuery(
                        "FROM SalesArticleTransfer WHERE organization_id = :orgId AND id = :id")
                .setParameter("orgId", appctx.getOrganizationId())
                .setParameter("id", id).uniqueResult();

        return transfer;
    }

    @Override
    public SalesArticleTransfer[] getTransfers(ApplicationContext appctx) {
        @SuppressWarnings("unchecked")
        List<SalesArticleTransfer> transfers = (List<SalesArticleTransfer>) appctx
                .getPersistencySession()
                .createQuery(
                        "FROM SalesArticleTransfer WHERE organization_id = :orgId")
                .setParameter("orgId", appctx.getOrganizationId()).list();

        // Returns an empty array, not null, when the organization has no transfers.
        return transfers.toArray(new SalesArticleTransfer[transfers.size()]);
    }

    @Override
    public SalesArticleTransfer generateTransfer(ApplicationContext appctx) {
        SalesArticleTransferImpl transfer = new SalesArticleTransferImpl();
        transfer.setOrganization(appctx.getOrganization());
        return transfer;
    }

    @Override
    public boolean saveTransfer(ApplicationContext appctx,
            SalesArticleTransfer transfer) {
        // A null transfer is skipped and the method still returns true; removeTransfer behaves the
        // same way.
        if (transfer != null) {
            appctx.getPersistencySession().save(transfer);
        }
        return true;
    }

    @Override
    public boolean removeTransfer(ApplicationContext appctx,
            SalesArticleTransfer transfer) {
        if (transfer != null) {
            appctx.getPersistencySession().remove(transfer);
        }
        return true;
    }

    @Override
    public boolean removeAllTransfer(ApplicationContext appctx) {
        // The native DELETE removes all of the organization's rows in one statement instead of
        // removing each entity through the session.
        appctx.getPersistencySession()
                .createNativeQuery(
                        "DELETE FROM SalesArticleTransfers WHERE organization_id = :orgId")
                .setParameter("orgId", appctx.getOrganizationId())
                .executeUpdate();
        return false;
    }

}
