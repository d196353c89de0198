/*
 * Reads, stores and deletes terminal sessions in the persistence session of the given application
 * context. getSession and getSessions query by organization and terminal or by id, and
 * getSessionsForWaiter matches either waiter column. newSession only builds an unsaved object, and
 * saveSession either inserts it (id 0) or overwrites the row with a hand-built UPDATE, then
 * flushes. terminateSession deletes the row natively and detaches the object. Several methods
 * write a debug timing line through ApplicationController when an operation takes more than 25 ms.
 */
package amadeus.branch.impl;

import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.hibernate.HibernateException;

/**
 * This class implements the AmadeusSessionManager interface and provides access
 * to the infrastructure of AmadeusSessions.
 * 
 */
public final class AmadeusSessionManagerImpl implements AmadeusSessionManager {

    /**
     * The Implementation this Manager.
     */
    private static AmadeusSessionManager INSTANCE = new AmadeusSessionManagerImpl();

    /**
     * Hide constructor.
     */
    private AmadeusSessionManagerImpl() {
    }

    /**
     * Gets the singleton instance.
     * 
     * @return the instance
     */
    public static AmadeusSessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * {@inheritDoc}
     */
    public AmadeusSession getSession(ApplicationContext appctx, Terminal terminal) {
        // With a null terminal no query runs and the result is null.
        if (terminal == null) {
            return null;
        }
        // The organization comes from appctx. If several rows match the terminal, the first
        // element of the list is returned; the query has no ORDER BY, so which row that is is not
        // defined here.
        List<AmadeusSession> sessions = appctx.getPersistencySession()
                .createQuery(
                        "from AmadeusSession where organization_id = :organizationId "
                                + "AND terminal_id = :terminal")
                .setParameter("organizationId",
                        appctx.getOrganization().getId())
                .setParameter("terminal", terminal.getId()).list();
        if (!sessions.isEmpty()) {
            return sessions.get(0);
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public AmadeusSession getSession(ApplicationContext appctx, long id) {
        AmadeusSession session = null;
        // The start time is taken before the load so that the elapsed time can be logged on both
        // the success path and the failure path.
        long start = System.currentTimeMillis();
        try {
            session = (AmadeusSession) appctx.getPersistencySession().load(
                    AmadeusSessionImpl.class, id);

            // Only loads slower than 25 ms are logged, which keeps routine loads out of the debug
            // output.
            if (System.currentTimeMillis() - start > 25) {
                ApplicationController.getInstance().debug(
                        "Session/load/id: "
                                + (System.currentTimeMillis() - start) + "ms");
            }

        } catch (HibernateException exc) {
            // A HibernateException from load is turned into a null result rather than propagated
            // to the caller.
            session = null;
            if (System.currentTimeMillis() - start > 25) {
                ApplicationController.getInstance().debug(
                        "Session/load/id not found: "
                                + (System.currentTimeMillis() - start) + "ms");
            }
        }
        return session;
    }

    /**
     * {@inheritDoc}
     */
    public AmadeusSession[] getSessions(ApplicationContext appctx) {
        // The query is marked cacheable and is scoped to the context's organization. With no rows
        // the result is an empty array, not null.
        List<AmadeusSession> list = appctx.getPersistencySession()
                .createQuery(
                        "from AmadeusSession where organization_id = :organizationId")
                .setParameter("organizationId",
                        appctx.getOrganization().getId()).setCacheable(true)
                .list();
        return list.toArray(new AmadeusSession[list.size()]);
    }

    /**
     * {@inheritDoc}
     */
    public boolean saveSession(ApplicationContext appctx,
            AmadeusSession session) {
        // Locking on the session object serializes concurrent saves of the same instance. The id
        // check, the insert or update, and the flush all happen under this lock.
        synchronized (session) {
            long start = System.currentTimeMillis();
            // An id of 0 marks a session that has not been stored yet, which is inserted through
            // save. Otherwise an UPDATE string is built: missing references are concatenated as
            // the literal null, flags become 'Y' or 'N', and the three parameter texts go through
            // escapeSql, which doubles single quotes. Those parameter texts are read through a
            // cast to AmadeusSessionImpl, so any other implementation throws ClassCastException
            // there. The WHERE clause is limited to this id and the context's organization.
            if (session.getId() == 0) {
                appctx.getPersistencySession().save(session);
            } else {
                // existing sessions are updated by direct SQL
                appctx.getPersistencySession().executeJdbcCommand(
                        "UPDATE AmadeusSessions SET "
                                + "waiter_id = "
                                + ((session.getWaiter() != null) ? session
                                        .getWaiter().getId() : null)
                                + ", "
                                + "masterwaiter_id = "
                                + ((session.getMasterWaiter() != null) ? session
                                        .getMasterWaiter().getId() : null)
                                + ", "
                                + "tableheader_id = "
                                + ((session.getTable() != null) ? session
                                        .getTable().getId() : null)
                                + ", "
                                + "tableheaderarchive_id = "
                                + ((session.getTableArchive() != null) ? session
                                        .getTableArchive()
                                        .getTableHeaderArchiveId() : null)
                                + ", "
                                + "is_open = '"
                                + (session.isTerminalOpen() ? 'Y' : 'N')
                                + "', "
                                + "is_masterwaiter_override = '"
                                + (session.isMasterWaiterOverride() ? 'Y' : 'N')
                                + "', "
                                + "site_id = "
                                + ((session.getStandardSite() != null) ? session
                                        .getStandardSite().getId() : null)
                                + ", "
                                + "site_override_id = "
                                + ((session.getOverrideSite() != null) ? session
                                        .getOverrideSite().getId() : null)
                                + ", "
                                + "waiter_parameters = '"
                                + StringEscapeUtils
                                        .escapeSql(((AmadeusSessionImpl) session)
                                                .getWaiterParameters())
                                + "', "
                                + "terminal_parameters = '"
                                + StringEscapeUtils
                                        .escapeSql(((AmadeusSessionImpl) session)
                                                .getTerminalParameters())
                                + "', "
                                + "site_parameters = '"
                                + StringEscapeUtils
                                        .escapeSql(((AmadeusSessionImpl) session)
                                                .getSiteParameters())
                                + "', "
                                + "override_profile = "
                                + ((session.getOverrideProfile() != null) ? session
                                        .getOverrideProfile().getId() : null)
                                + " WHERE id = " + session.getId()
                                + " and organization_id = "
                                + appctx.getOrganizationId() + ";");
            }
            // The flush runs for both branches, so the write has been pushed to the database
            // before the elapsed time is measured.
            appctx.getPersistencySession().flush();
            if (System.currentTimeMillis() - start > 25) {
                // The debug message dereferences the session's terminal, so it needs a terminal to
                // be set whenever the save is slow.
                ApplicationController
                        .getInstance()
                        .debug("Session/save(terminal="
                                + session.getTerminal().getNumber()
                                + "): "
                                + (System.currentTimeMillis() - start) + "ms");
            }
        }

        // The method reports true whenever it returns; failures surface as exceptions instead.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public AmadeusSession newSession(ApplicationContext appctx,
            Terminal terminal, Waiter waiter) {

        // The session is only built in memory here; saveSession has to be called to store it.
        AmadeusSessionImpl session = new AmadeusSessionImpl();
        // The organization is taken from the terminal, not from appctx.
        session.setOrganization(terminal.getOrganization());
        session.setTerminal(terminal);
        session.setTerminalAlias(terminal.getAlias());
        session.setWaiter(waiter);
        // The site is set last, from the session's own getSite, after the organization, terminal
        // and waiter have been assigned on the new object.
        session.setSite(session.getSite(appctx));

        return session;
    }

    /**
     * {@inheritDoc}
     */
    public boolean terminateSession(ApplicationContext appctx,
            AmadeusSession session) {
        try {
            long start = System.currentTimeMillis();
            // The native delete is limited to this id and the context's organization, and caching
            // is disabled for it.
            appctx.getPersistencySession()
            	.createNativeQuery("DELETE FROM AmadeusSessions where id = :id AND organization_id = :orgId")
            	.setParameter("id", session.getId())
            	.setParameter("orgId", appctx.getOrganizationId())
            	.setCacheable(false).executeUpdate();
            // Evicting detaches the instance, so the persistence session no longer tracks an
            // object whose row was just deleted.
            appctx.getPersistencySession().evict(session);
            ApplicationController.getInstance().debug(
                    "Session/delete: "
                            + (System.currentTimeMillis() - start) + "ms");

        } catch (Exception e) {
            // failures while deleting are ignored
        }
        // true is returned even when the delete threw, because the catch block discards the
        // exception without logging it.
        return true;
    }

    /**
     * Returns all sessions assigned to the given waiter. This includes open and
     * closed sessions.
     * 
     * @param appctx
     *            Application context
     * @param waiter
     *            Waiter for which to check sessions
     * @return Array (may be empty) of all sessions assigned to this waiter.
     */
    public AmadeusSession[] getSessionsForWaiter(ApplicationContext appctx,
            Waiter waiter) {
        AmadeusSession[] sessions = null;
        try {
            // The organization is taken from the waiter. The query matches sessions where the
            // waiter is either the waiter or the master waiter.
            List<AmadeusSession> list = appctx
                    .getPersistencySession()
                    .createQuery(
                            "from AmadeusSession where organization_id = :organizationId "
                                    + "and (waiter_id = :waiterId OR masterwaiter_id = :waiterId)")
                    .setParameter("organizationId",
                            waiter.getOrganization().getId())
                    .setParameter("waiterId", waiter.getId()).setCacheable(true)
                    .list();
            sessions = list.toArray(new AmadeusSession[list.size()]);
        } catch (HibernateException exc) {
            // On a HibernateException the result is an empty array, so callers never receive null
            // from this method.
            sessions = new AmadeusSession[0];
        }
        return sessions;
    }
}
