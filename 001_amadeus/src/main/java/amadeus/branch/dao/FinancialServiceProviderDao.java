/*
 * Maps the FinancialServiceProvider entity and its implementation class to the
 * FinancialServiceProviders table for the shared data-access base, through one instance.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.FinancialServiceProviderImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class FinancialServiceProviderDao extends AbstractDataAccessObject {

    /**
     * Sole instance, built when the class loads, and the private constructor keeps others from
     * being made.
     */
    private static DataAccessObject instance = new FinancialServiceProviderDao();

    private FinancialServiceProviderDao() {
    }
    
    public static DataAccessObject getInstance() {
        return instance;
    }

    @Override
    protected String getEntityName() {
        return "FinancialServiceProvider";
    }

    @Override
    protected Class<?> getImplementationClass() {
        return FinancialServiceProviderImpl.class;
    }

    @Override
    protected String getTableName() {
        return "FinancialServiceProviders";
    }

}
