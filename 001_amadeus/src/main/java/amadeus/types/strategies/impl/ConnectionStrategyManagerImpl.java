/*
 * Reads connection strategies through one shared instance, held as the interface type. Both
 * methods take the master persistence session, run one HQL query, close the session and return the
 * result. The lookup by number returns null on a read error, and the listing lets errors
 * propagate.
 */
package amadeus.types.strategies.impl;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.persistency.PersistencySessionV2;
import amadeus.types.strategies.ConnectionStrategy;
import amadeus.types.strategies.ConnectionStrategyManager;

import java.lang.reflect.Array;
import java.util.List;

import org.hibernate.HibernateException;

/**
 * Implementierung des ConnectionStrategyManagers.
 */
public final class ConnectionStrategyManagerImpl implements ConnectionStrategyManager {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static ConnectionStrategyManager instance = new ConnectionStrategyManagerImpl();

	private ConnectionStrategyManagerImpl() {

		super();
	}

	/**
	 * Liefert die einzige Instanz dieser Klasse.
	 *
	 * @return Instanz des ConnectionStrategyManagers
	 */
	public static ConnectionStrategyManager getInstance() {

		return instance;
	}

	@Override
	public ConnectionStrategy getConnectionStrategy(ApplicationContext appctx, int number) {

		try {
			final PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
			// uniqueResult yields null when nothing matches. A HibernateException, such as one
			// raised when two strategies share a number, is caught and null is returned.
			final ConnectionStrategy strategy = (ConnectionStrategy) ps
					.createQuery("from ConnectionStrategy s where s.number = :number")
					.setParameter("number", Integer.valueOf(number)).uniqueResult();
			ApplicationController.getInstance().closeMasterPersistencySession(ps);
			return strategy;
		} catch (final HibernateException exc) {
			// Lesefehler: null liefern
		}
		return null;
	}

	@Override
	public ConnectionStrategy[] getConnectionStrategies(ApplicationContext appctx) {

		final PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		final List<?> l = ps.createQuery("from ConnectionStrategy").list();
		ApplicationController.getInstance().closeMasterPersistencySession(ps);
		// The array is sized to the list, so an empty table yields an empty array.
		return l.toArray((ConnectionStrategy[]) Array.newInstance(ConnectionStrategy.class, l.size()));
	}
}
