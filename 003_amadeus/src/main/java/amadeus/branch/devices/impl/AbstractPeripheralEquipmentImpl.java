/*
 * Marks a bidirectional device as peripheral equipment, adding no state or behavior.
 */
package amadeus.branch.devices.impl;

import amadeus.branch.devices.PeripheralEquipment;

public abstract class AbstractPeripheralEquipmentImpl extends AbstractBidirectionalDeviceImpl implements PeripheralEquipment
	{
	private static final long serialVersionUID = 1L;
	}
