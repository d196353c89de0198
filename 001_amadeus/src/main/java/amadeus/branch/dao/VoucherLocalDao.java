/*
 * Configures the common data-access base for the VoucherLocal entity and the VouchersLocal table,
 * through one instance.
 */
package amadeus.branch.dao;

import amadeus.branch.voucher.impl.VoucherLocalImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public class VoucherLocalDao extends AbstractDataAccessObject
{

	/**
	 * Created when the class loads, and the private constructor prevents other instances.
	 */
	private static VoucherLocalDao instance = new VoucherLocalDao();
	
	private VoucherLocalDao()
	{
		
	}
	
	public static DataAccessObject getInstance()
	{
		return instance;
	}
	
	@Override
	protected String getEntityName()
	{
		return "VoucherLocal";
	}

	@Override
	protected Class<?> getImplementationClass()
	{
		return VoucherLocalImpl.class;
	}

	@Override
	protected String getTableName()
	{
		return "VouchersLocal";
	}

}
