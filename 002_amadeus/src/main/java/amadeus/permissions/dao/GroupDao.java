/*
 * Singleton data access object for groups: it gives the shared base class GroupImpl, the entity
 * name Group and the table Groups, the same names GroupImpl's mapping declares.
 */
package amadeus.permissions.dao;

import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.permissions.impl.GroupImpl;

public final class GroupDao extends AbstractDataAccessObject {

	private static GroupDao instance = new GroupDao();

	private GroupDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	@Override
	protected Class<?> getImplementationClass() {
		return GroupImpl.class;
	}

	@Override
	protected String getEntityName() {
		return "Group";
	}

	@Override
	protected String getTableName() {
		return "Groups";
	}

}
