/*
 * Holds one eagerly created SnapshotManager behind a private constructor and hands it out through
 * getInstance, typed as the interface.
 */
package amadeus.pos.impl;

import amadeus.common.Organization;
import amadeus.pos.Snapshot;
import amadeus.pos.SnapshotManager;

public final class SnapshotManagerImpl implements SnapshotManager {
	private static SnapshotManager instance = new SnapshotManagerImpl();

	public static SnapshotManager getInstance() {
		return instance;
	}

	private SnapshotManagerImpl() {
	}

	public Snapshot getSnapshot(Organization organization) {
		return null;
	}
}
