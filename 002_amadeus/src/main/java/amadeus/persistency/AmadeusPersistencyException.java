package amadeus.persistency;

import amadeus.common.exceptions.AmadeusRuntimeException;

/**
 * Unchecked exception for persistency failures, so callers need not declare it.
 */
public class AmadeusPersistencyException extends AmadeusRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new {@link AmadeusPersistencyException}.
	 */
	public AmadeusPersistencyException() {
		super();
	}

	/**
	 * Creates a new {@link AmadeusPersistencyException}.
	 * @param message the message
	 * @param cause the cause
	 */
	public AmadeusPersistencyException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new {@link AmadeusPersistencyException}.
	 * @param message the message
	 */
	public AmadeusPersistencyException(String message) {
		super(message);
	}

	/**
	 * Creates a new {@link AmadeusPersistencyException}.
	 * @param cause the cause
	 */
	public AmadeusPersistencyException(Throwable cause) {
		super(cause);
	}
}
