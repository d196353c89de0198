/*
 * Configures the shared data-access base for the FloatingGuestCheckNumber entity and the
 * FloatingGuestCheckNumbers table, exposed through one instance.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.FloatingGuestCheckNumberImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class FloatingGuestCheckNumberDao extends AbstractDataAccessObject {

    /**
     * Eagerly created sole instance, and the constructor is private.
     */
    private static DataAccessObject instance = new FloatingGuestCheckNumberDao();

    private FloatingGuestCheckNumberDao() {
    }
    
    public static DataAccessObject getInstance() {
        return instance;
    }

    @Override
    protected String getEntityName() {
        return "FloatingGuestCheckNumber";
    }

    @Override
    protected Class<?> getImplementationClass() {
        return FloatingGuestCheckNumberImpl.class;
    }

    @Override
    protected String getTableName() {
        return "FloatingGuestCheckNumbers";
    }

}
