/*
 * Creates output jobs for printing and screen display through one eagerly created shared instance.
 * Each make method passes its arguments straight to a new PrintJobImpl or ScreenJobImpl and
 * returns it as the interface type.
 */
package amadeus.branch.documents.jobs;

import amadeus.authentication.GlobalAcf;
import amadeus.branch.Terminal;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.jobs.impl.PrintJobImpl;
import amadeus.branch.documents.jobs.impl.ScreenJobImpl;
import amadeus.branch.slips.SlipStateObject;
import amadeus.common.BusinessService;

/**
 * Job Registry to create and return jobs
 * 
 */
public final class JobRegistry implements BusinessService {
	// internal constructor
	private JobRegistry() {
	}

	private static JobRegistry instance = new JobRegistry();

	/**
	 * Returns the singleton of the JobRegistry class.
	 * 
	 * @return JobRegistry
	 */
	public static JobRegistry getInstance() {
		return instance;
	}

	/**
	 * Each call builds a new job; the registry keeps no reference to it.
	 */
	public PrintJob makePrintJob(GlobalAcf acf, String data, Document document, PrinterDevice printer, int additionalTime, SlipStateObject slipstateobject) {
		return new PrintJobImpl(acf, data, document, printer, additionalTime, slipstateobject);
	}

	public ScreenJob makeScreenJob(GlobalAcf acf, String data, Document document, Terminal terminal) {
		return new ScreenJobImpl(acf, data, document, terminal);
	}
}
