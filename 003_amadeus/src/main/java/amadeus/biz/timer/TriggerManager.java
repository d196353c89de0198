package amadeus.biz.timer;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * Service to manage triggers
 * 
 * 
 */
public interface TriggerManager extends BusinessService {
	/**
	 * Create new trigger. Save is NOT invoked!
	 * 
	 * @param appctx
	 * @return new trigger
	 */
	public Trigger newInstance(ApplicationContext appctx);

	/**
	 * Read specified trigger.
	 * 
	 * @param appctx
	 * @param triggerId
	 * @return read trigger
	 */
	public Trigger readTrigger(ApplicationContext appctx, int triggerId);

	/**
	 * Save specified trigger.
	 * 
	 * @param appctx
	 * @param trigger
	 */
	public void saveTrigger(ApplicationContext appctx, Trigger trigger);

	/**
	 * Remove specified trigger.
	 * 
	 * @param appctx
	 * @param trigger
	 */
	public void removeTrigger(ApplicationContext appctx, Trigger trigger);
}
