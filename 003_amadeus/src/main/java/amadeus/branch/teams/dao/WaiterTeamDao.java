/*
 * Single shared data access object for waiter teams, created eagerly in a static field behind a
 * private constructor. It supplies the names WaiterTeamImpl declares in its @Entity and @Table
 * annotations.
 */
package amadeus.branch.teams.dao;

import amadeus.branch.teams.impl.WaiterTeamImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public class WaiterTeamDao extends AbstractDataAccessObject {

    private static DataAccessObject instance = new WaiterTeamDao();

    private WaiterTeamDao() {
    }

    public static DataAccessObject getInstance() {
        return instance;
    }


    @Override
    protected String getEntityName() {
        return "WaiterTeam";
    }


    @Override
    protected Class<?> getImplementationClass() {
        return WaiterTeamImpl.class;
    }


    protected String getTableName() {
        return "WaiterTeams";
    }

}
