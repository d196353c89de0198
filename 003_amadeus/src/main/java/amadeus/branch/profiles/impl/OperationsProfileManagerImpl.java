/*
 * Provides the profile manager as one shared instance, created when the class loads and returned
 * by getInstance.
 */
package amadeus.branch.profiles.impl;

import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.OperationsProfileManager;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;

public class OperationsProfileManagerImpl implements OperationsProfileManager {

    private static OperationsProfileManager instance = new OperationsProfileManagerImpl();
    
    public static OperationsProfileManager getInstance() {
        return instance;
    }
    
    @Override
    public OperationsProfile getProfileForSite (Site site) {
        return null;
    }
    
    @Override
    public OperationsProfile getProfileForTerminal (Terminal terminal) {
        return null;
    }
    
    @Override
    public OperationsProfile getProfileForWaiter (Waiter waiter) {
        return null;
    }
    
    /**
     * Fetches the data access object registered under the name OperationsProfileDao from the
     * application controller for the given context. It then reads the profile with that id through
     * it and casts the result to OperationsProfile.
     */
    @SuppressWarnings("deprecation")
    private OperationsProfile getProfile(ApplicationContext appctx, int id) {
        DataAccessObject profileDao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao");
        return (OperationsProfile)profileDao.read(appctx, id);
    }
}
