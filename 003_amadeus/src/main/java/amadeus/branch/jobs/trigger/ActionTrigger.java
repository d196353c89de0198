/*
 * Trigger that names an ActionType and also exposes an array of TimeRules.
 */
package amadeus.branch.jobs.trigger;

import amadeus.branch.constraints.TimeRule;

public interface ActionTrigger extends Trigger {

    public ActionType getAction();
    
    public TimeRule[] getTimeRule();

}
