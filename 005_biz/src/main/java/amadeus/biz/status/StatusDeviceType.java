/*
 * Kinds of device whose status is tracked; printers are the only one.
 */
package amadeus.biz.status;

public enum StatusDeviceType {
	PRINTER
}
