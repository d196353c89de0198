package amadeus.types.printer;

import amadeus.types.DeviceType;

/**
 * Defines methods that are used to access the type of a printer object.
 *
 */
public interface PrinterType extends DeviceType {

	/**
	 * Configuration text for the printer type.
	 */
	String getConfigData();
}
