/*
 * Stores push messages and hands them back per recipient through one shared instance that keeps no
 * state of its own. sendPushMessage logs the message and saves it through the context's
 * persistency session. Both getters run the same query for the oldest due message of the context's
 * organization and the given recipient, load it as SimplePushMessage and refresh it.
 * getNextPushMessage also removes it, while getNextPushMessageWithoutDelete leaves it in place.
 */
package amadeus.biz.push.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.PushRegistry;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;

import java.util.List;

import javax.persistence.NoResultException;

public final class PushRegistryImpl implements PushRegistry
{

	/**
	 * Eager singleton; the private constructor makes getInstance the only way to obtain it.
	 */
	private static PushRegistry instance = new PushRegistryImpl();

	private PushRegistryImpl()
	{
	}

	public static PushRegistry getInstance()
	{
		return instance;
	}

	@Override
	public void sendPushMessage(ApplicationContext appctx, PushMessage pushMessage)
	{
		long start = System.currentTimeMillis();

		// A null message is ignored silently, and the start time taken above is discarded.
		if (pushMessage == null)
		{
			return;
		}

		// The recipient is resolved here through getRecipient, so if that returns null the
		// NullPointerException is thrown before anything is saved.
		ApplicationController.getInstance().getEasyLogger().info("PushRegistry", "Sending PushMessage to ACF " + pushMessage.getRecipient().getName() + ": " + pushMessage.getAction().name() + " " + pushMessage.getSubject().name() + " "
				+ pushMessage.getId(), null);
		StringBuilder builder = new StringBuilder();

		appctx.getPersistencySession().save(pushMessage);

		long stop = System.currentTimeMillis();
		// Logs the elapsed save time; for example, start 1000 and stop 1012 logs 12ms.
		ApplicationController.getInstance().getEasyLogger().debug("PushRegistry", "PushMessage/save: " + (stop - start) + "ms", null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public PushMessage getNextPushMessage(ApplicationContext appctx, GlobalAcf globalAcf)
	{
		PushMessage pushMessage = null;
		try
		{
			// Only rows whose pushdatetime is already before now match, so a message built with
			// addseconds 30 stays hidden for 30 seconds; the ascending order makes row 0 the
			// oldest due message.
			List<List<Object>> ids = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PushMessages WHERE organization_id = " + appctx.getOrganizationId() + " AND pushdatetime < " + System.currentTimeMillis()
					+ " AND global_acf = " + globalAcf.getId() + " ORDER BY pushdatetime ASC;");


			if (ids.isEmpty())
			{
				return null;
			}

			// The id column arrives as a generic Number, so it is narrowed through longValue
			// before loading.
			pushMessage = (PushMessage) appctx.getPersistencySession().load(SimplePushMessage.class, ((Number) ids.get(0).get(0)).longValue());

			if (pushMessage != null)
			{
				appctx.getPersistencySession().refresh(pushMessage);
			}

			if (pushMessage != null)
			{
				// Removing the row means the next call returns the following due message; the
				// removed object is still returned to the caller.
				appctx.getPersistencySession().remove(pushMessage);
			}
		}
		catch (NoResultException exc)
		{
			// An empty result and any other exception both end as null, so null means either
			// nothing is due or the lookup failed.
			return null;
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			return null;
		}

		return pushMessage;
	}

	@SuppressWarnings("unchecked")
	@Override
	public PushMessage getNextPushMessageWithoutDelete(ApplicationContext appctx, GlobalAcf globalAcf)
	{
		PushMessage pushMessage = null;
		try
		{
			// Same query as getNextPushMessage, but the row stays in the table, so repeated calls
			// return the same message until it is removed elsewhere.
			List<List<Object>> ids = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM PushMessages WHERE organization_id = " + appctx.getOrganizationId() + " AND pushdatetime < " + System.currentTimeMillis()
					+ " AND global_acf = " + globalAcf.getId() + " ORDER BY pushdatetime ASC;");


			if (ids.isEmpty())
			{
				return null;
			}

			pushMessage = (PushMessage) appctx.getPersistencySession().load(SimplePushMessage.class, ((Number) ids.get(0).get(0)).longValue());

			if (pushMessage != null)
			{
				appctx.getPersistencySession().refresh(pushMessage);
			}
		}
		catch (NoResultException exc)
		{
			return null;
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			return null;
		}

		return pushMessage;
	}
}
