package amadeus.branch.dao;

import amadeus.branch.voucher.impl.VoucherLocalImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public class VoucherLocalDao extends AbstractDataAccessObject {

	/**
	 * Single shared instance created at class load; unlike the other DAOs this class is not final.
	 */
	private static VoucherLocalDao instance = new VoucherLocalDao();

	/**
	 * Creates new instance of this {@link VoucherLocalDao}.
	 */
	private VoucherLocalDao() {
	}

	/**
	 * @see amadeus.common.DataAccessObject
	 * @return instance of this {@link VoucherLocalDao}
	 */
	public static DataAccessObject getInstance() {
		return instance;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	@Override
	protected String getEntityName() {
		return "VoucherLocal";
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getImplementationClass()
	 */
	@Override
	protected Class<?> getImplementationClass() {
		return VoucherLocalImpl.class;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName() {
		// Table name differs in word order from the entity name, so it cannot be derived from it.
		return "VouchersLocal";
	}
}
