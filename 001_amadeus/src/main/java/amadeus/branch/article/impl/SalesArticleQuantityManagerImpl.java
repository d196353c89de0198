/*
 * Applies scheduled article quantities for one organization in a single native UPDATE. Each
 * article whose quantity_timestamp is set and not later than the current time in epoch
 * milliseconds gets new_quantity copied into current_quantity, and then new_quantity and the
 * timestamp are reset to 0.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.SalesArticleQuantityManager;
import amadeus.common.ApplicationContext;

public class SalesArticleQuantityManagerImpl implements SalesArticleQuantityManager {

    private static SalesArticleQuantityManagerImpl instance;

    static {
        instance = new SalesArticleQuantityManagerImpl();
    }

    private SalesArticleQuantityManagerImpl() {
    }

    public static SalesArticleQuantityManagerImpl getInstance() {
        return instance;
    }

    @Override
    public void update(ApplicationContext appctx) {
        StringBuilder sql = new StringBuilder();
        sql.append("Update SalesArticles SET ");
        // A timestamp of 0 means nothing is scheduled, which is why the WHERE clause skips such
        // rows.
        sql.append(" SalesArticles.quantity_timestamp = 0,");
        // current_quantity is assigned before new_quantity is zeroed, so it takes the scheduled
        // value even where SET clauses apply left to right.
        sql.append(" SalesArticles.current_quantity = SalesArticles.new_quantity,  ");
        sql.append(" SalesArticles.new_quantity = 0  ");
        sql.append(" WHERE (organization_id = :orgid )");
        // Example: a row with timestamp 1500 is updated when now is 2000, but is left waiting when
        // now is 1000.
        sql.append(" AND (SalesArticles.quantity_timestamp <= :now )");
        sql.append(" AND (SalesArticles.quantity_timestamp != 0)");
        appctx.getPersistencySession()
                .createNativeQuery(sql.toString())
                .setParameter("orgid", appctx.getOrganizationId())
                .setParameter("now", System.currentTimeMillis()).executeUpdate();
    }
}
