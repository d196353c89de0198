/*
 * Base contract for every recurrence kind. It exposes start and end times and dates and a duration
 * as strings, plus an occurrence count and a forever flag. It also exposes weekday and fixed-date
 * exceptions and the RecurrenceType.
 */
package amadeus.branch.constraints.recurrences;

import amadeus.common.DomainObject;

public interface
  Recurrence
extends
  DomainObject {

  String getStartTime();

  String getEndTime();

  String getDuration();

  String getStartDate();

  String getEndDate();

  int getNumberOfOccurrences();

  WeekDayCollection getWeekDayExceptions();

  String[] getAllFixedDateExceptions();

  boolean isForever();

  RecurrenceType getRecurrencyType();

} // Recurrence
