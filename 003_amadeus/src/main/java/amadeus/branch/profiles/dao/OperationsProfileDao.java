/*
 * Supplies one shared data access object for operations profiles. It names OperationsProfileImpl
 * as the class to load and gives the entity and table names that match that class's annotations.
 */
package amadeus.branch.profiles.dao;

import amadeus.branch.profiles.impl.OperationsProfileImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class OperationsProfileDao extends AbstractDataAccessObject {

    /**
     * Created once when the class loads; the private constructor blocks any other instance, and
     * callers receive it as the general DataAccessObject type.
     */
    private static OperationsProfileDao instance = new OperationsProfileDao ();

    private OperationsProfileDao () {
    }

    public static DataAccessObject getInstance () {
        return instance;
    }

    @Override
    protected String getEntityName () {
        return "OperationsProfile";
    }

    @Override
    protected Class<?> getImplementationClass () {
        return OperationsProfileImpl.class;
    }

    protected String getTableName () {
        return "OperationsProfiles";
    }

}
