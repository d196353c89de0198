/*
 * Supplies the MecCodeGroup entity, its implementation class and the MecCodeGroups table to the
 * base data access class, with one instance built at class load.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.MecCodeGroupImpl;
import amadeus.common.dao.AbstractDataAccessObject;

public final class MecCodeGroupDao extends AbstractDataAccessObject {
	private static MecCodeGroupDao instance = new MecCodeGroupDao();

	private MecCodeGroupDao() {
	}

	/**
	 * Returns the concrete type, so callers need no cast.
	 */
	public static MecCodeGroupDao getInstance() {
		return instance;
	}

	@Override
	protected Class<?> getImplementationClass() {
		return MecCodeGroupImpl.class;
	}

	@Override
	protected String getEntityName() {
		return "MecCodeGroup";
	}

	@Override
	protected String getTableName() {
		return "MecCodeGroups";
	}

}
