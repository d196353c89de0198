/*
 * Trigger that adds one getter returning its array of TimeRules.
 */
package amadeus.branch.jobs.trigger;

import amadeus.branch.constraints.TimeRule;

public interface TimeTrigger extends Trigger {

    public TimeRule[] getTimeRule();

}
