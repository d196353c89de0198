/*
 * Reads whether a printer was online on a given date and records status changes, with a reason
 * state or without one.
 */
package amadeus.branch.devices.printerstate;

import amadeus.branch.devices.PrinterDevice;
import amadeus.common.ApplicationContext;

import java.util.Date;

public interface PrinterRuntimeInfo {

	public boolean getPrinterRuntimeInfoIsOnline(ApplicationContext appctx,
			PrinterDevice printer, Date date);

	public void setPrinterRuntimeInfoOnline(ApplicationContext appctx, PrinterDevice printer, boolean isonline, PrinterState state);
	
	public void setPrinterRuntimeInfoOnline(ApplicationContext appctx, PrinterDevice printer, boolean isonline);
	
}
