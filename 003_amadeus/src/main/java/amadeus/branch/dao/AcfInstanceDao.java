/*
 * Singleton data access object for AcfInstance records. It adds no queries of its own and only
 * answers the AbstractDataAccessObject hooks with the entity name, the AcfInstanceImpl class and
 * the AcfInstances table name.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.AcfInstanceImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class AcfInstanceDao extends AbstractDataAccessObject {
	/**
	 * Created eagerly when the class initialises; the private constructor keeps it the only
	 * instance getInstance returns.
	 */
	private static DataAccessObject instance = new AcfInstanceDao();

	private AcfInstanceDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	@Override
	protected String getEntityName() {
		return "AcfInstance";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return AcfInstanceImpl.class;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName() {
		return "AcfInstances";
	}

}
