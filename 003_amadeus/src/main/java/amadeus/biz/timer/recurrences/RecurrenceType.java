package amadeus.biz.timer.recurrences;

/**
 * The five recurrence kinds, one per DAO and implementation.
 */
public enum RecurrenceType
{
	DAILY,
	WEEKLY,
	MONTHLY,
	SINGLE,
	YEARLY;

	private RecurrenceType()
	{

	}
}
