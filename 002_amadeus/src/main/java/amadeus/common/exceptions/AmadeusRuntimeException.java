package amadeus.common.exceptions;

/**
 * <pre>
 * &lt;b&gt;File:&lt;/b&gt;          AmadeusRuntimeException.java
 * &lt;b&gt;Description:&lt;/b&gt;   A AmadeusRuntimeException is a runtime Amadeus exception.
                      The root cause of a Amadeus exception could be retrieved by
                      the getCause() method.
 * </pre>
 */
public class AmadeusRuntimeException extends RuntimeException {

	/**
	 * Runtime base type of the application, used where callers should not be forced to catch, such
	 * as configuration errors.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new empty instance of a Amadeus exception.
	 */
	public AmadeusRuntimeException() {
		super();
	}

	/**
	 * Creates a new instance of a Amadeus exception with the specified detail
	 * message and the root cause of this exception.
	 * 
	 * @param message The detail message of the exception.
	 * @param cause The root cause of the exception.
	 */
	public AmadeusRuntimeException(final String message, final Throwable cause) {
		// The cause stays attached for stack traces even though callers need not declare this
		// exception.
		super(message, cause);
	}

	/**
	 * Creates a new instance of a Amadeus exception with the specified detail
	 * message.
	 * 
	 * @param message The detail message of the exception.
	 */
	public AmadeusRuntimeException(final String message) {
		super(message);
	}

	/**
	 * Creates a new instance of a Amadeus exception with the root cause of the
	 * exception.
	 * 
	 * @param cause The root cause of the exception.
	 */
	public AmadeusRuntimeException(final Throwable cause) {
		// A null cause is allowed and then yields both a null message and a null cause.
		super(cause);
	}

}
