package amadeus.biz.timer;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * Service to manage timerules, also known as scheduler.
 * 
 * 
 */
public interface TimeRuleManager extends BusinessService {
	/**
	 * Create a new time rule. Save is NOT invoked.
	 * 
	 * @param appctx
	 * @return timerule
	 */
	public TimeRule newInstance(ApplicationContext appctx);

	/**
	 * Read specified time rule
	 * 
	 * @param appctx
	 * @param timeruleId
	 * @return timerule
	 */
	public TimeRule readTimeRule(ApplicationContext appctx, int timeruleId);

	/**
	 * Save specified time rule
	 * 
	 * @param appctx
	 * @param timerule
	 */
	public void saveTimeRule(ApplicationContext appctx, TimeRule timerule);

	/**
	 * Remove specified time rule
	 * 
	 * @param appctx
	 * @param timerule
	 */
	public void removeTimeRule(ApplicationContext appctx, TimeRule timerule);

	/**
	 * Read all time rules defined for current organization.
	 * 
	 * @param appctx
	 * @return array containing all time rules
	 */
	public TimeRule[] readAllTimeRules(ApplicationContext appctx);

	/**
	 * Reads a time rule action
	 * 
	 * @param appctx
	 * @param id
	 * @return
	 */
	TimeRuleAction readTimeRuleAction(ApplicationContext appctx, int id);

	/**
	 * Saves a time rule action
	 * 
	 * @param appctx
	 * @param to
	 */
	void saveTimeRuleAction(ApplicationContext appctx, TimeRuleAction to);

	/**
	 * Removes a time rule action
	 * 
	 * @param appctx
	 * @param to
	 */
	void removeTimeRuleAction(ApplicationContext appctx, TimeRuleAction to);

	/**
	 * Creates a new time rule action
	 * 
	 * @param appctx
	 * @param timerule
	 * @return
	 */
	TimeRuleAction newTimeRuleAction(ApplicationContext appctx, TimeRule timerule);
}
