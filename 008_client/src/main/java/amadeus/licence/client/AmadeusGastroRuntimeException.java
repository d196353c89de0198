/*
 * Unchecked counterpart of the checked licence exception: each constructor only forwards to
 * RuntimeException and prints nothing.
 */
package amadeus.licence.client;

public class AmadeusGastroRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AmadeusGastroRuntimeException() {
        super();
    }

    public AmadeusGastroRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    
    public AmadeusGastroRuntimeException(String message) {
        super(message);
    }

    
    public AmadeusGastroRuntimeException(Throwable cause) {
        super(cause);
    }
	
}
