/*
 * Eager singleton DAO that binds readAll to the DailyRecurrence entity, the DailyRecurrenceImpl
 * array type and the DAILY type filter.
 */
package amadeus.branch.constraints.recurrences.dao;

import amadeus.branch.constraints.recurrences.RecurrenceType;
import amadeus.branch.constraints.recurrences.impl.DailyRecurrenceImpl;
import amadeus.common.DataAccessObject;

public final class DailyRecurrenceDao extends AbstractRecurrenceDao {

	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static DailyRecurrenceDao instance = new DailyRecurrenceDao();
	
	private DailyRecurrenceDao(){
		// private default constructor
	}
	
	/**
	 * Typed as DataAccessObject, so callers see only the general DAO contract.
	 */
	public static DataAccessObject getInstance()
	{
		return DailyRecurrenceDao.instance;
	}
	
	protected String getEntityName() 
	{
		return "DailyRecurrence";
	}

	protected Class<?> getImplementationClass() 
	{
		return DailyRecurrenceImpl.class;
	}

	protected RecurrenceType getRecurrencyType() 
	{
		return RecurrenceType.DAILY;
	}

}
