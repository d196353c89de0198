/*
 * Final, single shared data access object for team roles, created eagerly behind a private
 * constructor. It names the WaiterTeamRole entity, the WaiterTeamRoles table and
 * WaiterTeamRoleImpl as the mapped class.
 */
package amadeus.branch.teams.dao;

import amadeus.branch.teams.impl.WaiterTeamRoleImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class WaiterTeamRoleDao extends AbstractDataAccessObject {

    private static AbstractDataAccessObject instance = new WaiterTeamRoleDao();

    private WaiterTeamRoleDao() {
    }

    public static DataAccessObject getInstance() {
        return instance;
    }


    @Override
    protected String getEntityName() {
        return "WaiterTeamRole";
    }


    @Override
    protected Class<?> getImplementationClass() {
        return WaiterTeamRoleImpl.class;
    }


    protected String getTableName() {
        return "WaiterTeamRoles";
    }

}
