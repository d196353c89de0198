/*
 * Singleton service that creates, loads, saves and removes triggers through the application
 * context's persistence session, scoped to the context's organization. newInstance gives a trigger
 * id 0 as an unassigned marker. saveTrigger replaces that 0 with the lowest free id from
 * getNextAvailableId before saving. The expected order is newInstance, then the setters, then
 * saveTrigger.
 */
package amadeus.biz.timer.impl;

import amadeus.biz.timer.Trigger;
import amadeus.biz.timer.TriggerManager;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.AmadeusPK;

import java.math.BigInteger;
import java.util.List;

import javax.persistence.NoResultException;

public final class TriggerManagerImpl implements TriggerManager
{
	private static TriggerManager instance;
	
	static
	{
		// Built once when the class loads, so getInstance never returns null.
		instance=new TriggerManagerImpl();
	}
	
	private TriggerManagerImpl()
	{
		
	}
	
	public static TriggerManager getInstance()
	{
		return instance;
	}

	@Override
	public Trigger newInstance(ApplicationContext appctx)
	{
		TriggerImpl trigger=new TriggerImpl();
		// The organization must be set here because it forms part of the composite key used for
		// the id lookup.
		trigger.setOrganization(appctx.getOrganization());
		trigger.setId(0);
		return trigger;
	}

	@Override
	public Trigger readTrigger(ApplicationContext appctx, int id)
	{
		AmadeusPK pk=new AmadeusPK();
		pk.setAmadeusId(id);
		pk.setAmadeusOrganizationId(appctx.getOrganizationId());
		// The key combines the requested id with the context's organization, so triggers of
		// another organization cannot be reached through this method.
		return (Trigger)appctx.getPersistencySession().load(TriggerImpl.class, pk);
	}

	@Override
	public void saveTrigger(ApplicationContext appctx, Trigger trigger)
	{
		if (trigger.getId()==0)
		{
			((TriggerImpl)trigger).setId(getNextAvailableId(appctx));
		}
		appctx.getPersistencySession().save(trigger);
	}
	
	/**
	 * Finds the lowest id of this organization that follows an existing id and is not taken yet.
	 */
	private int getNextAvailableId(ApplicationContext appctx)
	{
		List<BigInteger> result=null;
		BigInteger nextnumber=null;
		int nextval=-1;
		
		try
		{
			// The self-join keeps each id whose successor is missing and returns that id plus one,
			// in ascending order. For ids 1, 2, 3 and 5 it yields 4 and 6, and 4 is taken. With no
			// triggers there are no rows and the result falls back to 1.
			result=appctx.getPersistencySession().createNativeQuery("SELECT s1.id + 1 as nextnumber FROM Triggers s1 LEFT JOIN Triggers s2 ON s1.id = s2.id - 1 AND s1.organization_id = s2.organization_id WHERE s2.id IS NULL AND s1.organization_id = :orgId ORDER BY nextnumber ASC")
					.setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
			nextnumber=(result.isEmpty() ? null : result.get(0));
			nextval=(nextnumber!=null ? nextnumber.intValue() : 1);
		}
		catch (NoResultException exc)
		{
			return 1;
		}

		return nextval;
	}

	@Override
	public void removeTrigger(ApplicationContext appctx, Trigger trigger)
	{
		appctx.getPersistencySession().remove(trigger);
	}
}
