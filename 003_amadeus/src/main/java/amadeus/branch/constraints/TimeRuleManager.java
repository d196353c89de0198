/*
 * Checks whether a given recurrence forms a valid time rule.
 */
package amadeus.branch.constraints;

import amadeus.branch.constraints.recurrences.Recurrence;

public interface TimeRuleManager {

	public boolean validateTimeRule( Recurrence recurrence );
	
}
