/*
 * Singleton data access object for Macro records. It adds no queries and only answers the
 * AbstractDataAccessObject hooks with the entity name, the MacroImpl class and the Macros table
 * name.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.MacroImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * DAO for {@link Macro}
 * 
 *
 */
public final class MacroDao extends AbstractDataAccessObject {
	/**
	 * Typed as MacroDao but handed out as DataAccessObject by getInstance; it is created eagerly
	 * and is the only instance.
	 */
	private static MacroDao instance = new MacroDao();

	private MacroDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	@Override
	protected String getEntityName() {
		return "Macro";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return MacroImpl.class;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName() {
		return "Macros";
	}
}
