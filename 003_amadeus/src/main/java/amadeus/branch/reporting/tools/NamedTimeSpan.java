package amadeus.branch.reporting.tools;

/**
 * Localizable names for time spans
 * 
 * Using this enum allows to define oftenly used time spans without the need of specifying explicit 
 * 	dates.
 */
public enum NamedTimeSpan 
{
	/**
	 * A time span, that is determined by an explicitely specified starting- and an ending-time
	 */
	CUSTOM,
	
	/**
	 * Current, uncompleted business day (business date)
	 * 
	 * Note: The next two enum constants may differ in case that the business day has not been 
	 * 	finished yet, so the business date is still advanced. 
	 */
	CURRENT,
	/**
	 * Today (date)
	 */
	TODAY,
	/**
	 * Yesterday (date)
	 */
	YESTERDAY,
	/**
	 * Day before yesterday (date)
	 */
	DAY_BEFORE_YESTERDAY,
	
	
	/**
	 * This week (starting on monday, occurring date)
	 */
	THIS_WEEK,
	/**
	 * Last week (starting on monday, occurring date)
	 */
	LAST_WEEK,
	
	/**
	 * This month (occurring date)
	 */
	THIS_MONTH,
	/**
	 * Last month (occurring date)
	 */
	LAST_MONTH,
	/**
	 * Second-to-last month (occurring date)
	 */
	SECONDTOLAST_MONTH,
	
	/**
	 * This quarter of year (occurring date)
	 */
	THIS_QUARTER,
	/**
	 * Last quarter of year (occurring date)
	 */
	LAST_QUARTER,
	
	/**
	 * This year (occurring date)
	 */
	THIS_YEAR,
	/**
	 * Last year (occurring date)
	 */
	LAST_YEAR;
}
