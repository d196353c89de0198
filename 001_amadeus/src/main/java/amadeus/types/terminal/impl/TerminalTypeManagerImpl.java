/*
 * Serves terminal type records through a single shared instance, reading them with cacheable HQL
 * queries on the master persistence session. Each of the three methods borrows that session from
 * the application controller, runs its query and then hands the session back. readAll returns only
 * rows flagged as public, while readByNumber and read each look up at most one row, by number or
 * by id.
 */
package amadeus.types.terminal.impl;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.persistency.PersistencySessionV2;
import amadeus.types.terminal.TerminalType;
import amadeus.types.terminal.TerminalTypeManager;

import java.util.List;

import org.hibernate.HibernateException;

public final class TerminalTypeManagerImpl implements TerminalTypeManager {

	/**
	 * Created once when the class loads; the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private static TerminalTypeManager instance = new TerminalTypeManagerImpl();

	private TerminalTypeManagerImpl() {
	}

	public static TerminalTypeManager getInstance() {
		return instance;
	}

	@Override
	@SuppressWarnings("unchecked")
	public TerminalType[] readAll(final ApplicationContext appctx) {
		PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		// Only rows whose is_public column is 'Y' are returned, and the query result may be served
		// from the query cache.
		List<?> list = ps.createQuery("from TerminalType WHERE is_public = 'Y'").setCacheable(true).list();
		ApplicationController.getInstance().closeMasterPersistencySession(ps);
		// A null or empty result becomes a zero-length array, so callers never receive null.
		if (list != null && list.size() > 0)
			return list.toArray(new TerminalType[list.size()]);
		return new TerminalType[0];
	}
	
	@Override
	public TerminalType readByNumber(final ApplicationContext appctx, final int number) {
		try {
			PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
			// uniqueResult gives null when no row matches and throws a HibernateException when
			// more than one row does.
			TerminalType ttype = (TerminalType) ps.createQuery("from TerminalType where number = :number")
					.setParameter("number", number)
					.setCacheable(true)
					.uniqueResult();
			ApplicationController.getInstance().closeMasterPersistencySession(ps);
			return ttype;
		} catch (HibernateException exc) {
			// Query failures, including a duplicate number, are reported to the caller the same
			// way as a missing row: as null.
			return null;
		}
	}
	
	@Override
	public TerminalType read(final int id) {
		try {
			PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
			// The lookup is by primary id; otherwise it matches readByNumber, including the null
			// result on a HibernateException.
			TerminalType ttype = (TerminalType) ps.createQuery("from TerminalType where id = :id")
					.setParameter("id", id)
					.setCacheable(true)
					.uniqueResult();
			ApplicationController.getInstance().closeMasterPersistencySession(ps);
			return ttype;
		} catch (HibernateException exc) {
			return null;
		}
	}
}
