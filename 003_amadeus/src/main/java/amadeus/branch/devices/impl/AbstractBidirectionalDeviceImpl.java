/*
 * Marks a device as bidirectional, adding no state or behavior beyond AbstractDeviceImpl.
 */
package amadeus.branch.devices.impl;

import amadeus.branch.devices.BidirectionalDevice;

public abstract class AbstractBidirectionalDeviceImpl extends AbstractDeviceImpl implements BidirectionalDevice
	{
	private static final long serialVersionUID = 1L;
	}
