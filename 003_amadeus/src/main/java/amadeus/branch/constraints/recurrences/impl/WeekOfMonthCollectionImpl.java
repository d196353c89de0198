/*
 * Keeps a set of weeks of the month as bits in one int, where each WeekOfMonth contributes the
 * mask from its getValue(). Set and unset change a week's bits with XOR, but only after testing
 * the current state. getWeeksOfMonth exposes the raw mask, and the int constructor accepts one
 * back. getAllWeekOfMonths turns the mask back into WeekOfMonth values.
 */
package amadeus.branch.constraints.recurrences.impl;

import amadeus.branch.constraints.recurrences.WeekDayOfMonthCollection;
import amadeus.branch.constraints.recurrences.WeekOfMonth;

import java.util.List;
import java.util.Vector;

public class WeekOfMonthCollectionImpl implements WeekDayOfMonthCollection {

  /**
   * Bit mask of selected weeks; 0 means none are selected. This is the value getWeeksOfMonth
   * returns and the int constructor restores.
   */
  private int weeksOfMonth = 0;

  ////////////////////////////
  // Construction
  ////////////////////////////

  public WeekOfMonthCollectionImpl() {}

  public WeekOfMonthCollectionImpl(final int weekOfMonth) {
    weeksOfMonth = weekOfMonth;
  }

  @Override
public boolean isWeekOfMonthSet(final WeekOfMonth weekOfMonth) {
    // A null week is reported as not set rather than raising an exception; otherwise any shared
    // bit counts as set.
    if (weekOfMonth == null) {
      return false;
    }
    if ((weeksOfMonth & weekOfMonth.getValue()) != 0) {
      return true;
    }
    return false;
  }

  @Override
public void setWeekOfMonth(final WeekOfMonth weekOfMonth) {
    // XOR only runs when none of the week's bits are present, so here it adds them; e.g. a mask of
    // 1 and a week value of 4 give 5, and a second call changes nothing.
    if ((weeksOfMonth & weekOfMonth.getValue()) == 0) {
      weeksOfMonth ^= weekOfMonth.getValue();
    }
  }

  @Override
public void unsetWeekOfMonth(final WeekOfMonth weekOfMonth) {
    // The guard makes repeated unsets harmless; an unguarded XOR would set the bits again on the
    // next call.
    if ((weeksOfMonth & weekOfMonth.getValue()) != 0) {
      weeksOfMonth ^= weekOfMonth.getValue();
    }
  }

  @Override
public int getWeeksOfMonth() {
    return weeksOfMonth;
  }

  @Override
public WeekOfMonth[] getAllWeekOfMonths() {
    // Fixed check order means the array is always in FIRST, SECOND, THIRD, FOURTH, LAST order,
    // whatever order weeks were set in; an empty mask gives an empty array.
    final List<WeekOfMonth> ret = new Vector<WeekOfMonth>();
    if (isWeekOfMonthSet(WeekOfMonth.FIRST)) {
      ret.add(WeekOfMonth.FIRST);
    }
    if (isWeekOfMonthSet(WeekOfMonth.SECOND)) {
      ret.add(WeekOfMonth.SECOND);
    }
    if (isWeekOfMonthSet(WeekOfMonth.THIRD)) {
      ret.add(WeekOfMonth.THIRD);
    }
    if (isWeekOfMonthSet(WeekOfMonth.FOURTH)) {
      ret.add(WeekOfMonth.FOURTH);
    }
    if (isWeekOfMonthSet(WeekOfMonth.LAST)) {
      ret.add(WeekOfMonth.LAST);
    }
    return ret.toArray(new WeekOfMonth[ret.size()]);
  }

  @Override
  public String toString() {
    return "WeekOfMonth [weeksOfMonth=" + weeksOfMonth + "]";
  }

}
