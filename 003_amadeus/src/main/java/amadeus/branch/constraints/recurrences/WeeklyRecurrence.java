/*
 * Weekly recurrence that adds an integer delta and a weekday collection, which can be replaced.
 */
package amadeus.branch.constraints.recurrences;

public interface
  WeeklyRecurrence
extends
  Recurrence {

  int getDelta();

  WeekDayCollection getWeekDay();

  void setWeekDays(WeekDayCollection weekDays);

} // WeeklyRecurrence
