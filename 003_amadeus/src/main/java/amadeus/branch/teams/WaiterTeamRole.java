/*
 * Marker type for a team role, adding nothing to DomainObject.
 */
package amadeus.branch.teams;

import amadeus.common.DomainObject;

public interface WaiterTeamRole extends DomainObject {
}
