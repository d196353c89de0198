/*
 * Supplies the PluList entity, class and table to the base class and adds a save that gives the
 * object an id when needed, then writes it inside a transaction.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.PluList;
import amadeus.branch.article.impl.PluListImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class PluListDao extends AbstractDataAccessObject {

	private static PluListDao instance = new PluListDao();

	
	private PluListDao() {}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	protected String getEntityName() {
		return "PluList";
	}

	protected Class<?> getImplementationClass() {
		return PluListImpl.class;
	}

	protected String getTableName() {
		return "PluLists";
	}

	/**
	 * Returns true on success; a failed save is rolled back, printed and reported by returning false.
	 */
	public boolean save(ApplicationContext appctx, PluList obj) {
		// Only Integer.MIN_VALUE sets isNew; an id of 0 also gets a fresh id but keeps isNew
		// false.
		boolean isNew = (obj.getId()==Integer.MIN_VALUE);
		if (obj.getId() == Integer.MIN_VALUE || obj.getId() == 0) {
			((PluListImpl) obj).setId(getNextAvailableId(appctx));
		}
		long start = System.currentTimeMillis();
		// A transaction is begun, committed or rolled back here only when the caller has none
		// open, so a caller's own transaction is left to the caller.
		boolean ownTx = (!appctx.getPersistencySession().isTransactionActive());
		if (ownTx) appctx.getPersistencySession().beginTransaction();
		try {
			if (!isNew)
				appctx.getPersistencySession().save(obj);
			else
				appctx.getPersistencySession().save(obj);
			if (ownTx) appctx.getPersistencySession().commitTransaction();
		} catch (Throwable t) {
			// Any Throwable ends here; the timing line below is then not printed.
			if (ownTx) appctx.getPersistencySession().rollbackTransaction();
			t.printStackTrace();
			return false;
		}
		System.out.println(getEntityName() + "/save: "
				+ (System.currentTimeMillis() - start) + "ms");
		return true;
	}

}
