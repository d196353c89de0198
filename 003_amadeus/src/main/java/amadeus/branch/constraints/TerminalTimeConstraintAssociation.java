/*
 * Time-constraint association that also exposes the terminal it is bound to.
 */
package amadeus.branch.constraints;

import amadeus.branch.Terminal;

public interface TerminalTimeConstraintAssociation extends TimeConstraintAssociation {
	
	public Terminal getTerminal();

}
