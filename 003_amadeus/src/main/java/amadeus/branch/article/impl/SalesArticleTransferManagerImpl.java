/*
 * Reads, creates, saves and deletes SalesArticleTransfer entities, with each query limited to the
 * organization of the given context. generateTransfer only builds an unsaved instance carrying
 * that organization, which the caller later passes to saveTransfer.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.SalesArticleTransfer;
import amadeus.branch.article.SalesArticleTransferManager;
import amadeus.common.ApplicationContext;

import java.util.List;

public final class SalesArticleTransferManagerImpl
	implements SalesArticleTransferManager {
	
	private static SalesArticleTransferManager instance = new SalesArticleTransferManagerImpl();
	
	private SalesArticleTransferManagerImpl() {
	}
	
	public static SalesArticleTransferManager getInstance() {
		return instance;
	}
	
	@Override
	public SalesArticleTransfer getTransfer(ApplicationContext appctx, int id) {
		// uniqueResult gives null when no row in this organization matches the id, and throws if
		// more than one does.
		SalesArticleTransfer transfer = (SalesArticleTransfer) appctx.getPersistencySession().createQuery("FROM SalesArticleTransfer WHERE organization_id = :orgId AND id = :id").setParameter("orgId", appctx.getOrganizationId()).setParameter("id", id).uniqueResult();
		return transfer;
	}

	@SuppressWarnings("unchecked")
	@Override
	public SalesArticleTransfer[] getTransfers(ApplicationContext appctx) {
		List<SalesArticleTransfer> transfers = appctx.getPersistencySession().createQuery("FROM SalesArticleTransfer WHERE organization_id = :orgId").setParameter("orgId", appctx.getOrganizationId()).list();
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
		if (transfer != null) {
			// A null transfer is skipped and true is still returned; removeTransfer does the same.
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
		// Native bulk delete that goes straight to the table, so transfer objects already loaded
		// in this session are not removed from it.
		appctx.getPersistencySession().createNativeQuery("DELETE FROM SalesArticleTransfers WHERE organization_id = :orgId").setParameter("orgId", appctx.getOrganizationId()).executeUpdate();
		return false;
	}

}
