/*
 * Gives the common data-access base the FinanceType entity, FinanceTypeImpl and the FinanceTypes
 * table, reached through one instance.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.FinanceTypeImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class FinanceTypeDao extends AbstractDataAccessObject {

    /**
     * Created eagerly, and the private constructor makes it the only instance.
     */
    private static DataAccessObject instance = new FinanceTypeDao();

    private FinanceTypeDao() {
    }
    
    public static DataAccessObject getInstance() {
        return instance;
    }

    @Override
    protected String getEntityName() {
        return "FinanceType";
    }

    @Override
    protected Class<?> getImplementationClass() {
        return FinanceTypeImpl.class;
    }

    @Override
    protected String getTableName() {
        return "FinanceTypes";
    }

}
