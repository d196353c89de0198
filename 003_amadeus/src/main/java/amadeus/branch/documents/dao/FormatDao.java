/*
 * Stores Format entities through the persistency session directly rather than through the shared
 * base class, limiting each query to the context's organization. Before save writes a format, it
 * fills in a missing id and number from two synchronized counters. Each counter is seeded once per
 * organization from the MAX in the Formats table and then counts up in memory. Unnamed formats are
 * named after their number. Each operation times itself and prints a line when it takes over 25
 * ms. Because there is one shared instance, every caller shares both counters.
 */
package amadeus.branch.documents.dao;

import amadeus.branch.documents.Format;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.impl.AmadeusPK;
import amadeus.persistency.AmadeusPersistencyException;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Objects;

import javax.persistence.NoResultException;

import org.hibernate.CacheMode;

public final class FormatDao implements BusinessService
{
	private FormatDao ( ) { }

	private static FormatDao instance = new FormatDao ();

	public  static FormatDao getInstance ()
	{
		return instance;
	}

	protected String getEntityName()
	{
		return "Format";
	}

	protected Class<?> getImplementationClass()
	{
		return FormatImpl.class;
	}

	protected String getTableName()
	{
		return "Formats";
	}

	/**
	 * The format is created by reflection and given the context's organization. A reflection
	 * failure is rethrown as AmadeusConfigurationException.
	 */
	public Format newInstance(ApplicationContext appctx)
	{
		try
		{
			Format object = (Format)getImplementationClass().newInstance();
			((FormatImpl)object).setOrganization(appctx.getOrganization());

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

	public boolean save(ApplicationContext appctx, Format obj)
	{
		// Integer.MIN_VALUE marks an id not yet assigned, and a number of 0 marks a number not yet
		// assigned.
		boolean isNew = (obj.getId() == Integer.MIN_VALUE) ? true : false;

		if(obj.getId() == Integer.MIN_VALUE)
			((FormatImpl)obj).setId(getNextAvailableId(appctx));

		// The number is filled in before the name, so the default name can use it, e.g. number 8
		// gives "Format #8".
		if(obj.getNumber() == 0)
			obj.setNumber(getNextAvailableNumber(appctx));

		if(obj.getName() == null)
			obj.setName(getEntityName()+" #"+obj.getNumber());

		long start = System.currentTimeMillis();
		appctx.getPersistencySession().save(obj);
		long stop = System.currentTimeMillis();
		if(stop - start > 25)
			System.out.println(getEntityName()+"/save: "+(stop - start)+"ms");

		// Always returns true, and exceptions from the session pass to the caller.
		return true;
	}

	public boolean delete(ApplicationContext appctx, Format obj)
	{
		try
		{
			long start = System.currentTimeMillis();
			// Returns false only if one of these three session calls throws
			// AmadeusPersistencyException, and any other exception propagates.
			appctx.getPersistencySession().refresh(obj);
			appctx.getPersistencySession().evict(obj);
			appctx.getPersistencySession().remove(obj);
			long stop  = System.currentTimeMillis();
			if(stop - start > 25)
				System.out.println(getEntityName()+"/delete: "+(stop - start)+"ms");
			return true;
		}
		catch(AmadeusPersistencyException exc)
		{
			return false;
		}
	}

	public Format read(ApplicationContext appctx, int id)
	{
		try
		{
			Format obj = null;
			// The key combines the given id with the context's organization id, so the same id in
			// another organization is never loaded.
			AmadeusPK pk = new AmadeusPK();
			pk.setAmadeusId(id);
			pk.setAmadeusOrganizationId(appctx.getOrganizationId());

			long start = System.currentTimeMillis();
			obj = (Format)appctx.getPersistencySession().load(getImplementationClass(), pk);
			long stop = System.currentTimeMillis();
			if(stop - start > 25)
				System.out.println(getEntityName()+"/load/id: "+(stop - start)+"ms");
			return obj;
		}
		catch (NoResultException exc) { return null; }
	}

	public Format[] readAll(ApplicationContext appctx, Format criteria)
	{
		long start = System.currentTimeMillis();
		List<Format> list = appctx.getPersistencySession().createQuery("from "+getEntityName()+" where organization_id = :organizationId")
			.setParameter("organizationId", appctx.getOrganization().getId())
			.setCacheable(false)
			.setCacheMode(CacheMode.NORMAL)
			.list();
		// Removes at most the first entry with id 0 and then stops, e.g. ids [0, 3, 0] become [3,
		// 0].
		for(int i = 0; i < list.size(); i++)
		{
			Format obj = (Format)list.get(i);
			if(obj.getId() == 0)
			{
				list.remove(i);
				break;
			}
		}
		long stop  = System.currentTimeMillis();
		if(stop - start > 25)
			System.out.println(getEntityName()+"/loadall: "+(stop - start)+"ms");
		// Array.newInstance gives the array FormatImpl as its runtime component type.
		return list.toArray((Format[])Array.newInstance(getImplementationClass(), list.size()));
	}

	/**
	 * Unlike the other queries, this one is cacheable. When nothing matches, it returns an empty
	 * array.
	 */
	public Format[] readByName(ApplicationContext appctx, String name)
	{
		try
		{
			long start = System.currentTimeMillis();
			List<Format> obj = appctx.getPersistencySession().createQuery("from "+getEntityName()+" where name = :name and organization_id = :organizationId")
				.setParameter("name", name)
				.setParameter("organizationId", appctx.getOrganization().getId())
				.setCacheable(true)
				.setCacheMode(CacheMode.NORMAL)
				.list();
			long stop  = System.currentTimeMillis();
			if(stop - start > 25)
				System.out.println(getEntityName()+"/load/name: "+(stop - start)+"ms");
			return obj.toArray(new Format[obj.size()]);
		}
		catch (NoResultException exc) { return null; }
	}

	/**
	 * uniqueResult gives null when no row matches and throws if more than one does.
	 */
	public Format readByNumber(ApplicationContext appctx, int number)
	{
		try
		{
			long start = System.currentTimeMillis();
			Format obj = (Format) appctx.getPersistencySession().createQuery("from "+getEntityName()+" where number = :number and organization_id = :organizationId")
				.setParameter("number", number)
				.setParameter("organizationId", appctx.getOrganization().getId())
				.setCacheable(false)
				.setCacheMode(CacheMode.NORMAL)
				.uniqueResult();
			long stop  = System.currentTimeMillis();
			if(stop - start > 25)
				System.out.println(getEntityName()+"/load/number: "+(stop - start)+"ms");
			return obj;
		}
		catch (NoResultException exc) { return null; }
	}

	/**
	 * The last number handed out, where 0 means not yet seeded.
	 */
	private int number = 0;

	/**
	 * The organization that the number counter was seeded for.
	 */
	private Object numberOrganizationId = null;

	/**
	 * Synchronized so that concurrent callers of the shared instance get distinct numbers. Once a
	 * counter is seeded, later values come from memory and not from the database. Alternating
	 * between organizations reseeds the counter on each switch.
	 */
	public synchronized int getNextAvailableNumber(ApplicationContext appctx)
	{
		// Zero or another organization means not yet loaded, e.g. MAX(number) of 7 gives 8, then
		// 9, 10 on later calls.
		if(number == 0 || !Objects.equals(numberOrganizationId, appctx.getOrganizationId()))
		{
			try
			{
				List<Integer> result = appctx.getPersistencySession().createNativeQuery("SELECT MAX(number) as nextnumber FROM Formats WHERE organization_id = :orgId")
					.setParameter("orgId", appctx.getOrganizationId())
					.setCacheable(false)
					.list();
				// An empty result or a NULL maximum (no rows for the organization) starts the
				// counter at 1.
				Integer nextnumber = (result.isEmpty() ? null : result.get(0));
				number = ((nextnumber != null) ? nextnumber : 0)+1;
			}
			catch (NoResultException exc) { number = 1; }
			// The organization is recorded only after the counter has been set, so the next call
			// for it simply increments.
			numberOrganizationId = appctx.getOrganizationId();
		}
		else
			number = number +1;
		return number;
	}

	/**
	 * The last id handed out, where 0 means not yet seeded.
	 */
	private int id = 0;

	/**
	 * The organization that the id counter was seeded for.
	 */
	private Object idOrganizationId = null;

	/**
	 * Same scheme as the number counter: MAX(id)+1 once per organization, then increments.
	 */
	public synchronized int getNextAvailableId(ApplicationContext appctx)
	{
		if(id == 0 || !Objects.equals(idOrganizationId, appctx.getOrganizationId()))
		{
		try
		{
			List<Integer> result = appctx.getPersistencySession().createNativeQuery("SELECT MAX(id) as nextnumber FROM Formats WHERE organization_id = :orgId")
				.setParameter("orgId", appctx.getOrganizationId())
				.setCacheable(false)
				.list();
			Integer nextnumber = (result.isEmpty() ? null : result.get(0));
			id = ((nextnumber != null) ? nextnumber : 0)+1;
		}
		catch (NoResultException exc) { id = 1; }
		idOrganizationId = appctx.getOrganizationId();
		}
		else
			id = id + 1;
		return id;
	}


}
