/*
 * Timed association with a start and end date that looks up the time constraints attached to a
 * domain object.
 */
package amadeus.branch.constraints;

import amadeus.common.DomainObject;

public interface TimeConstraintAssociation extends Timer {
	
	public TimeConstraint[] getTimeConstraintsFor(DomainObject timeConstraintObject);

}
