/*
 * Reads printer types through one shared instance. Each method takes the master persistence
 * session, runs one HQL query, closes the session and returns the result. Only the lookup by
 * number catches HibernateException and returns null.
 */
package amadeus.types.printer.impl;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.persistency.PersistencySessionV2;
import amadeus.types.printer.PrinterType;
import amadeus.types.printer.PrinterTypeManager;

import java.lang.reflect.Array;
import java.util.List;

import org.hibernate.HibernateException;

/**
 * Implementierung des PrinterTypeManagers.
 */
public final class PrinterTypeManagerImpl implements PrinterTypeManager {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static PrinterTypeManagerImpl instance = new PrinterTypeManagerImpl();

	private PrinterTypeManagerImpl() {

		super();
	}

	/**
	 * Liefert die einzige Instanz dieser Klasse.
	 *
	 * @return Instanz des PrinterTypeManagers
	 */
	public static PrinterTypeManager getInstance() {

		return instance;
	}

	@Override
	public PrinterType[] readAll(ApplicationContext appctx) {

		final PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		final List<?> list = ps.createQuery("from PrinterType").list();
		ApplicationController.getInstance().closeMasterPersistencySession(ps);
		// The array is sized to the result list, so no rows give an empty array. Query errors
		// propagate to the caller.
		return list.toArray((PrinterType[]) Array.newInstance(PrinterType.class, list.size()));
	}

	@Override
	public PrinterType readByNumber(ApplicationContext appctx, int number) {

		try {
			final PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
			// The alias o qualifies number. No match gives null, and a HibernateException,
			// including one raised when several rows share the number, also ends in null.
			final PrinterType ptype = (PrinterType) ps.createQuery("from PrinterType o where o.number = :number")
					.setParameter("number", Integer.valueOf(number)).uniqueResult();
			ApplicationController.getInstance().closeMasterPersistencySession(ps);
			return ptype;
		} catch (final HibernateException exc) {
			// Lesefehler: null liefern
		}
		return null;
	}

}
