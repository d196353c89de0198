/*
 * Business service that computes upcoming dates of a recurrence from a current date: the next one,
 * a given number of them, or all up to an end date.
 */
package amadeus.branch.constraints.recurrences;

import amadeus.common.BusinessService;

import java.util.Date;

public interface
  RecurrenceManager
extends
  BusinessService {

  Date getNextOccurrence(Recurrence recurrence, Date currentDate);

  Date[] getNextOccurrences(Recurrence recurrence, Date currentDate, int occurs);

  Date[] getNextOccurrences(Recurrence recurrence, Date currentDate, Date endDate);

} // RecurrenceManager
