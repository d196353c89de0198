/*
 * Base for recurrence DAOs that all read the Recurrences table and differ by recurrence type.
 * Subclasses supply the entity name, implementation class and type, and the final readAll combines
 * them to list one organization's recurrences of that type.
 */
package amadeus.branch.constraints.recurrences.dao;

import amadeus.branch.constraints.recurrences.RecurrenceType;
import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;
import amadeus.common.dao.AbstractDataAccessObject;

import java.lang.reflect.Array;
import java.util.List;

public abstract class AbstractRecurrenceDao extends AbstractDataAccessObject
{	
	@Override
	public final DomainObject[] readAll(ApplicationContext appctx, DomainObject criteria)
	{
		// The criteria argument is not used; only the organization id and the subclass's
		// recurrence type filter the rows.
		List<DomainObject> recs = (List<DomainObject>)appctx.getPersistencySession().createQuery(
				"FROM " + getEntityName() + " WHERE organization_id = :orgId AND recurrencytype = :type")
				.setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
				.setParameter("type", getRecurrencyType())
				.list();
		
		// The array is created with the implementation class as its element type, and an empty
		// result gives a zero-length array.
		return recs.toArray((DomainObject[])Array.newInstance(getImplementationClass(), recs.size()));
	}

	/**
	 * Bound to the recurrencytype parameter of the readAll query.
	 */
	protected abstract RecurrenceType getRecurrencyType();
	
	@Override
	protected String getTableName()
	{
		return "Recurrences";
	}

}
