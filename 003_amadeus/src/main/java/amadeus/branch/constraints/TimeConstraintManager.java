package amadeus.branch.constraints;

import amadeus.common.BusinessService;

import java.util.Date;

/**
 * Business service that checks whether a time constraint is active, either now or at a given date.
 */
public interface TimeConstraintManager extends BusinessService {

	/**
	 * Determines whether the specified {@link TimeConstraint} is active.
	 * @param timeConstraint
	 * @return true if the specified {@link TimeConstraint} is active; false otherwise
	 */
	public boolean isActive(TimeConstraint timeConstraint);

	/**
	 * Determines whether the specified {@link TimeConstraint} is active at the given time.
	 * @param timeConstraint
	 * @param atDate The date and time to check.
	 * @return true if the specified {@link TimeConstraint} is active; false otherwise
	 */
	public boolean isActiveAt(TimeConstraint timeConstraint, Date atDate);

}
