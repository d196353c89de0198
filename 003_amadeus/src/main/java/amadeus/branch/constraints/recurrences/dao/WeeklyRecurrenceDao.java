/*
 * Eager singleton DAO that binds readAll to the WeeklyRecurrence entity, the WeeklyRecurrenceImpl
 * array type and the WEEKLY type filter.
 */
package amadeus.branch.constraints.recurrences.dao;

import amadeus.branch.constraints.recurrences.RecurrenceType;
import amadeus.branch.constraints.recurrences.impl.WeeklyRecurrenceImpl;
import amadeus.common.DataAccessObject;

public final class WeeklyRecurrenceDao extends AbstractRecurrenceDao 
{

	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static WeeklyRecurrenceDao instance = new WeeklyRecurrenceDao();
	
	private WeeklyRecurrenceDao() 
	{
		// private default constructor
	}
	
	/**
	 * Typed as DataAccessObject, so callers see only the general DAO contract.
	 */
	public static DataAccessObject getInstance()
	{
		return WeeklyRecurrenceDao.instance;
	}
	
	@Override
	protected RecurrenceType getRecurrencyType() 
	{
		return RecurrenceType.WEEKLY;
	}

	@Override
	protected String getEntityName() 
	{
		return "WeeklyRecurrence";
	}

	@Override
	protected Class<?> getImplementationClass() 
	{
		return WeeklyRecurrenceImpl.class;
	}

}
