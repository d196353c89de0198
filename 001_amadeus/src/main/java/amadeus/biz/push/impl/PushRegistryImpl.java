/*
 * Stores push messages through the persistency session and hands them out again per recipient ACF.
 * sendPushMessage logs a message and saves it. On that save, SimplePushMessageOnSaveInterceptor
 * assigns its identifier. The two read methods both pick the oldest due message for the current
 * organization and ACF and load it as a SimplePushMessage. getNextPushMessage also removes it, so
 * calling it again gives the next one. getNextPushMessageWithoutDelete leaves it in place, so
 * repeated calls return the same message.
 */
package amadeus.biz.push.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.PushRegistry;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;

import java.util.List;

import javax.persistence.NoResultException;

/**
 * Diese Implementierung der <code>PushRegistry</code> speichert die
 * {@link PushMessage}s in den <code>PersistencyUnits</code> ab.
 */
public final class PushRegistryImpl implements PushRegistry {

	private static PushRegistry instance = new PushRegistryImpl();

	private PushRegistryImpl() {
		//nothing to do
	}

	public static PushRegistry getInstance() {

		return instance;
	}

	@Override
	public void sendPushMessage(ApplicationContext appctx, PushMessage pm) {

		long start = System.currentTimeMillis();
		// A null message is ignored before logging, because the log line reads its recipient,
		// action and subject.
		if (pm == null) {
			return;
		}
		ApplicationController.getInstance().getEasyLogger().info("PushRegistry", "Sending PushMessage to ACF " + pm.getRecipient().getName() + ": " + pm.getAction().name() + " "
				+ pm.getSubject().name() + " " + pm.getId(), null);
		StringBuilder dbgmsg = new StringBuilder();

		appctx.getPersistencySession().save(pm);
		long stop = System.currentTimeMillis();
		ApplicationController.getInstance().getEasyLogger().debug("PushRegistry", "PushMessage/save: " + (stop - start) + "ms", null);
	}

	/**
	 * @see amadeus.biz.push.PushRegistry#getNextPushMessage(amadeus.common.ApplicationContext,
	 *      amadeus.authentication.GlobalAcf)
	 */
	@Override
	public PushMessage getNextPushMessage(ApplicationContext appctx, GlobalAcf acf) {

		try {
			List<List<Object>> messageIds = appctx.getPersistencySession().executeJdbcQueryArray(
					"SELECT id FROM PushMessages WHERE organization_id = " + appctx.getOrganizationId() + " AND pushdatetime < " + System.currentTimeMillis() + " AND global_acf = " + acf.getId()
							+ " ORDER BY pushdatetime ASC;");
			if (messageIds.isEmpty()) {
				return null;
			}

			List<Object> firstMessageId = messageIds.get(0);
			// The id column comes back as an Integer and is widened to the long key that load
			// expects.
			PushMessage pm = appctx.getPersistencySession().load(SimplePushMessage.class, ((Integer) firstMessageId.get(0)).longValue());
			if (pm != null) {
				// Refresh reloads the entity's state from the database before it is removed and
				// returned.
				appctx.getPersistencySession().refresh(pm);
			}
			if (pm != null) {
				// Removing the message while reading it means each due message is handed out only
				// once through this method.
				appctx.getPersistencySession().remove(pm);
			}
			return pm;
		}
		catch (NoResultException exc) {
			return null;
		}
		catch (Exception exc) {
			// Any other failure is printed and ends in the same null as an empty queue, so callers
			// cannot tell the two cases apart.
			exc.printStackTrace();
		}
		return null;
	}
	
	@Override
	public PushMessage getNextPushMessageWithoutDelete(ApplicationContext appctx, GlobalAcf acf) {

		try {
			List<List<Object>> messageIds = appctx.getPersistencySession().executeJdbcQueryArray(
					"SELECT id FROM PushMessages WHERE organization_id = " + appctx.getOrganizationId() + " AND pushdatetime < " + System.currentTimeMillis() + " AND global_acf = " + acf.getId()
							+ " ORDER BY pushdatetime ASC;");
			if (messageIds.isEmpty()) {
				return null;
			}

			List<Object> firstMessageId = messageIds.get(0);
			PushMessage pm = appctx.getPersistencySession().load(SimplePushMessage.class, ((Integer) firstMessageId.get(0)).longValue());
			if (pm != null) {
				appctx.getPersistencySession().refresh(pm);
			}
			return pm;
		}
		catch (NoResultException exc) {
			return null;
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}
}
