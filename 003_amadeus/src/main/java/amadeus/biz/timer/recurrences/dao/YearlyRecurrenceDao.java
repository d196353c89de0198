package amadeus.biz.timer.recurrences.dao;

import amadeus.biz.timer.recurrences.RecurrenceType;
import amadeus.biz.timer.recurrences.impl.YearlyRecurrenceImpl;

/**
 * Singleton created when the class loads, which binds YearlyRecurrenceImpl, the YearlyRecurrence
 * entity and the YEARLY type to the shared recurrence data access.
 */
public final class YearlyRecurrenceDao extends AbstractRecurrenceDao
{
	private static YearlyRecurrenceDao instance;
	
	static
	{
		instance=new YearlyRecurrenceDao();
	}
	
	private YearlyRecurrenceDao()
	{
		
	}
	
	/**
	 * Returns the single instance through the base type; new ids still come from the shared
	 * Recurrences table.
	 */
	public static AbstractRecurrenceDao getInstance()
	{
		return instance;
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
