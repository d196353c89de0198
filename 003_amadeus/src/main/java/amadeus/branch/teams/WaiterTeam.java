/*
 * Marker type for a waiter team, adding nothing to DomainObject.
 */
package amadeus.branch.teams;

import amadeus.common.DomainObject;

public interface WaiterTeam extends DomainObject {

}
