/*
 * Answers whether a time constraint is active, either now or at a given moment, without reading
 * either argument.
 */
package amadeus.branch.constraints.impl;

import amadeus.branch.constraints.TimeConstraint;
import amadeus.branch.constraints.TimeConstraintManager;

import java.util.Date;

public class
    TimeConstraintManagerImpl
  implements
    TimeConstraintManager {

  /*
   * @see amadeus.branch.constraints.TimeConstraintManager#isActive(amadeus.branch.constraints.TimeConstraint)
   */
  public boolean
  isActive(TimeConstraint timeConstraint) {
    // Returns false for every constraint, null included, so callers treat every constraint as
    // inactive.
    return false;
  } // isActive

  /*
   * @see amadeus.branch.constraints.TimeConstraintManager#isActiveAt(amadeus.branch.constraints.TimeConstraint, java.util.Date)
   */
  public boolean
  isActiveAt(TimeConstraint timeConstraint, Date pointInTime) {
    // The point in time is never read; the answer is false whatever date is passed.
    return false;
  } // isActiveAt

} // TimeConstraintManagerImpl
