package amadeus.common.exceptions;

/**
 * <pre>
 * &lt;b&gt;File:&lt;/b&gt;          AmadeusException.java
 * &lt;b&gt;Description:&lt;/b&gt;   A AmadeusException is a Amadeus exception.
                      The root cause of a Amadeus exception could be retrieved by
                      the getCause() method.
 * </pre>
 */
public class AmadeusException extends Exception {

	/**
	 * Checked base type of the application; subclasses keep their own serial version, so changing
	 * this one does not break them.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new empty instance of a Amadeus exception.
	 */
	public AmadeusException() {
		super();
	}

	/**
	 * Creates a new instance of a Amadeus exception with the specified detail
	 * message and the root cause of this exception.
	 * 
	 * @param message The detail message of the exception.
	 * @param cause The root cause of the exception.
	 */
	public AmadeusException(final String message, final Throwable cause) {
		// Message and cause are stored as given; a null cause leaves getCause() returning null.
		super(message, cause);
	}

	/**
	 * Creates a new instance of a Amadeus exception with the specified detail
	 * message.
	 * 
	 * @param message The detail message of the exception.
	 */
	public AmadeusException(final String message) {
		super(message);
	}

	/**
	 * Creates a new instance of a Amadeus exception with the root cause of the
	 * exception.
	 * 
	 * @param cause The root cause of the exception.
	 */
	public AmadeusException(final Throwable cause) {
		// The message is derived from the cause, so a null cause gives a null message.
		super(cause);
	}
}
