/*
 * Result codes whose toString returns a six-digit string. The 0000xx group holds the general
 * outcomes and the 1000xx group the INVALID_* and NOT_ALLOWED cases. The 9999xx group holds the
 * three UNKNOWN_* codes.
 */
package amadeus.biz.result;

public enum Code
{
	SUCCESS
	{
		@Override
		public String toString()
		{
			return "000000";
		}
	},

	NOTPOSSIBLE
	{
		@Override
		public String toString()
		{
			return "000001";
		}
	},

	/**
	 * Declared before NO_ORGANIZATION_IN_USE yet coded 000003, so ordinal order differs from code
	 * order; compare constants or toString values, not ordinals.
	 */
	NOTALLOWED
	{
		@Override
		public String toString()
		{
			return "000003";
		}
	},
	
	NO_ORGANIZATION_IN_USE
	{
		@Override
		public String toString()
		{
			return "000002";
		}
	},
	
	NOT_UNIQUE
	{
		@Override
		public String toString()
		{
			return "000004";
		}
	},	
	
	INVALID_SESSION 
	{
		@Override
		public String toString()
		{
			return "100001";
		}
	},
	
	INVALID_TABLE 
	{
		@Override
		public String toString()
		{
			return "100002";
		}
	},
	
	INVALID_ARTICLE
	{
		@Override
		public String toString()
		{
			return "100003";
		}
	},
	
	INVALID_WAITER
	{
		@Override
		public String toString()
		{
			return "100004";
		}
	},
	
	INVALID_TERMINAL
	{
		@Override
		public String toString()
		{
			return "100005";
		}
	},
	
	INVALID_COUNT
	{
		@Override
		public String toString()
		{
			return "100006";
		}
	},
	
	INVALID_FINANCE
	{
		@Override
		public String toString()
		{
			return "100007";
		}
	},
	
	INVALID_PRICE
	{
		@Override
		public String toString()
		{
			return "100008";
		}
	},
	
	INVALID_INPUT
	{
		@Override
		public String toString()
		{
			return "100009";
		}
	},
	
	/**
	 * Separate from NOTALLOWED despite the similar name, with code 100010 instead of 000003.
	 */
	NOT_ALLOWED
	{
		@Override
		public String toString()
		{
			return "100010";
		}
	},
	
	/**
	 * The 9999xx codes run up to 999999, the highest six-digit value.
	 */
	UNKNOWN_ERROR
	{
		@Override
		public String toString()
		{
			return "999997";
		}
	},
	
	UNKNOWN_COMMAND
	{
		@Override
		public String toString()
		{
			return "999998";
		}
	},
	
	UNKNOWN_OPTION
	{
		@Override
		public String toString()
		{
			return "999999";
		}
	},
}
