/*
 * Set of WeekOfMonth values that can be tested, set and unset one at a time, and read back as an
 * int or as an array.
 */
package amadeus.branch.constraints.recurrences;

public interface
  WeekDayOfMonthCollection {

  boolean isWeekOfMonthSet(WeekOfMonth weekOfMonth);

  void setWeekOfMonth(WeekOfMonth weekOfMonth);

  void unsetWeekOfMonth(WeekOfMonth weekOfMonth);

  int getWeeksOfMonth();

  WeekOfMonth[] getAllWeekOfMonths();

} // WeekDayOfMonthCollection
