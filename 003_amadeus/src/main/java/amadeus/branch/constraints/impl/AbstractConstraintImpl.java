/*
 * Abstract base for constraints that joins the shared AbstractDomainObject behaviour to the
 * Constraint interface and fixes the serialization version.
 */
package amadeus.branch.constraints.impl;

import amadeus.branch.constraints.Constraint;
import amadeus.common.impl.AbstractDomainObject;

public abstract class
  AbstractConstraintImpl
extends
  AbstractDomainObject
implements
  Constraint {

  private static final long serialVersionUID =
    1L; 

} // AbstractConstraintImpl
