/*
 * Subclass of the shared data access base for printer associations, whose entity name,
 * implementation class and table name hooks each return null.
 */
package amadeus.branch.constraints.dao;

import amadeus.common.dao.AbstractDataAccessObject;

public class PrinterTimeConstraintAssociationDao extends AbstractDataAccessObject {

	@Override
	protected String getEntityName() {
		return null;
	}

	@Override
	protected Class<?> getImplementationClass() {
		return null;
	}

	protected String getTableName() {
		return null;
	}

}
