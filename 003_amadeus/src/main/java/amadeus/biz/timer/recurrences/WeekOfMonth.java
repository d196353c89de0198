package amadeus.biz.timer.recurrences;

import amadeus.common.exceptions.AmadeusConfigurationException;

import java.util.Calendar;

/**
 * Weeks of a month, each carrying a distinct bit value so that several can be packed into one int.
 * It also converts to and from the numbering of java.util.Calendar.
 */
public enum WeekOfMonth
	{
		/**
		 * The values are powers of two, so FIRST and THIRD together give 0x05.
		 */
		FIRST(0x01),
		SECOND(0x02),
		THIRD(0x04),
		FOURTH(0x08),
		LAST(0x10);
		
		private final int value;
		
		private WeekOfMonth(int value)
		{
			this.value=value;
		}
		
		public int getValue()
		{
			return value;
		}

		/**
		 * FIRST to FOURTH map to 1 to 4. LAST has no fixed position and always throws
		 * AmadeusConfigurationException.
		 */
		public static int convertToCalendarValue(Calendar date, WeekOfMonth x)
		{
			switch (x)
			{
				case FIRST:
					return 1;
				case SECOND:
					return 2;
				case THIRD:
					return 3;
				case FOURTH:
					return 4;
				case LAST:
					@SuppressWarnings("unused")
					int wocd=date.get(Calendar.WEEK_OF_MONTH);
					throw new AmadeusConfigurationException("Cannot convert WeekOfMonth to Calendar Vaule");
			}
			
			throw new AmadeusConfigurationException("Cannot convert WeekOfMonth to Calendar Vaule");
		}
		
		public static WeekOfMonth convertCalendartoWeekofMonth(Calendar date)
		{
			// DAY_OF_WEEK_IN_MONTH counts occurrences of this weekday so far in the month; the
			// 15th is the third of its weekday and so maps to THIRD.
			int x=date.get(Calendar.DAY_OF_WEEK_IN_MONTH);
			
			switch (x)
			{
			case 1:return FIRST;
			case 2:return SECOND;
			case 3:return THIRD;
			case 4:return FOURTH;
			// A fifth occurrence is treated as LAST, and any other value gives null.
			case 5:return LAST;
			default: return null;
			}	
		}

	}
