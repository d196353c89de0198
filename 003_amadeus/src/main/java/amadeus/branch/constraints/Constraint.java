/*
 * Marker contract for constraints, adding nothing beyond the domain object type.
 */
package amadeus.branch.constraints;

import amadeus.common.DomainObject;

public interface Constraint extends DomainObject {
	
}
