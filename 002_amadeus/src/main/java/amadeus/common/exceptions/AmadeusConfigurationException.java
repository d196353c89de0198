package amadeus.common.exceptions;

/**
 * <pre>
 * &lt;b&gt;File:&lt;/b&gt;          AmadeusConfigurationException.java
 * &lt;b&gt;Description:&lt;/b&gt;   A AmadeusConfigurationException is a configuration related
 *                    exception.
 * </pre>
 */
public class AmadeusConfigurationException extends AmadeusRuntimeException {

	/**
	 * Unchecked, so callers need not declare it; the fixed serial version keeps serialized
	 * instances compatible while the class shape stays the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new empty instance of a Amadeus exception.
	 */
	public AmadeusConfigurationException() {
		// No message and no cause, so getMessage() and getCause() both return null for this
		// instance.
		super();
	}

	/**
	 * Creates a new instance of a Amadeus exception with the specified detail
	 * message and the root cause of this exception.
	 * 
	 * @param message The detail message of the exception.
	 * @param cause The root cause of the exception.
	 */
	public AmadeusConfigurationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new instance of a Amadeus exception with the specified detail
	 * message.
	 * 
	 * @param message The detail message of the exception.
	 */
	public AmadeusConfigurationException(final String message) {
		super(message);
	}

	/**
	 * Creates a new instance of a Amadeus exception with the root cause of the
	 * exception.
	 * 
	 * @param cause The root cause of the exception.
	 */
	public AmadeusConfigurationException(final Throwable cause) {
		// The detail message is taken from cause.toString() when the cause is not null, as
		// Throwable defines.
		super(cause);
	}

}
