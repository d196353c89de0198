/*
 * Device kinds that DeviceType.getDeviceCategory reports.
 */
package amadeus.types;

public enum DeviceCategory {

	TERMINAL, DRINK_DISPENSER, MONITOR, PERIPHERAL_EQUIPMENT, PRINTER, SOFTWARE_INTERFACE
}
