/*
 * Gives the shared data-access base the FinanceCategory entity, its implementation class and the
 * FinanceCategories table, through one instance.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.FinanceCategoryImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class FinanceCategoryDao extends AbstractDataAccessObject {

    /**
     * Sole instance, created when the class loads, and the constructor is private.
     */
    private static DataAccessObject instance = new FinanceCategoryDao();

    private FinanceCategoryDao() {
    }
    
    public static DataAccessObject getInstance() {
        return instance;
    }

    @Override
    protected String getEntityName() {
        return "FinanceCategory";
    }

    @Override
    protected Class<?> getImplementationClass() {
        return FinanceCategoryImpl.class;
    }

    @Override
    protected String getTableName() {
        return "FinanceCategories";
    }

}
