/*
 * Declares the scheduler service's operations: refreshing scheduled jobs from time rules,
 * switching job execution on and off per organization id, raising a trigger event, and shutting
 * down.
 */
package amadeus.biz.timer;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface AmadeusTimer extends BusinessService {
	
	//
	// Schedule handling
	//
	public void updateNextJobs(ApplicationContext appctx);
	public void updateNextJobs(ApplicationContext appctx, TimeRule timerule);

	//
	// Job Execution handling
	//
	public void startJobExecution(Integer organizationId);
	public void stopJobExecution(Integer organizationId);
	public void triggerEvent(TriggerType trigger);
	
	//
	// Amadeus Stop!
	//
	public void shutdown();
	
}
