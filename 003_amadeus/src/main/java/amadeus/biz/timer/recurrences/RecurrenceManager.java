package amadeus.biz.timer.recurrences;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.Date;

/**
 * Business service that loads a recurrence by id and computes its next occurrence from a date.
 */
public interface RecurrenceManager extends BusinessService
{
	public Recurrence getRecurrence(ApplicationContext ctx, int recurrenceId);

	public Date getNextOccurrence(Recurrence recurrence, Date date);
}
