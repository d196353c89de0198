/*
 * Constraint holding an ordered set of time rules; callers read them as an array and make, add,
 * remove or clear rules within an application context.
 */
package amadeus.branch.constraints;

import amadeus.common.ApplicationContext;

public interface TimeConstraint extends Constraint {

	public TimeRule[] getTimeRules();

	public void clearAllTimeRules(ApplicationContext appctx);

	public void addTimeRule(ApplicationContext appctx, TimeRule timeRule);

	public void removeTimeRule(ApplicationContext appctx, TimeRule timeRule);

	public TimeRule makeTimeRule(ApplicationContext appctx);

}
