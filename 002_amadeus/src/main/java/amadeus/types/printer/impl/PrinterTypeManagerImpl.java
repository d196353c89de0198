/*
 * Reads printer types through the master persistency session, either all of them or one by its
 * number. Each call opens a session, runs one HQL query without query caching, then closes the
 * session.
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

public final class PrinterTypeManagerImpl implements PrinterTypeManager {

	private static PrinterTypeManagerImpl instance = new PrinterTypeManagerImpl();

	private PrinterTypeManagerImpl() {
	}

	public static PrinterTypeManager getInstance() {
		return instance;
	}

	@Override
	public PrinterType[] readAll(ApplicationContext appctx) {
		PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		List<?> list = ps.createQuery("from PrinterType").list();
		ApplicationController.getInstance().closeMasterPersistencySession(ps);

		// The array is sized to the list, so toArray fills it; an empty result gives a zero-length
		// array, and query errors propagate to the caller.
		return (PrinterType[]) list.toArray((PrinterType[]) Array.newInstance(PrinterType.class, list.size()));
	}

	@Override
	public PrinterType readByNumber(ApplicationContext appctx, int number) {
		try {
			PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();

			// Returns null both when no printer type has the number and when the query throws,
			// including when several rows share that number.
			PrinterType ptype = (PrinterType) ps.createQuery("from PrinterType o where o.number = :number").setParameter("number", Integer.valueOf(number)).uniqueResult();
			ApplicationController.getInstance().closeMasterPersistencySession(ps);

			return ptype;
		} catch (HibernateException exc) {
		}

		return null;
	}
}
