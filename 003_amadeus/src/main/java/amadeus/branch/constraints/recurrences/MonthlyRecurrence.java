/*
 * Monthly recurrence that adds a delta, day-of-month numbers, and week-of-month and weekday
 * collections; the two collections can also be replaced.
 */
package amadeus.branch.constraints.recurrences;

public interface
  MonthlyRecurrence
extends
  Recurrence {

  int getDelta();

  int[] getDayOfMonth();

  WeekDayOfMonthCollection getWeekOfMonth();

  WeekDayCollection getWeekDay();

  void setWeekOfMonth(WeekDayOfMonthCollection weekOfMonth);

  void setWeekDay(WeekDayCollection weekDay);



} // MonthlyRecurrence
