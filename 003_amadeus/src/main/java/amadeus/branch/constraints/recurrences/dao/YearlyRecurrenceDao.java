/*
 * Eager singleton DAO that binds readAll to the YearlyRecurrence entity, the YearlyRecurrenceImpl
 * array type and the YEARLY type filter.
 */
package amadeus.branch.constraints.recurrences.dao;

import amadeus.branch.constraints.recurrences.RecurrenceType;
import amadeus.branch.constraints.recurrences.impl.YearlyRecurrenceImpl;
import amadeus.common.DataAccessObject;

public final class YearlyRecurrenceDao extends AbstractRecurrenceDao 
{

	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static YearlyRecurrenceDao instance = new YearlyRecurrenceDao();
	
	private YearlyRecurrenceDao() 
	{
		// private default constructor
	}
	
	/**
	 * Typed as DataAccessObject, so callers see only the general DAO contract.
	 */
	public static DataAccessObject getInstance()
	{
		return YearlyRecurrenceDao.instance;
	}
	
	@Override
	protected RecurrenceType getRecurrencyType() 
	{
		return RecurrenceType.YEARLY;
	}

	@Override
	protected String getEntityName() 
	{
		return "YearlyRecurrence";
	}

	@Override
	protected Class<?> getImplementationClass() 
	{
		return YearlyRecurrenceImpl.class;
	}

}
