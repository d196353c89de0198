/*
 * Time-constraint association that also exposes the printer it is bound to.
 */
package amadeus.branch.constraints;

import amadeus.branch.devices.Printer;

public interface PrinterTimeConstraintAssociation extends TimeConstraintAssociation {
	
	public Printer getPrinter();

}
