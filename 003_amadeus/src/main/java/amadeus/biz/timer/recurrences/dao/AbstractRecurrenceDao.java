/*
 * Shared data access for the recurrence kinds, scoped to the context's organization. Each subclass
 * supplies an implementation class, an entity name and a RecurrenceType. This class uses them to
 * create, save, load, delete and list instances through the context's persistence session. New ids
 * come from the highest id in one table plus one, and getTableName returns the same table for
 * every subclass shown, so all kinds draw ids from one sequence per organization. save and read
 * print their elapsed time to standard output.
 */
package amadeus.biz.timer.recurrences.dao;

import amadeus.biz.timer.recurrences.Recurrence;
import amadeus.biz.timer.recurrences.RecurrenceType;
import amadeus.biz.timer.recurrences.impl.AbstractRecurrenceImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.common.DomainObject;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.impl.AmadeusPK;
import amadeus.persistency.AmadeusPersistencyException;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.List;

import javax.persistence.NoResultException;

public abstract class AbstractRecurrenceDao implements BusinessService
{
	protected abstract Class<?> getImplementationClass();

	protected abstract String getEntityName();

	public Recurrence newInstance(ApplicationContext appctx)
	{
		try
		{
			// Reflection needs an accessible no-argument constructor and a class extending
			// AbstractRecurrenceImpl; instantiation failures are rethrown as
			// AmadeusConfigurationException.
			Recurrence object=(Recurrence)getImplementationClass().newInstance();
			((AbstractRecurrenceImpl)object).setOrganization(appctx.getOrganization());
			return object;
		}
		catch (InstantiationException e)
		{
			throw new AmadeusConfigurationException(e.getMessage(), e);
		}
		catch (IllegalAccessException e)
		{
			throw new AmadeusConfigurationException(e.getMessage(), e);
		}
	}

	public boolean save(ApplicationContext appctx, Recurrence obj)
	{
		boolean isNew=(obj.getId()==Integer.MIN_VALUE);

		// Both Integer.MIN_VALUE and 0 count as an unassigned id and get the next free one before
		// saving.
		if (obj.getId()==Integer.MIN_VALUE || obj.getId()==0)
		{
			((AbstractRecurrenceImpl)obj).setId(getNextAvailableId(appctx));
		}

		long start=System.currentTimeMillis();

		appctx.getPersistencySession().save(obj);

		System.out.println(getEntityName()+"/save: "+(System.currentTimeMillis()-start)+"ms");

		return true;
	}

	public boolean delete(ApplicationContext appctx, Recurrence obj)
	{
		try
		{
			// The object is reloaded from the database and detached before removal. Any
			// AmadeusPersistencyException from these three calls is reported as false rather than
			// thrown.
			appctx.getPersistencySession().refresh(obj);
			appctx.getPersistencySession().evict(obj);
			appctx.getPersistencySession().remove(obj);
			return true;
		}
		catch (AmadeusPersistencyException exc)
		{
			return false;
		}
	}

	public Recurrence read(ApplicationContext appctx, int id)
	{
		try
		{
			Recurrence obj=null;
			AmadeusPK pk=null;
			long start;

			// load operation
			pk=new AmadeusPK();
			pk.setAmadeusId(id);
			pk.setAmadeusOrganizationId(appctx.getOrganizationId());

			start=System.currentTimeMillis();
			// Loaded by id together with the context's organization, so recurrences of other
			// organizations are not reachable. A NoResultException becomes null.
			obj=(Recurrence)appctx.getPersistencySession().load(getImplementationClass(), pk);
			System.out.println(getEntityName()+"/load/id: "+(System.currentTimeMillis()-start)+"ms");
			return obj;
		}
		catch (NoResultException exc)
		{
			return null;
		}
	}

	public int getNextAvailableId(ApplicationContext appctx)
	{
		List<BigInteger> result=null;
		BigInteger nextnumber=null;
		int nextval=-1;

		try
		{
			// MAX over an organization with no rows gives a single null row, so the result is 1.
			// For ids 1, 2 and 7 the result is 8.
			result=appctx.getPersistencySession().createNativeQuery("SELECT MAX(id) + 1 as nextnumber FROM "+getTableName()+" WHERE organization_id = :orgId")
					.setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
			nextnumber=(result.isEmpty() ? null : result.get(0));

			// If the first value is 0 and a second row exists, the second row's value is used
			// instead.
			if (nextnumber!=null && nextnumber.intValue()==0 && result.size()>1)
			{
				nextnumber=result.get(1);
			}

			// A null or non-positive value falls back to 1, so a highest id of -1 gives 1 rather
			// than 0.
			nextval=(nextnumber!=null ? (nextnumber.intValue()>0 ? nextnumber.intValue() : 1) : 1);
		}
		catch (NoResultException exc)
		{
			return 1;
		}

		return nextval;
	}

	public final Recurrence[] readAll(ApplicationContext appctx, DomainObject criteria)
	{
		// Filters by organization and by the subclass's type, so each DAO lists only its own kind
		// from the shared data.
		List<Recurrence> recs=appctx.getPersistencySession().createQuery("FROM "+getEntityName()+" WHERE organization_id = :orgId AND recurrencytype = :type").setParameter("orgId", appctx.getOrganizationId()).setParameter("type", getRecurrencyType()).list();

		// The array is created with the implementation class as its element type, so callers can
		// cast it to the concrete array type.
		return recs.toArray((Recurrence[])Array.newInstance(getImplementationClass(), recs.size()));
	}

	protected abstract RecurrenceType getRecurrencyType();

	protected String getTableName()
	{
		return "Recurrences";
	}
}
