/*
 * Eager singleton DAO that binds readAll to the MonthlyRecurrence entity, the
 * MonthlyRecurrenceImpl array type and the MONTHLY type filter.
 */
package amadeus.branch.constraints.recurrences.dao;

import amadeus.branch.constraints.recurrences.RecurrenceType;
import amadeus.branch.constraints.recurrences.impl.MonthlyRecurrenceImpl;
import amadeus.common.DataAccessObject;

public final class MonthlyRecurrenceDao extends AbstractRecurrenceDao 
{

	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static MonthlyRecurrenceDao instance = new MonthlyRecurrenceDao();
	
	private MonthlyRecurrenceDao()
	{
		//private default constructor
	}
	
	/**
	 * Typed as DataAccessObject, so callers see only the general DAO contract.
	 */
	public static DataAccessObject getInstance()
	{
		return MonthlyRecurrenceDao.instance;
	}
	@Override
	protected String getEntityName() 
	{
		return "MonthlyRecurrence";
	}

	@Override
	protected Class<?> getImplementationClass() 
	{
		return MonthlyRecurrenceImpl.class;
	}

	
	
	protected RecurrenceType getRecurrencyType() 
	{
		return RecurrenceType.MONTHLY;
	}

}
