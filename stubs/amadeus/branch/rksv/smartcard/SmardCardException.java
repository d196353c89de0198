// Stand-in for the smart card library's exception of a failed card access.
package amadeus.branch.rksv.smartcard;

public class SmardCardException extends Exception {

	private static final long serialVersionUID = 1L;

	public SmardCardException(String message) {
		super(message);
	}

	public SmardCardException(String message, Throwable cause) {
		super(message, cause);
	}
}
