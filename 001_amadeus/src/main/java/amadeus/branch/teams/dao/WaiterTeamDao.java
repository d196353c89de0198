/*
 * Singleton data access object for waiter teams that tells the generic base class which entity
 * name, implementation class and table to work with. The constructor is private and the only
 * instance is created when the class loads, so callers reach it solely through getInstance.
 */
package amadeus.branch.teams.dao;

import amadeus.branch.teams.impl.WaiterTeamImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * DAO Class to access WaiterTeamImpl
 */
public class WaiterTeamDao extends AbstractDataAccessObject {

    private WaiterTeamDao() {
    }

    /**
     * Built eagerly in the static initializer, so getInstance never returns null and needs no
     * locking.
     */
    private static DataAccessObject instance = new WaiterTeamDao();

    /**
     * @return Instance
     */
    public static DataAccessObject getInstance() {
        return instance;
    }

    /* (non-Javadoc)
     * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
     */
    @Override
    protected String getEntityName() {
        return "WaiterTeam";
    }

    /* (non-Javadoc)
     * @see amadeus.common.dao.AbstractDataAccessObject#getImplementationClass()
     */
    @Override
    protected Class<?> getImplementationClass() {
        return WaiterTeamImpl.class;
    }

    /* (non-Javadoc)
     * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
     */
    @Override
    protected String getTableName() {
        return "WaiterTeams";
    }

}
