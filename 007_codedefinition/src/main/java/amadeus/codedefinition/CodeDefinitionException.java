/*
 * Unchecked exception for code definition errors, so callers need not declare or catch it.
 */
package amadeus.codedefinition;

public class CodeDefinitionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CodeDefinitionException() {
		super();
	}

	public CodeDefinitionException(String message, Throwable cause) {
		super(message, cause);
	}

	public CodeDefinitionException(String message) {
		super(message);
	}

	public CodeDefinitionException(Throwable cause) {
		super(cause);
	}

	/**
	 * Builds the message from the id: 42 yields "CodeDefinition 42 is not configured properly!".
	 */
	public CodeDefinitionException(long id) {
		super("CodeDefinition " + id + " is not configured properly!");
	}
}
