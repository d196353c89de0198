package amadeus.branch.devices.printerstate;

/**
 * Stored by name, so renaming a constant breaks existing rows.
 */
public enum PrinterState {
	PAPER_OUT,
	PRINTRIBBON_OUT,
	INACTIVE,
	NOTSET,		//	not defined reason
	SERVERSTART,//  when server started
}
