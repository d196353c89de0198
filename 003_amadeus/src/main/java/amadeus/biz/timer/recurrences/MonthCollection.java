package amadeus.biz.timer.recurrences;

import java.io.Serializable;

/**
 * Serializable set of months, changed one month at a time, readable as an int or as an array.
 */
public interface MonthCollection extends Serializable
	{
		public abstract boolean isMonthSet(Month month);
		public abstract void setMonth(Month month);
		public abstract void unsetMonth(Month month);
		public abstract int getMonths();
		public abstract Month[] getAllMonths();
	}
