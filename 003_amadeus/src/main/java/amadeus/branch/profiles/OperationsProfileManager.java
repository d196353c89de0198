/*
 * Declares lookups that return the operations profile that applies to a given site, terminal or
 * waiter.
 */
package amadeus.branch.profiles;

import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.common.BusinessService;

public interface OperationsProfileManager extends BusinessService {

    public OperationsProfile getProfileForSite(Site site)
    ;
    public OperationsProfile getProfileForTerminal(Terminal terminal)
    ;
    public OperationsProfile getProfileForWaiter(Waiter waiter)
    ;

}
