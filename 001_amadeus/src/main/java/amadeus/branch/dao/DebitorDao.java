/*
 * Data access for the Debitor entity in the Debitors table, using the shared base's behaviour
 * through one instance.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.DebitorImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class DebitorDao extends AbstractDataAccessObject {

    /**
     * Built eagerly when the class loads, and the private constructor prevents further instances.
     */
    private static DataAccessObject instance = new DebitorDao();

    private DebitorDao() {
    }
    
    public static DataAccessObject getInstance() {
        return instance;
    }

    @Override
    protected String getEntityName() {
        return "Debitor";
    }

    @Override
    protected Class<?> getImplementationClass() {
        return DebitorImpl.class;
    }

    @Override
    protected String getTableName() {
        return "Debitors";
    }

}
