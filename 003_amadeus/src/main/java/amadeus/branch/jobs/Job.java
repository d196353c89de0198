package amadeus.branch.jobs;

import amadeus.branch.jobs.trigger.Trigger;
import amadeus.common.BusinessService;

/**
 * A {@link Job} is a unit of business logic that is executed when a {@link Trigger} is fired.
 */
public interface Job extends BusinessService {

	/**
	 * Executes the {@link Job} signaling the {@link Job} of the {@link Trigger} that was called.
	 * 
	 * @param trigger {@link Trigger} of the alarm
	 */
	public void executeAction(Trigger trigger);
	
	/**
     * Decides if a {@link Job} will be executed for each of several {@link Trigger Triggers} left from the last
     * execution time to now, or only once.
     *
     * @return true: always execute when there are several {@link Trigger Triggers}
     *         <p>
     *         false: only once, if there is one or more {@link Trigger Triggers} left from the last execution time to now
     */
	public boolean catchUpAlways();
}
