/*
 * Severity levels whose toString returns a one-letter code: I, W or F.
 */
package amadeus.biz.result;

public enum Severity
{
	INFO
	{
		@Override
		public String toString()
		{
			return "I";
		}
	},

	WARN
	{
		@Override
		public String toString()
		{
			return "W";
		}
	},

	FAIL
	{
		@Override
		public String toString()
		{
			return "F";
		}
	},
}
