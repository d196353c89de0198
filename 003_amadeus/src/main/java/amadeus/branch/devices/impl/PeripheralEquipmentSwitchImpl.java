/*
 * A switch kind of peripheral equipment built on AbstractPeripheralEquipmentImpl; it reports no
 * redirect target and no property files, returning null from both overrides.
 */
package amadeus.branch.devices.impl;

import amadeus.branch.devices.PeripheralEquipment;
import amadeus.branch.devices.PeripheralEquipmentSwitch;

import java.util.List;

/**
 * Implementation of PeripheralEquipmentSwitch.
 */
public class PeripheralEquipmentSwitchImpl extends AbstractPeripheralEquipmentImpl implements PeripheralEquipmentSwitch {

    private static final long serialVersionUID = 1L;

	@Override
	public PeripheralEquipment getRedirectPeripheralEquipment() {
		return null;
	}

    @Override
    public List<DeviceProperties> getAcfPropertyFiles() {
        return null;
    }
}
