/*
 * Applies pending quantity changes for the context's organization in one bulk update. Every
 * SalesArticles row whose quantity_timestamp is non-zero and not later than the current epoch
 * milliseconds gets current_quantity set to new_quantity, and then new_quantity and the timestamp
 * are reset to 0.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.SalesArticleQuantityManager;
import amadeus.common.ApplicationContext;

public class SalesArticleQuantityManagerImpl 
	implements SalesArticleQuantityManager {

	private static SalesArticleQuantityManagerImpl instance = new SalesArticleQuantityManagerImpl();
	private SalesArticleQuantityManagerImpl() {
	}
	
	public static SalesArticleQuantityManagerImpl getInstance() {
		return instance;
	}
	
	@Override
	public void update(ApplicationContext appctx) {
		StringBuilder sql = new StringBuilder();
		sql.append("Update SalesArticles SET ");
		sql.append(" SalesArticles.quantity_timestamp = 0,");
		sql.append(" SalesArticles.current_quantity = SalesArticles.new_quantity,  ");
		sql.append(" SalesArticles.new_quantity = 0  ");
		sql.append(" WHERE (organization_id = :orgid )");
		sql.append(" AND (SalesArticles.quantity_timestamp <= :now )");
		// A timestamp of 0 means nothing is pending, so rows already applied are skipped and a
		// repeated call does not apply them again.
		sql.append(" AND (SalesArticles.quantity_timestamp != 0)");
				
		appctx.getPersistencySession().createNativeQuery(sql.toString()).
		setParameter("orgid", appctx.getOrganizationId()).
		setParameter("now", Long.valueOf(System.currentTimeMillis())).
		executeUpdate();
		
	}

	
	
}
