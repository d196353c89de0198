/*
 * Set of months that can be tested, set and unset one month at a time, and read back as an int or
 * as an array.
 */
package amadeus.branch.constraints.recurrences;

public interface
  MonthCollection {

  boolean isMonthSet(Month month);

  void setMonth(Month month);

  void unsetMonth(Month month);

  int getMonths();

  Month[] getAllMonths();

} // MonthCollection
