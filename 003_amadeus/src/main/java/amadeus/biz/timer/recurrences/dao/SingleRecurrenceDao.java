package amadeus.biz.timer.recurrences.dao;

import amadeus.biz.timer.recurrences.RecurrenceType;
import amadeus.biz.timer.recurrences.impl.SingleRecurrenceImpl;

/**
 * Singleton created when the class loads, which binds SingleRecurrenceImpl, the SingleRecurrence
 * entity and the SINGLE type to the shared recurrence data access.
 */
public final class SingleRecurrenceDao extends AbstractRecurrenceDao
{
	private static SingleRecurrenceDao instance;
	
	static
	{
		instance=new SingleRecurrenceDao();
	}
	
	private SingleRecurrenceDao()
	{
		
	}
	
	/**
	 * Returns the single instance through the base type, which does all creating, saving, loading,
	 * deleting and listing.
	 */
	public static AbstractRecurrenceDao getInstance()
	{
		return instance;
	}
	
	@Override
	protected RecurrenceType getRecurrencyType()
	{
		return RecurrenceType.SINGLE;
	}
	
	@Override
	protected String getEntityName()
	{
		return "SingleRecurrence";
	}
	
	@Override
	protected Class<?> getImplementationClass()
	{
		return SingleRecurrenceImpl.class;
	}
}
