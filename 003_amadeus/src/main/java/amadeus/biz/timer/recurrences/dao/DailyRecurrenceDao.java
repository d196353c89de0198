package amadeus.biz.timer.recurrences.dao;

import amadeus.biz.timer.recurrences.RecurrenceType;
import amadeus.biz.timer.recurrences.impl.DailyRecurrenceImpl;

/**
 * Singleton created when the class loads, which binds DailyRecurrenceImpl, the DailyRecurrence
 * entity and the DAILY type to the shared recurrence data access.
 */
public final class DailyRecurrenceDao extends AbstractRecurrenceDao
{
	private static DailyRecurrenceDao instance;
	
	static
	{
		instance=new DailyRecurrenceDao();
	}
	
	private DailyRecurrenceDao()
	{
		
	}
	
	/**
	 * Returns the single instance through the base type, since all operations live in
	 * AbstractRecurrenceDao.
	 */
	public static AbstractRecurrenceDao getInstance()
	{
		return instance;
	}
	
	@Override
	protected String getEntityName()
	{
		return "DailyRecurrence";
	}
	
	@Override
	protected Class<?> getImplementationClass()
	{
		return DailyRecurrenceImpl.class;
	}

	@Override
	protected RecurrenceType getRecurrencyType()
	{
		return RecurrenceType.DAILY;
	}
}
