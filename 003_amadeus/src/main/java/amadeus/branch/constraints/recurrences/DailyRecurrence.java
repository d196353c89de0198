/*
 * Daily recurrence that adds an integer delta and a recur-on-work-days flag, each readable and
 * settable.
 */
package amadeus.branch.constraints.recurrences;

public interface
  DailyRecurrence
extends
  Recurrence {

  int getDelta();

  boolean isRecurOnWorkDays();

  void setDelta(int delta);

  void setRecurOnWorkDays(boolean recurOnWorkDays);

} // DailyRecurrence
