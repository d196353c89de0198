/*
 * Receives a notice when a printer's online status is reported and when a printer's group changes.
 */
package amadeus.branch.devices.printerstate;

import amadeus.branch.devices.PrinterDevice;
import amadeus.common.ApplicationContext;

public interface StatusDamonManagerCallBack {
	public void callbackPrinterStatus(ApplicationContext appctx, int organizationId, PrinterDevice prt, boolean online);
	
	public void changePrinterGroup(ApplicationContext appctx, PrinterDevice prt, int group);
}
