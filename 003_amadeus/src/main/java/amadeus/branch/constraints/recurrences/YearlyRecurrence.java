/*
 * Yearly recurrence that adds a delta, day-of-month numbers, and settable month, week-of-month and
 * weekday collections.
 */
package amadeus.branch.constraints.recurrences;

public interface
  YearlyRecurrence
extends
  Recurrence {

  int getDelta();

  int[] getDayOfMonth();

  MonthCollection getMonthOfYear();

  void setMonthOfYear(MonthCollection monthOfYear);

  WeekDayOfMonthCollection getWeekOfMonth();

  void setWeekOfMonth(WeekDayOfMonthCollection weekOfMonth);

  WeekDayCollection getWeekDay();

  void setWeekDay(WeekDayCollection weekDay);



} // YearlyRecurrence
