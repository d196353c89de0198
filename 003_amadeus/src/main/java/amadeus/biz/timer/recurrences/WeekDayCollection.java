package amadeus.biz.timer.recurrences;

import java.io.Serializable;

/**
 * Serializable set of weekdays, changed one day at a time, readable as an int or as an array.
 */
public interface WeekDayCollection extends Serializable
	{
		public abstract boolean isWeekdaySet(WeekDay weekday);
		public abstract void setWeekday(WeekDay weekday);
		public abstract void unsetWeekday(WeekDay weekday);
		public abstract int getWeekdays();
		public abstract WeekDay[] getAllWeekDays();
	}
