package amadeus.crm.role.relation.dao;

import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.crm.role.relation.RelationRoleImpl;

/**
 * Supplies the entity name, implementation class and table name the base DAO works with for
 * relation roles.
 */
public final class RelationRoleDao extends AbstractDataAccessObject {
	/** Relation role data access object singleton. */
	private static DataAccessObject instance = new RelationRoleDao();
	
	private RelationRoleDao() {
		// singleton
	}
	
	/**
	 * Get instance method of the relation role data access object.
	 * @return The relation role data access object.
	 */
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	@Override
	protected String getEntityName() {
		return "RelationRole";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return RelationRoleImpl.class;
	}

	@Override
	protected String getTableName() {
		return "RelationRoles";
	}
}
