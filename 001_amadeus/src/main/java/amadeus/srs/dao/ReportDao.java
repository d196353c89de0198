/*
 * Singleton data access object that supplies the Report entity name, the ReportImpl class and the
 * Reports table name to the shared behaviour inherited from AbstractDataAccessObject.
 */
package amadeus.srs.dao;

import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.srs.impl.ReportImpl;

public final class ReportDao extends AbstractDataAccessObject
{
	private static DataAccessObject instance = new ReportDao();

	private ReportDao()
	{
		// non-public to enforce singleton usage
	}

	public static DataAccessObject getInstance()
	{
		return instance;
	}

	@Override
	protected String getEntityName()
	{
		return "Report";
	}

	@Override
	protected Class<?> getImplementationClass()
	{
		return ReportImpl.class;
	}

	@Override
	protected String getTableName()
	{
		return "Reports";
	}


}
