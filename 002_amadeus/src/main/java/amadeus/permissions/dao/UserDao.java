/*
 * Singleton data access object for users: it gives the shared base class UserImpl as the class to
 * build, the entity name User and the table Users.
 */
package amadeus.permissions.dao;

import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.permissions.impl.UserImpl;

public final class UserDao extends AbstractDataAccessObject {

	private static UserDao instance = new UserDao();

	private UserDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	@Override
	protected Class<?> getImplementationClass() {
		return UserImpl.class;
	}

	@Override
	protected String getEntityName() {
		return "User";
	}

	@Override
	protected String getTableName() {
		return "Users";
	}

}
