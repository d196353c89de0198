/*
 * Contract with one call that passes a bill number to a printer.
 */
package amadeus.branch.booking;

public interface DefaultBillNumberStrategie {
	void sendToPrinter(long billNumber);
}
