package amadeus.biz.timer.recurrences.dao;

import amadeus.biz.timer.recurrences.RecurrenceType;
import amadeus.biz.timer.recurrences.impl.MonthlyRecurrenceImpl;

/**
 * Singleton created when the class loads, which binds MonthlyRecurrenceImpl, the MonthlyRecurrence
 * entity and the MONTHLY type to the shared recurrence data access.
 */
public final class MonthlyRecurrenceDao extends AbstractRecurrenceDao
{
	private static MonthlyRecurrenceDao instance;
	
	static
	{
		instance=new MonthlyRecurrenceDao();
	}
	
	private MonthlyRecurrenceDao()
	{
		
	}
	
	/**
	 * Returns the single instance through the base type; listing filters on MONTHLY, while ids are
	 * shared with the other kinds.
	 */
	public static AbstractRecurrenceDao getInstance()
	{
		return instance;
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

	@Override
	protected RecurrenceType getRecurrencyType()
	{
		return RecurrenceType.MONTHLY;
	}
}
