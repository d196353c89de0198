/*
 * Inserts an array of system messages for the context's organization, using one native SQL insert
 * per message. If the caller already has a transaction open, the inserts join it; otherwise this
 * method begins its own transaction and commits or rolls it back. Any exception, including one
 * from a null array, is caught and reported only as a false result.
 */
package amadeus.shm.data.impl;

import amadeus.common.ApplicationContext;
import amadeus.shm.data.SystemMessage;
import amadeus.shm.data.SystemMessageManager;

public final class SystemMessageManagerImpl implements SystemMessageManager
{
	private static SystemMessageManager instance = new SystemMessageManagerImpl();

	private SystemMessageManagerImpl()
	{
		// non-public to enforce singleton usage
	}

	public static SystemMessageManager getInstance()
	{
		return instance;
	}

	@Override
	public boolean importMessages(ApplicationContext appctx, SystemMessage[] messages)
	{
		// Decided once up front, so the later commit and rollback match whoever began the
		// transaction.
		boolean ownTransaction = !appctx.getPersistencySession().isTransactionActive();
		try
		{
			if (ownTransaction) {
				appctx.getPersistencySession().beginTransaction();
			}

			// Each message's own id is stored rather than a generated one, and the severity enum
			// is stored by its name.
			for (SystemMessage msg : messages) {
				appctx.getPersistencySession().createNativeQuery("insert into SystemMessages (id, organization_id, msgdate, msgtime, severity, msggroup, msgtype, identifier, msgcode, msgtext, data, source, origin) " +
						"values (:id, :orgid, :date, :time, :severity, :group, :type, :identifier, :code, :text, :data, :source, :origin)")
				.setParameter("id", msg.getId())
				.setParameter("orgid", appctx.getOrganizationId())
				.setParameter("date", msg.getDate())
				.setParameter("time", msg.getTime())
				.setParameter("severity", msg.getSeverity().name())
				.setParameter("group", msg.getMessageGroup())
				.setParameter("type", msg.getMessageType())
				.setParameter("identifier", msg.getIdentifier())
				.setParameter("code", msg.getMessageCode())
				.setParameter("text", msg.getMessageText())
				.setParameter("data", msg.getData())
				.setParameter("source", msg.getSourceSystem())
				.setParameter("origin", msg.getOrigin())
				.executeUpdate();
			}

			if (ownTransaction) {
				appctx.getPersistencySession().commitTransaction();
			}

			return true;
		}
		catch (Exception exc)
		{
			// Inside a caller's transaction nothing is rolled back here; the caller sees false and
			// decides what to do with the inserts already made.
			if (ownTransaction) {
				appctx.getPersistencySession().rollbackTransaction();
			}
			return false;
		}
	}
}
