/*
 * Eager singleton DAO that binds readAll to the SingleRecurrence entity, the SingleRecurrenceImpl
 * array type and the SINGLE type filter.
 */
package amadeus.branch.constraints.recurrences.dao;

import amadeus.branch.constraints.recurrences.RecurrenceType;
import amadeus.branch.constraints.recurrences.impl.SingleRecurrenceImpl;
import amadeus.common.DataAccessObject;

public final class SingleRecurrenceDao extends AbstractRecurrenceDao {

	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static SingleRecurrenceDao instance = new SingleRecurrenceDao();
	
	private SingleRecurrenceDao() {
		//private default constructor
	}
	
	/**
	 * Typed as DataAccessObject, so callers see only the general DAO contract.
	 */
	public static DataAccessObject getInstance()
	{
		return SingleRecurrenceDao.instance;
	}
	@Override
	protected RecurrenceType getRecurrencyType() 
	{
		return RecurrenceType.SINGLE;
	}

	@Override
	protected String getEntityName() 
	{
		return "SingleRecurrence";
	}

	@Override
	protected Class<?> getImplementationClass() 
	{
		return SingleRecurrenceImpl.class;
	}

}
