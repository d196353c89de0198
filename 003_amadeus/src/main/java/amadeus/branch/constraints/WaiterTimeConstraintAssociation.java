/*
 * Time-constraint association that adds a lookup overload taking a waiter directly.
 */
package amadeus.branch.constraints;

import amadeus.branch.Waiter;

public interface WaiterTimeConstraintAssociation extends TimeConstraintAssociation {
	
	public TimeConstraint[] getTimeConstraintsFor(Waiter timeConstraintObject);

}
