/*
 * Loads, lists, creates, saves and deletes AmadeusSession records through the persistency session
 * of the given application context, served by a single eager instance. List lookups filter by
 * organization id, and a single load by id turns a Hibernate failure into null. newSession only
 * builds an unsaved object from a terminal and waiter. saveSession inserts a session whose id is
 * still 0 and otherwise rewrites the session's columns with a direct SQL update, then flushes.
 * Several methods write a debug message when a step takes longer than 25 ms.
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

public final class AmadeusSessionManagerImpl implements AmadeusSessionManager
{
	/**
	 * Instance for service lookup
	 */
	private static AmadeusSessionManager instance = new AmadeusSessionManagerImpl();

	/**
	 * Only Constructor
	 */
	private AmadeusSessionManagerImpl()
	{
		super();
	}

	/**
	 * Returns the service instance
	 */
	public static AmadeusSessionManager getInstance()
	{
		return instance;
	}

	/**
	 * @see amadeus.branch.AmadeusSessionManager#getSession(amadeus.common.ApplicationContext,
	 *      amadeus.branch.Terminal)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public AmadeusSession getSession(ApplicationContext appctx, Terminal terminal)
	{
		// Returns null when the terminal is null or no row matches both the context's organization
		// and the terminal id; with several matches, the first in query order is returned.
		AmadeusSession session = null;
		List<AmadeusSession> list = null;

		if (terminal == null)
		{
			// if there is no terminal, we stop
			return session;
		}

		// get session
		list = (List<AmadeusSession>) appctx
				.getPersistencySession()
				.createQuery(
						"from AmadeusSession where organization_id = :organizationId AND terminal_id = :terminal")
				.setParameter("organizationId", Integer.valueOf(appctx.getOrganization().getId()))
				.setParameter("terminal", Integer.valueOf(terminal.getId())).list();

		if (!list.isEmpty())
		{
			// we return the first element
			session = list.get(0);
		}
		return session;
	}

	/**
	 * @see amadeus.branch.AmadeusSessionManager#getSession(amadeus.common.ApplicationContext, long)
	 */
	@Override
	public AmadeusSession getSession(ApplicationContext appctx, long id)
	{
		AmadeusSession session = null;
		// Start time for the 25 ms slow-load debug messages in both the success and the failure
		// path.
		long lo = System.currentTimeMillis();
		try
		{

			// Looks up AmadeusSessionImpl by the given id through the persistency session; the
			// timing started just before covers only this load.
			session = (AmadeusSession)appctx.getPersistencySession().load(AmadeusSessionImpl.class, id);
			
			if (System.currentTimeMillis() - lo > 25)
				ApplicationController.getInstance().debug("Session/load/id: " + (System.currentTimeMillis() - lo) + "ms");
		}
		catch (HibernateException exc)
		{
			// we have to catch the exception, since load
			// throws an exception if the object cannot be found
			session = null;

			if (System.currentTimeMillis() - lo > 25)
				ApplicationController.getInstance().debug("Session/load/id not found: " + (System.currentTimeMillis() - lo) + "ms");			
		}
		
		

		return session;
	}

	/**
	 * @see amadeus.branch.AmadeusSessionManager#getSessions(amadeus.common.ApplicationContext)
	 */
	@Override
	public AmadeusSession[] getSessions(ApplicationContext appctx)
	{
		// get the session list
		@SuppressWarnings("unchecked")
		List<AmadeusSession> list = appctx
				.getPersistencySession()
				.createQuery("from AmadeusSession where organization_id = :organizationId")
				.setParameter("organizationId", Integer.valueOf(appctx.getOrganization().getId()))
				.setCacheable(true).list();

		// return a typed array
		return list.toArray(new AmadeusSession[list.size()]);
	}

	/**
	 * @see amadeus.branch.AmadeusSessionManager#saveSession(amadeus.common.ApplicationContext,
	 *      amadeus.branch.AmadeusSession)
	 */
	@Override
	public boolean saveSession(ApplicationContext appctx, AmadeusSession session)
	{
		// Locks on the session object itself, so two threads saving the same session run one after
		// the other, while saves of different sessions are not serialized by this.
		synchronized (session)
		{
			// save session
			long lo = System.currentTimeMillis();
			// An id of 0 means the session has never been stored, so it is inserted. For any other
			// id the UPDATE text is built by concatenation: an absent waiter, table or site
			// becomes the word null in the SQL, flags become 'Y' or 'N', and the three parameter
			// strings go through escapeSql. For example, waiter 7, no master waiter and an open
			// terminal give waiter_id = 7, masterwaiter_id = null, is_open = 'Y'. The session must
			// be an AmadeusSessionImpl, since the parameter strings are read through a cast.
			if (session.getId() == 0)
			{
				appctx.getPersistencySession().save(session); 
			}
			else
			{
				// update only the session's own columns instead of the whole object
				appctx.getPersistencySession().executeJdbcCommand("UPDATE AmadeusSessions " 
						+ "SET waiter_id = " + (session.getWaiter()!=null?session.getWaiter().getId():null)+
							", masterwaiter_id = " + (session.getMasterWaiter()!=null?session.getMasterWaiter().getId():null)+
							", tableheader_id = " + (session.getTable()!=null?session.getTable().getId():null)+
							", tableheaderarchive_id = " + (session.getTableArchive()!=null?session.getTableArchive().getTableHeaderArchiveId():null)+
							", is_open = '" + (session.isTerminalOpen()?'Y':'N')+ 
							"', is_masterwaiter_override = '" + (session.isMasterWaiterOverride()?'Y':'N') +
							"', site_id = " + (session.getStandardSite()!=null?session.getStandardSite().getId():null) +
							", site_override_id = " + (session.getOverrideSite()!=null?session.getOverrideSite().getId():null) +
							", waiter_parameters = '" + StringEscapeUtils.escapeSql(((AmadeusSessionImpl)session).getWaiterParameters())+ 
							"', terminal_parameters = '" + StringEscapeUtils.escapeSql(((AmadeusSessionImpl)session).getTerminalParameters()) +
							"', site_parameters = '" + StringEscapeUtils.escapeSql(((AmadeusSessionImpl)session).getSiteParameters()) +
							"', override_profile = " + (session.getOverrideProfile()!=null?session.getOverrideProfile().getId():null) +
							" WHERE id = " + session.getId() + " and organization_id = " + appctx.getOrganizationId() + ";");
			}

			// Flushes after either branch, so pending changes reach the database before the timing
			// is taken and the method returns.
			appctx.getPersistencySession().flush();
			// When the save took over 25 ms, the message reads session.getTerminal().getNumber(),
			// which needs a terminal on the session.
			if (System.currentTimeMillis() - lo > 25)
				ApplicationController.getInstance().debug("Session/save(terminal=" + session.getTerminal().getNumber() + "): " + (System.currentTimeMillis() - lo) + "ms");
		}
		// Always true; failures from the persistency session propagate as exceptions rather than a
		// false result.
		return true;
	}

	/**
	 * @see amadeus.branch.AmadeusSessionManager#newSession(amadeus.common.ApplicationContext,
	 *      amadeus.branch.Terminal, amadeus.branch.Waiter)
	 */
	@Override
	public AmadeusSession newSession(ApplicationContext appctx, Terminal terminal, Waiter waiter)
	{
		// new AmadeusSessionImpl
		AmadeusSessionImpl session = new AmadeusSessionImpl();
		// Organization, terminal and alias all come from the terminal, so a null terminal throws a
		// NullPointerException here.
		session.setOrganization(terminal.getOrganization());
		session.setTerminal(terminal);
		session.setTerminalAlias(terminal.getAlias());
		session.setWaiter(waiter);
		// Called after the other setters, so the session's own getSite lookup runs with the
		// organization, terminal and waiter already assigned.
		session.setSite(session.getSite(appctx)); // from table

		// The session is returned unsaved; nothing is written to the persistency session here.
		return session;
	}

	/**
	 * @see amadeus.branch.AmadeusSessionManager#terminateSession(amadeus.common.ApplicationContext,
	 *      amadeus.branch.AmadeusSession)
	 */
	@Override
	public boolean terminateSession(ApplicationContext appctx, AmadeusSession session)
	{
		try{
			long lo = System.currentTimeMillis();
			// The native delete is limited to the session id and the context's organization;
			// afterwards the object is evicted, so the persistency session no longer holds the
			// deleted instance.
			appctx.getPersistencySession().createNativeQuery("DELETE FROM AmadeusSessions "
					+ "where id = :id AND organization_id = :orgId")  
					.setParameter("id", Long.valueOf(session.getId()))
					.setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
					.setCacheable(false)
					.executeUpdate();
			appctx.getPersistencySession().evict(session);
			ApplicationController.getInstance().debug("Session/delete: " + (System.currentTimeMillis() - lo) + "ms");
		}catch(Exception e){
			// errors while deleting are ignored
		}
		// The result does not report whether a row was actually removed.
		return true;
	}

	/**
	 * @see amadeus.branch.AmadeusSessionManager#getSessionsForWaiter(amadeus.common.ApplicationContext,
	 *      amadeus.branch.Waiter)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public AmadeusSession[] getSessionsForWaiter(ApplicationContext appctx, Waiter waiter)
	{
		AmadeusSession[] sessions = null;
		// Matches sessions where the waiter is either the assigned waiter or the master waiter;
		// the organization is taken from the waiter rather than from the context.
		try
		{
			// get the session list
			List<AmadeusSession> list = appctx
					.getPersistencySession()
					.createQuery(
							"from AmadeusSession where organization_id = :organizationId and "
									+ "(waiter_id = :waiterId OR masterwaiter_id = :waiterId)")
					.setParameter("organizationId", Integer.valueOf(waiter.getOrganization().getId()))
					.setParameter("waiterId", Integer.valueOf(waiter.getId()))
					.setCacheable(true).list();

			// return a typed array
			sessions = list.toArray(new AmadeusSession[list.size()]);
		}
		catch (HibernateException exc)
		{
			// on query errors an empty array is returned
			sessions = new AmadeusSession[0];
		}
		return sessions;
	}
}
