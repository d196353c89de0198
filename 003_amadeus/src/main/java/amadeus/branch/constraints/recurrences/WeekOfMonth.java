/*
 * Positions of a weekday within a month, with converters to and from java.util.Calendar. The
 * forward converter gives the 1-based position for FIRST to FOURTH. The reverse converter reads
 * DAY_OF_WEEK_IN_MONTH and maps 5 to LAST.
 */
package amadeus.branch.constraints.recurrences;

import amadeus.common.exceptions.AmadeusConfigurationException;

import java.util.Calendar;

public enum WeekOfMonth 
{ 
  /**
   * Each value is a distinct power of two, so several fit in one int without overlap; for example,
   * FIRST|THIRD is 1|4 = 5.
   */
  FIRST(1), SECOND(2), THIRD(4), FOURTH(8), LAST(16);
  
  private final int value;
  
  WeekOfMonth (int value)
  {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
  
  public static int convertToCalendarValue(Calendar date,WeekOfMonth weekOfMonth)
  {
    // Switching on a null weekOfMonth throws NullPointerException before any case is tried.
    switch(weekOfMonth){
    case FIRST:
      return 1;
    case SECOND:
      return 2;
    case THIRD:
      return 3;
    case FOURTH:
      return 4;
    case LAST:
      date.get(Calendar.WEEK_OF_MONTH);
      // falls through
    default:
      // LAST and any case not listed end here, so only FIRST to FOURTH yield a number.
      throw new AmadeusConfigurationException("Cannot convert WeekOfMonth to Calendar Vaule");
    }
  }
  
  public static WeekOfMonth convertCalendartoWeekofMonth(Calendar date)
 {
		// DAY_OF_WEEK_IN_MONTH counts 7-day blocks from the 1st: the 15th gives 3 (THIRD), and the
		// 29th to 31st give 5 (LAST).
		switch(date.get(Calendar.DAY_OF_WEEK_IN_MONTH)){
		case 1:
			return WeekOfMonth.FIRST;
		case 2:
			return WeekOfMonth.SECOND;
		case 3:
			return WeekOfMonth.THIRD;
		case 4:
			return WeekOfMonth.FOURTH;
		case 5:
			return WeekOfMonth.LAST;
		default:
			// Any value outside 1 to 5 returns null rather than throwing.
			return null;
		}
 }
}
