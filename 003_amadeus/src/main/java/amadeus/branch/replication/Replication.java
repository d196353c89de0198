/*
 * Describes one replication entry: a key and value tied to an organization and a peripheral
 * device, with an id and a version.
 */
package amadeus.branch.replication;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.Organization;

public interface Replication {
    public PeripheralEquipmentDevice getPeripheraledevice();
	public void setPeripheraledevice(
			PeripheralEquipmentDevice peripheralEquipmentDevice);
	public int getId();
	public Organization getOrganization();
	public int getVersion();	
	public void setKeyValue(String key, String value);
	public String getKey();
	public String getValue();
}
