/*
 * Declares a per-organization view of terminals: it reports its organization, lists the
 * initialized terminals, and starts up or shuts down single terminals, each with a boolean result.
 */
package amadeus.pos;

import amadeus.branch.Terminal;
import amadeus.common.ApplicationContext;
import amadeus.common.Organization;

public interface Snapshot {
	public Organization getOrganization();
	
	public Terminal[] getInitializedTerminals(ApplicationContext applicationContext);
	
	public boolean initializeTerminal(ApplicationContext applicationContext, Terminal terminal);
	
	public boolean shutdownTerminal(ApplicationContext applicationContext, Terminal terminal);
}
