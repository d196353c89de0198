/*
 * Reads connection strategies through HQL on the master persistency session, either every one or a
 * single one selected by its number. Each call opens a session, runs one query and closes the
 * session again.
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

public final class ConnectionStrategyManagerImpl implements ConnectionStrategyManager {

	/**
	 * Created when the class loads; getInstance always returns this one object.
	 */
	private static ConnectionStrategyManager instance = new ConnectionStrategyManagerImpl();

	private ConnectionStrategyManagerImpl() {
	}

	public static ConnectionStrategyManager getInstance() {
		return instance;
	}

	@Override
	public ConnectionStrategy getConnectionStrategy(ApplicationContext appctx, int number) {
		try {
			PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();

			ConnectionStrategy strategy = (ConnectionStrategy) ps.createQuery("from ConnectionStrategy s where s.number = :number").setParameter("number",
					Integer.valueOf(number)).uniqueResult();
			ApplicationController.getInstance().closeMasterPersistencySession(ps);

			return strategy;
		} catch (HibernateException exc) {
		}

		return null;
	}

	@Override
	public ConnectionStrategy[] getConnectionStrategies(ApplicationContext appctx) {
		PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		List<?> list = ps.createQuery("from ConnectionStrategy").list();
		ApplicationController.getInstance().closeMasterPersistencySession(ps);

		// The array is sized to the list, so toArray fills it exactly; errors from this query are
		// not caught here.
		return (ConnectionStrategy[]) list.toArray((ConnectionStrategy[]) Array.newInstance(ConnectionStrategy.class, list.size()));
	}
}
