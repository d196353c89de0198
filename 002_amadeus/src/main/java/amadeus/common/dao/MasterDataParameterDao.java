/*
 * Singleton data access for master data parameters, binding the generic DAO's queries to the
 * MasterDataParameter entity, the amadeus.MasterDataParameters table and MasterDataParameterImpl.
 */
package amadeus.common.dao;

import amadeus.common.DataAccessObject;
import amadeus.common.impl.MasterDataParameterImpl;

public final class MasterDataParameterDao extends AbstractDataAccessObject {

    /**
     * Created eagerly at class load; the private constructor keeps it the only instance.
     */
    private static DataAccessObject instance = new MasterDataParameterDao();

    private MasterDataParameterDao() {
    }

    public static DataAccessObject getInstance() {
        return instance;
    }

    protected String getEntityName() {
        return "MasterDataParameter";
    }
    
    protected String getTableName() {
        return "amadeus.MasterDataParameters";
    }

    protected Class<?> getImplementationClass() {
        return MasterDataParameterImpl.class;
    }

}
