package amadeus.biz.timer;

/**
 * Type of trigger. FIXED_TIME: trigger occurs at fixed time (i.e. every day at
 * 4 o'clock) CLOSE_OF_BUSINESS: trigger occurs at a time collected from terminal
 * profile (for example 3 o's clock in the morning)
 * 
 * 
 */
public enum TriggerType {
	/**
	 * CLOSE_OF_BUSINESS takes its time from the terminal profile, FIXED_TIME from the trigger
	 * itself.
	 */
	FIXED_TIME, CLOSE_OF_BUSINESS
}
