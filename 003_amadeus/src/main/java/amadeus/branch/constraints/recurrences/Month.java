package amadeus.branch.constraints.recurrences;

/**
 * Each month is a separate bit, so several can share one int.
 */
public enum Month
	{
		JANUARY(0x001),
		FEBRUAY(0x002),
		MARCH(0x004),
		APRIL(0x008),
		MAY(0x010),
		JUNE(0x020),
		JULY(0x040),
		AUGUST(0x080),
		SEPTEMBER(0x100),
		OCTOBER(0x200),
		NOVEMBER(0x400),
		DECEMBER(0x800);

		private final int value;

		private Month(int value)
		{
			this.value=value;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Maps a Calendar MONTH value (JANUARY is 0) to its month.
		 */
		public static Month convertCalendarToMonth(int month)
		{
			// Accepts 0 to 11 only, since values() follows declaration order; any other index
			// throws ArrayIndexOutOfBoundsException.
			return values()[month];
		}
	}
