/*
 * Eagerly created singleton data access object for relation roles. It gives the base DAO the
 * entity name, implementation class and table name, which match the annotations on
 * RelationRoleImpl.
 */
package amadeus.crm.role.relation.dao;

import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.crm.role.relation.RelationRoleImpl;

public final class RelationRoleDao extends AbstractDataAccessObject {

	private static DataAccessObject instance = new RelationRoleDao();

	private RelationRoleDao() {
		super();
	}

	public static DataAccessObject getInstance() {
		return RelationRoleDao.instance;
	}

	@Override
	protected String getEntityName() {
		return "RelationRole";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return RelationRoleImpl.class;
	}

	protected String getTableName() {
		return "RelationRoles";
	}

}
