/*
 * Singleton data access object for Terminal records. It adds no queries and only supplies the
 * AbstractDataAccessObject hooks: the entity name, the TerminalImpl class and the Terminals table
 * name. It also names DataAccessObject directly in its implements clause.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.TerminalImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

/**
 * DAO for {@link Terminal}
 * 
 *
 */
public final class TerminalDao extends AbstractDataAccessObject implements
		DataAccessObject {

	/**
	 * Built once when the class loads; the private constructor keeps it the sole instance,
	 * returned by getInstance as a DataAccessObject.
	 */
	private static TerminalDao instance = new TerminalDao();

	private TerminalDao() {

	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	@Override
	protected String getEntityName() {
		return "Terminal";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return TerminalImpl.class;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName() {
		return "Terminals";
	}

}
