/*
 * Singleton data access object for Site records. It declares DataAccessObject again on top of its
 * base class and answers the AbstractDataAccessObject hooks with the entity name, SiteImpl as the
 * implementation class and Sites as the table name.
 */
package amadeus.branch.dao;

import amadeus.branch.impl.SiteImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class SiteDao extends AbstractDataAccessObject implements
		DataAccessObject {
	/**
	 * Created eagerly at class initialisation; the private constructor keeps it the one instance
	 * getInstance returns.
	 */
	private static SiteDao instance = new SiteDao();
	
	
	private SiteDao () {
		
	}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	@Override
	protected String getEntityName() {
		return "Site";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return SiteImpl.class;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName() {
		return "Sites";
	}
	
}
