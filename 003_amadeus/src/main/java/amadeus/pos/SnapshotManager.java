/*
 * Service contract that looks up the Snapshot for a given organization.
 */
package amadeus.pos;

import amadeus.common.BusinessService;
import amadeus.common.Organization;

public interface SnapshotManager extends BusinessService {
	public Snapshot getSnapshot(Organization organization);
}
