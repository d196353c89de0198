/*
 * Supplies the CancellationReason entity name, its implementation class and the
 * CancellationReasons table to AbstractDataAccessObject, which holds the shared data access logic;
 * the only instance is created eagerly and reached through getInstance.
 */
package amadeus.branch.booking.dao;

import amadeus.branch.booking.impl.CancellationReasonImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class CancellationReasonDao extends AbstractDataAccessObject {
	private static DataAccessObject instance = new CancellationReasonDao();

	private CancellationReasonDao() {
		super();
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	@Override
	protected String getEntityName() {
		return "CancellationReason";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return CancellationReasonImpl.class;
	}

	protected String getTableName() {
		return "CancellationReasons";
	}

}
