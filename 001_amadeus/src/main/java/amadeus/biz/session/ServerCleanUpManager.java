/*
 * Performs the server's start-up work once: it loads the logger and the persistence class
 * providers, applies application and database updates and calls cleanUpAllConnections on the ACF
 * connection manager. It then resets every organization's close-business flag and starts the timer
 * and the status daemon for business organizations. AsqlSession calls it from its static block,
 * and the alreadyCleaned flag, checked under a lock, keeps later calls from repeating the work. If
 * any step throws, the exception is printed and the remaining steps are skipped, but the Mediator
 * is still created and the flag is still set.
 */
package amadeus.biz.session;

import amadeus.authentication.impl.GlobalAcfConnectionManagerImpl;
import amadeus.biz.status.impl.StatusDamonManagerImpl;
import amadeus.biz.timer.impl.AmadeusTimerImpl;
import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.common.OrganizationType;
import amadeus.mediator.Mediator;
import amadeus.persistency.CoreServiceClassProvider;
import amadeus.persistency.PersistencySessionV2;
import amadeus.persistency.PosClassProvider;
import amadeus.persistency.ShmClassProvider;
import amadeus.tools.AmadeusEasyLogger;
import amadeus.update.UpdateManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class ServerCleanUpManager {



    /**
     * Becomes true after the first run, whether or not that run succeeded.
     */
    private static Boolean alreadyCleaned = false;

    // Verhindert Instanziierung

    private ServerCleanUpManager() {

    }

    public static void cleanUp() {

        synchronized (ServerCleanUpManager.alreadyCleaned) {

            if (!ServerCleanUpManager.alreadyCleaned) {

                try {

                    AmadeusEasyLogger.getInstance();

                    Thread currentThread = Thread.currentThread();
                    ClassLoader savedLoader = currentThread.getContextClassLoader();

                    try {

                        // The providers and updates are loaded with the update manager's class
                        // loader as the context loader; the finally block restores the previous
                        // loader even when a step fails.
                        currentThread.setContextClassLoader(UpdateManager.getInstance().getClass().getClassLoader());

                        CoreServiceClassProvider.getInstance();
                        ShmClassProvider.getInstance();
                        PosClassProvider.getInstance();
                        UpdateManager.getInstance().executeAmadeusUpdates();
                        GlobalAcfConnectionManagerImpl.getInstance().cleanUpAllConnections();
                        UpdateManager.getInstance().executeDatabaseUpdates();

                        PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
                        session.beginTransaction();
                        // Resets the close-business flag for all organizations, so none starts
                        // with the refusal that AsqlSession.process applies to "Y".
                        session.createNativeQuery("UPDATE amadeus.Organizations SET closebusiness_active = 'N';").executeUpdate();
                        session.commitTransaction();
                        ApplicationController.getInstance().closeMasterPersistencySession(session);

                        // The timer and the status daemon start only when every step above
                        // succeeded, since any exception skips them.
                        initAmadeusTimer();
                        initStatusDamonManger();
                    } finally {
                        currentThread.setContextClassLoader(savedLoader);
                    }

                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                // Created whether or not the clean-up succeeded.
                Mediator.getInstance();

                ServerCleanUpManager.alreadyCleaned = true;
            }
        }
    }

    /**
     * Initializes the timer, then starts job execution for each BUSINESS organization except id 1.
     */
    public static void initAmadeusTimer() {

        AmadeusTimerImpl.initialize();

        Organization[] orgs = getOrganizations();

        for (Organization org : orgs) {

            if (org.getType() == OrganizationType.BUSINESS && org.getId() != 1) {

                AmadeusTimerImpl.getInstance().startJobExecution(org.getId());
            }
        }
    }

    /**
     * Starts the status daemon for the same organizations as initAmadeusTimer: type BUSINESS and
     * id other than 1.
     */
    public static void initStatusDamonManger() {

        Organization[] orgs = getOrganizations();

        for (Organization org : orgs) {

            if (org.getType() == OrganizationType.BUSINESS && org.getId() != 1) {

                StatusDamonManagerImpl.getInstance().startUp(org.getId());
            }
        }
    }

    /**
     * Loads all organizations through the master persistence session and returns them as an array;
     * the finally block closes the session even when the query fails.
     */
    private static synchronized Organization[] getOrganizations() {

        PersistencySessionV2 session = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        List<Organization> organizations = new ArrayList<Organization>();
        try {
            session = ApplicationController.getInstance().getMasterPersistencySession();
            organizations = session.createQuery("FROM Organization").list();
        } finally {
            if (result != null)
                try {
                    result.close();
                } catch (SQLException exc) {
                    exc.printStackTrace();
                }
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException exc) {
                    exc.printStackTrace();
                }
            if (session != null)
                ApplicationController.getInstance().closeMasterPersistencySession(session);
        }
        return organizations.toArray(new Organization[organizations.size()]);
    }
}
