/*
 * Singleton data-access object that tells the shared AbstractDataAccessObject base which entity
 * name, implementation class and table to use for operations profiles.
 */
package amadeus.branch.profiles.dao;

import amadeus.branch.profiles.impl.OperationsProfileImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class OperationsProfileDao extends AbstractDataAccessObject {

	/**
	 * Created eagerly at class load; the private constructor keeps it the only instance.
	 */
	private static OperationsProfileDao instance = new OperationsProfileDao();

	private OperationsProfileDao() {}

	public static DataAccessObject getInstance () {
		return instance;
	}

	@Override
	protected String getEntityName() {
		return "OperationsProfile";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return OperationsProfileImpl.class;
	}

	@Override
	protected String getTableName() {
		return "OperationsProfiles";
	}
}
