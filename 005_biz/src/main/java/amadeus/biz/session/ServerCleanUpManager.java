/*
 * Runs one-time server startup work: applies updates, clears stored ACF connections, resets the
 * close-business flag on every organization, and starts timer jobs and status daemons for business
 * organizations. AsqlSession's static initializer calls cleanUp, and a static flag keeps later
 * calls from repeating the work. initAmadeusTimer and initStatusDamonManger both read the
 * organization list through getOrganizations, which uses a master persistency session and closes
 * it afterwards.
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

/**
 * CleanUpManager, resets connections and server state once on startup.
 */
public final class ServerCleanUpManager {
	
	/**
	 *  Flag for being cleaned up.
	 */
	private static Boolean alreadyCleaned = Boolean.FALSE;

	/**
	 * Private constructor, not to be instantiated.
	 */
	private ServerCleanUpManager() {}
			
	/**
	 * cleanup, only executed once on server side.
	 */
	public static void cleanUp() {
		synchronized (alreadyCleaned) {
			// The flag is set after the catch block, so a startup that threw part way is still
			// marked done and is not retried.
			if (!alreadyCleaned) {
				try {
					AmadeusEasyLogger.getInstance();
					Thread currentThread = Thread.currentThread();
					ClassLoader savedLoader = currentThread.getContextClassLoader();
					try {
						// Every startup step runs with UpdateManager's class loader as the thread
						// context loader, and the finally block puts the previous loader back even
						// when a step throws.
						currentThread.setContextClassLoader(UpdateManager.getInstance().getClass().getClassLoader());
					    CoreServiceClassProvider.getInstance(); 
					    ShmClassProvider.getInstance(); 			
					    PosClassProvider.getInstance();
					    UpdateManager.getInstance().executeAmadeusUpdates();
					    GlobalAcfConnectionManagerImpl.getInstance().cleanUpAllConnections();		
					    UpdateManager.getInstance().executeDatabaseUpdates();
					    PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
					    session.beginTransaction();
					    // Clears the flag for all organizations, since AsqlSession.process fails
					    // every command while an organization's flag is 'Y'.
					    session.createNativeQuery("UPDATE amadeus.Organizations SET closebusiness_active = 'N';").executeUpdate();
					    session.commitTransaction();
					    ApplicationController.getInstance().closeMasterPersistencySession(session);
					    // The timer and the status daemons start only after the updates and the
					    // flag reset have been committed.
					    initAmadeusTimer();
					    initStatusDamonManger();
					} finally {
						currentThread.setContextClassLoader(savedLoader);
					}
				} catch (Exception exc) {
					// Any failure in the steps above stops the remaining steps, and it is only
					// printed, not rethrown.
					exc.printStackTrace();
				}
				Mediator.getInstance(); //just to be on the save side.
				alreadyCleaned = true;
			}
		}
	}
	
	/**
	 * Initialize amadeus timer service for all organizations.
	 */
	public static void initAmadeusTimer()
	{
		AmadeusTimerImpl.initialize();
		
		Organization[] orgs = getOrganizations();
		for (Organization org : orgs) {
			// Only BUSINESS organizations get a timer job, and the organization with id 1 is
			// skipped.
			if (org.getType() == OrganizationType.BUSINESS && org.getId() != 1) {
				AmadeusTimerImpl.getInstance().startJobExecution(org.getId());
			}
		}
	}
	
	/**
	 * Initialize StatusDamonManager.
	 */
	public static void initStatusDamonManger()
	{
		Organization[] orgs = getOrganizations();
		for (Organization org : orgs) {
			if (org.getType() == OrganizationType.BUSINESS && org.getId() != 1) {
				// Uses the same filter as initAmadeusTimer, so both services run for the same
				// organizations.
				StatusDamonManagerImpl.getInstance().startUp(org.getId());
			}
		}
	}
	
	/**
	 * Returns all organizations from the system database.
	 * @return an array of all organizations
	 */
	private static synchronized Organization[] getOrganizations() {
		PersistencySessionV2 session = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		List<Organization> organizations = new ArrayList<Organization>();
		try {
			session = ApplicationController.getInstance().getMasterPersistencySession();
			// Loads every Organization entity through the master session, with no filter.
			organizations = session.createQuery("FROM Organization").list();
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (SQLException exc) {
					exc.printStackTrace();
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException exc) {
					exc.printStackTrace();
				}
			}
			// The master session is closed even when the query throws, and the exception then
			// reaches the caller.
			if (session != null) {
                ApplicationController.getInstance().closeMasterPersistencySession(session);
			}
		}
		// Returns an empty array when the table holds no organizations.
		return organizations.toArray(new Organization[organizations.size()]);
	}
}
