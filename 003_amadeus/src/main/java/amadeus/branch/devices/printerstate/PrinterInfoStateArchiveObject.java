/*
 * Marks archived printer state records; adds no members to PrinterInfoStateObject.
 */
package amadeus.branch.devices.printerstate;

public interface PrinterInfoStateArchiveObject extends PrinterInfoStateObject {
}
