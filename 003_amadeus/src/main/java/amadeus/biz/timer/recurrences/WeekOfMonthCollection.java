package amadeus.biz.timer.recurrences;

import java.io.Serializable;

/**
 * Serializable set of weeks of a month, changed one at a time, readable as an int or as an array.
 */
public interface WeekOfMonthCollection extends Serializable
	{
		public abstract boolean isWeekOfMonthSet(WeekOfMonth weekofmonth);
		public abstract void setWeekOfMonth(WeekOfMonth weekofmonth);
		public abstract void unsetWeekOfMonth(WeekOfMonth weekofmonth);
		public abstract int getWeeksOfMonth();
		public abstract WeekOfMonth[] getAllWeekOfMonths();

	}
