/*
 * Domain type with no members of its own; the session returns it from getFGC.
 */
package amadeus.branch;

import amadeus.common.DomainObject;

public interface FloatingGuestCheckNumber
  extends DomainObject {

}
