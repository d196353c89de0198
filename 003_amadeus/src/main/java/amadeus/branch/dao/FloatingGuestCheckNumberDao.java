/*
 * Singleton data access object for FloatingGuestCheckNumber records. It defines no operations of
 * its own and only answers the AbstractDataAccessObject hooks with the entity name,
 * FloatingGuestCheckNumberImpl as the implementation class and FloatingGuestCheckNumbers as the
 * table name.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.FloatingGuestCheckNumberImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * DAO for {@link FloatingGuestCheckNumber}
 * 
 *
 */
public final class FloatingGuestCheckNumberDao extends
		AbstractDataAccessObject {
	/**
	 * Built once when the class loads; the private constructor prevents any other instance, so
	 * every getInstance caller shares this one object.
	 */
	private static DataAccessObject instance = new FloatingGuestCheckNumberDao();

	private FloatingGuestCheckNumberDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	@Override
	protected String getEntityName() {
		return "FloatingGuestCheckNumber";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return FloatingGuestCheckNumberImpl.class;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName() {
		return "FloatingGuestCheckNumbers";
	}
}
