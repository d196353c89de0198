package amadeus.common.exceptions;

/**
 * <pre>
 * &lt;b&gt;File:&lt;/b&gt;          AmadeusDaoException.java
 * &lt;b&gt;Description:&lt;/b&gt;   A AmadeusDaoException is a DAO related exception.
                      The root cause of a Amadeus exception could be retrieved by the
                      getCause() method.
 * </pre>
 */
public class AmadeusDaoException extends AmadeusException {

	/**
	 * Checked exception, unlike the configuration exception, so every DAO caller must catch or
	 * declare it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance of a Amadeus exception with the specified detail
	 * message and the root cause of this exception.
	 * 
	 * @param message The detail message of the exception.
	 * @param cause The root cause of the exception.
	 */
	public AmadeusDaoException(final String message, final Throwable cause) {
		// The cause is kept so the underlying persistence failure stays reachable through
		// getCause().
		super(message, cause);
	}

	/**
	 * Creates a new instance of a Amadeus exception with the specified detail
	 * message.
	 * 
	 * @param message The detail message of the exception.
	 */
	public AmadeusDaoException(final String message) {
		super(message);
	}

	/**
	 * Creates a new instance of a Amadeus exception with the root cause of the
	 * exception.
	 * 
	 * @param cause The root cause of the exception.
	 */
	public AmadeusDaoException(final Throwable cause) {
		// Without an explicit message, the message becomes the cause's toString(), or null for a
		// null cause.
		super(cause);
	}

}
