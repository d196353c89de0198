package amadeus.branch.devices.impl;

import amadeus.branch.devices.Printer;

import javax.persistence.MappedSuperclass;

/**
 * Base for printer-like output devices; it adds no state of its own to AbstractDeviceImpl.
 */
@MappedSuperclass
public abstract class AbstractPrinterImpl extends AbstractDeviceImpl implements Printer
	{
	/**
	 * Kept at 1; changing it makes printers serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;
	}
