package amadeus.biz.timer;

/**
 * Determine which target a time rule action has. SYSTEM: every drink dispenser
 * in the system TERMINAL: all drink dispensers with the same terminal id
 * PROFILE: specific drink dispenser specified by profile id
 * 
 * 
 */
public enum TimeRuleSelector {
	/**
	 * Constant names are part of the meaning; reordering is harmless, renaming is not.
	 */
	SYSTEM, TERMINAL, PROFILE
}
