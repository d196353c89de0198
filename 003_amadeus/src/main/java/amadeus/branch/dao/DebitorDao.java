/*
 * Singleton data access object for Debitor records. It defines no queries itself and only supplies
 * the AbstractDataAccessObject hooks: the entity name, DebitorImpl as the implementation class and
 * Debitors as the table name.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.DebitorImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * DAO for {@link Debitor}
 *
 */
public final class DebitorDao extends AbstractDataAccessObject {
	/**
	 * Built once when the class loads; the private constructor keeps it the sole instance that
	 * getInstance returns.
	 */
	private static DataAccessObject instance = new DebitorDao();

	private DebitorDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	@Override
	protected String getEntityName() {
		return "Debitor";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return DebitorImpl.class;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName() {
		return "Debitors";
	}
	
	
}
