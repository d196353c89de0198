/*
 * Contract with one call to begin listening and one to stop.
 */
package amadeus.biz.interpreter.impl.finance.voucher;

public interface MACXServer {

	void startListening();
	void stopListening();
	
}
