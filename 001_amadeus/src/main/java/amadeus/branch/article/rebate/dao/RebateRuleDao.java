/*
 * Binds AbstractDataAccessObject to rebate rules through one eagerly created instance whose three
 * protected overrides supply the entity name, RebateRuleImpl class and RebateRules table.
 */
package amadeus.branch.article.rebate.dao;

import amadeus.branch.article.rebate.impl.RebateRuleImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class RebateRuleDao
        extends AbstractDataAccessObject
        implements DataAccessObject {

    private static RebateRuleDao instance = new RebateRuleDao();

    private RebateRuleDao() {
    }

    /**
     * Returns the shared instance typed only as the DataAccessObject interface.
     */
    public static DataAccessObject getInstance() {
        return instance;
    }

    protected String getEntityName() {
        return "RebateRule";
    }

    protected Class<?> getImplementationClass() {
        return RebateRuleImpl.class;
    }

    protected String getTableName() {
        return "RebateRules";
    }
}
