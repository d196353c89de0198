/*
 * Binds the inherited data access logic to Vat entities, built as VatImpl and stored in the Vats
 * table, through one instance created at class load.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.VatImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class VatDao extends AbstractDataAccessObject  {

	/**
	 * Reached only through getInstance, typed as DataAccessObject.
	 */
	private static DataAccessObject instance = new VatDao();

	private VatDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	@Override
	protected String getEntityName() {
		return "Vat";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return VatImpl.class;
	}

	protected String getTableName() {
		return "Vats";
	}
}
