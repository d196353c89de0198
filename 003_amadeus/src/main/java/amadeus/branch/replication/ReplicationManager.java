/*
 * Declares lookup, saving, removal and creation of replication entries, each scoped by the
 * application context and a peripheral device. One lookup returns all entries of a device; the
 * other returns one entry by key.
 */
package amadeus.branch.replication;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;

public interface ReplicationManager {
   
	public Replication[] find(ApplicationContext appctx, PeripheralEquipmentDevice dev);	
	public Replication find(ApplicationContext appctx, PeripheralEquipmentDevice dev, String key);
	public void saveReplication(ApplicationContext ac, Replication replication);
	public void removeReplication(ApplicationContext ac,  Replication replication);
    public Replication newInstance(ApplicationContext appctx, PeripheralEquipmentDevice dev);	
	
}
