/*
 * Abstract base that adds the TimeConstraintAssociation contract to the start and end date storage
 * inherited from AbstractTimerImpl.
 */
package amadeus.branch.constraints.impl;

import amadeus.branch.constraints.TimeConstraintAssociation;

public abstract class
  AbstractTimeConstraintAssociationImpl
extends
  AbstractTimerImpl
implements
  TimeConstraintAssociation {

} // AbstractTimeConstraintAssociationImpl
