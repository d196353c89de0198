package amadeus.branch.constraints.recurrences;

import java.util.Calendar;

/**
 * Each day is a separate bit, so several can share one int; WORKWEEK holds Monday to Friday.
 */
public enum WeekDay
	{
		MONDAY(0x01),
		TUESDAY(0x02),
		WEDNESDAY(0x04),
		THURSDAY(0x08),
		FRIDAY(0x10),
		SATURDAY(0x20),
		SUNDAY(0x40),
		WORKWEEK(0x1F);

		private final int value;

		private WeekDay(int value)
		{
			this.value=value;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Maps a Calendar DAY_OF_WEEK value (SUNDAY is 1) to its day.
		 */
		public static WeekDay convertCalendarToWeekDay(int dayOfWeek)
		{
			switch (dayOfWeek)
			{
			case Calendar.MONDAY:return MONDAY;
			case Calendar.TUESDAY:return TUESDAY;
			case Calendar.WEDNESDAY:return WEDNESDAY;
			case Calendar.THURSDAY:return THURSDAY;
			case Calendar.FRIDAY:return FRIDAY;
			case Calendar.SATURDAY:return SATURDAY;
			// Every value not matched above, including Calendar.SUNDAY and out-of-range numbers,
			// maps to SUNDAY; WORKWEEK is never returned here.
			default: return SUNDAY;
			}
		}
	}
