package amadeus.biz.timer.recurrences.dao;

import amadeus.biz.timer.recurrences.RecurrenceType;
import amadeus.biz.timer.recurrences.impl.WeeklyRecurrenceImpl;

/**
 * Singleton created when the class loads, which binds WeeklyRecurrenceImpl, the WeeklyRecurrence
 * entity and the WEEKLY type to the shared recurrence data access.
 */
public final class WeeklyRecurrenceDao extends AbstractRecurrenceDao
{
	private static WeeklyRecurrenceDao instance;
	
	static
	{
		instance=new WeeklyRecurrenceDao();
	}
	
	private WeeklyRecurrenceDao()
	{
		
	}
	
	/**
	 * Returns the single instance through the base type; listing returns only WEEKLY rows of the
	 * context's organization.
	 */
	public static AbstractRecurrenceDao getInstance()
	{
		return instance;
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
