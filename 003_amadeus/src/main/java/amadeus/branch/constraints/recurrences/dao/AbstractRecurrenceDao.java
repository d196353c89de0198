/*
 * Shared read path for the recurrence DAOs. Each subclass supplies its entity name, implementation
 * class and RecurrenceType. readAll turns these into one query scoped to an organization and
 * returns the rows as an array of that implementation class.
 */
package amadeus.branch.constraints.recurrences.dao;

import amadeus.branch.constraints.recurrences.RecurrenceType;
import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;
import amadeus.common.dao.AbstractDataAccessObject;

import java.lang.reflect.Array;
import java.util.List;

public abstract class AbstractRecurrenceDao extends AbstractDataAccessObject {

	/**
	 * Declared final so every subclass reads the same way; the criteria argument is not read, only
	 * the context's organization id and the subclass's type.
	 */
	@Override
	public final DomainObject[] readAll(ApplicationContext appctx,DomainObject criteria) 
	{
		// prepare query for recurrences that belong to current organization
		@SuppressWarnings("unchecked")
		List<DomainObject> recs = appctx.getPersistencySession().createQuery("FROM " + this.getEntityName() + " WHERE organization_id = :orgId AND recurrencytype = :type").
				    setParameter("orgId", appctx.getOrganizationId()).setParameter("type", this.getRecurrencyType()).list();
		// The array's runtime component type is the implementation class, so callers can cast the
		// result, for example to DailyRecurrenceImpl[]; that class must be a DomainObject subtype
		// or this cast throws.
		return recs.toArray((DomainObject[]) Array.newInstance(this.getImplementationClass(),recs.size()));
		
	}

	protected abstract RecurrenceType getRecurrencyType();

	/**
	 * Every recurrence kind shares this one table name.
	 */
	protected String getTableName() {
		return "Recurrences";
	}
}
