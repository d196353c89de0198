package amadeus.branch.documents.jobs;

import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.slips.SlipStateObject;

/**
 * A job sent to a printer device, carrying the slip state it was printed with.
 */
public interface PrintJob extends OutputJob {
	/**
	 * Returns the printer to print the job.
	 * 
	 * @return PrinterDevice
	 */
	public PrinterDevice getPrinter();

	/**
	 * Returns the slip state object of the job
	 * 
	 * @return SlipStateObject
	 */
	public SlipStateObject getSlipStateObject();
}
