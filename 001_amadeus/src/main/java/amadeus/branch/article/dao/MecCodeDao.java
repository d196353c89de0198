/*
 * Supplies the MecCode entity name, MecCodeImpl and the MecCodes table to the inherited data
 * access code through protected overrides, and shares one eagerly built instance.
 */
package amadeus.branch.article.dao;

import amadeus.branch.article.impl.MecCodeImpl;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

public final class MecCodeDao extends AbstractDataAccessObject implements DataAccessObject {

	private static MecCodeDao instance = new MecCodeDao();

	
	private MecCodeDao() {}
	
	public static DataAccessObject getInstance() {
		return instance;
	}
	
	protected String getEntityName() {
		return "MecCode";
	}

	protected Class<?> getImplementationClass() {
		return MecCodeImpl.class;
	}

	protected String getTableName() {
		return "MecCodes";
	}

}
