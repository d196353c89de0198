/*
 * Set of weekdays that can be tested, set and unset one day at a time, and read back as an int or
 * as an array.
 */
package amadeus.branch.constraints.recurrences;

public interface
  WeekDayCollection {

  boolean isWeekdaySet(WeekDay weekDay);

  void setWeekday(WeekDay weekday);

  void unsetWeekday(WeekDay weekday);

  int getWeekdays();

  WeekDay[] getAllWeekDays();

} // WeekDayCollection
