/*
 * Time-constraint association for waiters. The Waiter-typed lookup casts its argument and
 * delegates to the DomainObject-typed lookup. That lookup rejects anything that is not a Waiter
 * with AmadeusConfigurationException and otherwise returns an empty array. Start and end dates
 * come from AbstractTimerImpl.
 */
package amadeus.branch.constraints.impl;

import amadeus.branch.Waiter;
import amadeus.branch.constraints.TimeConstraint;
import amadeus.branch.constraints.WaiterTimeConstraintAssociation;
import amadeus.common.DomainObject;
import amadeus.common.exceptions.AmadeusConfigurationException;

public class
  WaiterTimeConstraintAssociationImpl
extends
  AbstractTimeConstraintAssociationImpl
implements
  WaiterTimeConstraintAssociation {

  /*
   * @see amadeus.branch.constraints.WaiterTimeConstraintAssociation#getTimeConstraintsFor(amadeus.branch.Waiter)
   */
  public TimeConstraint[]
  getTimeConstraintsFor(Waiter waiter) {
    // The cast selects the DomainObject overload; without it, Java resolves the call to this same
    // Waiter method, which would then recurse until the stack overflows.
    return getTimeConstraintsFor((DomainObject)waiter);
  } // getTimeConstraintsFor

  /*
   * @see amadeus.branch.constraints.TimeConstraintAssociation#getTimeConstraintsFor(amadeus.common.DomainObject)
   */
  public TimeConstraint[]
  getTimeConstraintsFor(DomainObject obj) {

    // instanceof is false for null, so a null argument also throws AmadeusConfigurationException
    // rather than returning an empty array.
    if (!(obj instanceof Waiter))
      throw new AmadeusConfigurationException();

    // A valid Waiter always gets a new zero-length array, never null.
    return new TimeConstraint[0];
  } // getTimeConstraintsFor

} // WaiterTimeConstraintAssociationImpl
