/*
 * Singleton data access object for permissions: it gives the shared base class PermissionImpl, the
 * entity name Permission and the table Permissions, and the single instance is created when the
 * class loads.
 */
package amadeus.permissions.dao;

import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.permissions.impl.PermissionImpl;

public class PermissionDao extends AbstractDataAccessObject {

    private static PermissionDao instance = new PermissionDao();

    public static DataAccessObject getInstance() {
        return instance;
    }

    @Override
    protected String getEntityName() {
        return "Permission";
    }

    @Override
    protected String getTableName() {
        return "Permissions";
    }

	@Override
	protected Class<?> getImplementationClass() {
		return PermissionImpl.class;
	}
}
