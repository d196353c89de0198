/*
 * Extends the shared data-access base and overrides its entity-name, implementation-class and
 * table-name hooks, each returning null.
 */
package amadeus.branch.constraints.dao;

import amadeus.common.dao.AbstractDataAccessObject;

public class PrinterTimeConstraintAssociationDao extends AbstractDataAccessObject
{

	@Override
	protected String getEntityName()
	{
		return null;
	}

	@Override
	protected Class<?> getImplementationClass()
	{
		return null;
	}

	@Override
	protected String getTableName()
	{
		return null;
	}

}
