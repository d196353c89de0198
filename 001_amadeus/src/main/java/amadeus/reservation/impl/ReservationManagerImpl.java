/*
 * Creates, numbers, stores and looks up reservations for the organization of the given
 * ApplicationContext, and formats a debitor's address as multi-line text. makeNew only builds an
 * object bound to the context's organization. save then fills in a missing id from getNextId and a
 * missing start date before handing the object to the context's persistence session. Each lookup
 * method adds the context's organization id as a filter, whether it matches by composite key or by
 * source-system fields. There is one shared instance, so the id counter it keeps is shared by
 * every caller.
 */
package amadeus.reservation.impl;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.dao.OrganizationDao;
import amadeus.common.impl.AmadeusPK;
import amadeus.persistency.PersistencySessionV2;
import amadeus.reservation.Reservation;
import amadeus.reservation.ReservationManager;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public final class ReservationManagerImpl implements ReservationManager
{
	// Singleton-Implementierung
	private static ReservationManagerImpl instance = new ReservationManagerImpl();

	private ReservationManagerImpl()
	{
		// private to enforce use of "getInstance()"
	}

	/**
	 * Returns the same eagerly created instance on every call.
	 */
	public static ReservationManager getInstance()
	{
		return instance;
	}

	@Override
	public boolean save(ApplicationContext appctx, Reservation reservation)
	{
		// The cast means only ReservationImpl objects, such as those from makeNew, can be saved;
		// any other Reservation implementation fails with a ClassCastException. An id of
		// Integer.MIN_VALUE is treated as not yet assigned and gets the next number. The method
		// returns true whenever the session's save returns without throwing.
		ReservationImpl res = (ReservationImpl)reservation;
		if (res.getId() == Integer.MIN_VALUE)
		{
			res.setId(getNextId(appctx));
		}
		if (res.getStartDate() == null)
		{
			res.setStartDate(new Date());
		}

		appctx.getPersistencySession().save(res);
		return true;
	}

	@Override
	public Reservation makeNew(ApplicationContext appctx)
	{
		// Nothing is stored here; the reservation gets its id and start date only when it is
		// passed to save.
		ReservationImpl res = new ReservationImpl(appctx.getOrganizationId());
		return res;
	}

	/**
	 * Cached last issued ID, shared by all callers of the singleton and valid for the organization
	 * in idOrganizationId; 0 means "not read from the database yet".
	 */
	private int id = 0;
	/**
	 * Organization whose numbering the cached id belongs to; a mismatch with the caller's
	 * organization forces a fresh database read.
	 */
	private Object idOrganizationId;
	/**
	 * Synchronized because the cached id is shared state of the singleton. Without the lock, two
	 * concurrent saves could both increment from the same value and receive the same id.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private synchronized int getNextId(ApplicationContext appctx)
	{
		// The database is queried on the first call and whenever the organization changes; later
		// calls just increment the cached value. Example: MAX(id) is 41, so the first call yields
		// 42 and the next yields 43.
		if (id==0 || !Objects.equals(idOrganizationId, appctx.getOrganizationId())) {
	    	// Read highest ID to make sure that we don't set a duplicate ID
			String puname = ((OrganizationDao)OrganizationDao.getInstance()).getOrganization(appctx.getOrganizationId()).getPuName();
			PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(puname);
	    	List<BigInteger> maxIdList = ps.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM Reservations s1 WHERE organization_id = :orgId")
			.setParameter("orgId", appctx.getOrganizationId()).list();
			// list() has already fetched the rows, so the short-lived session opened for the
			// organization's persistence unit can be closed before the result is examined.
			ApplicationController.getInstance().closePersistencySession(ps);

	    	// With no reservations for the organization, MAX yields NULL, so the result is either
	    	// an empty list or a null element; both cases start numbering at 1.
	    	BigInteger maxID = maxIdList.isEmpty() ? null : maxIdList.get(0);
			id = (maxID!=null) ? maxID.intValue() : 1;
			idOrganizationId = appctx.getOrganizationId();
		}
		else
		{
			id++;
		}

		return id;
	}

	@Override
	public Reservation load(ApplicationContext appctx, int amadeusId)
	{
		// Reservations are keyed by id plus organization, so an id is only looked up within the
		// context's organization.
		AmadeusPK pk = new AmadeusPK();
		pk.setAmadeusId(amadeusId);
		pk.setAmadeusOrganizationId(appctx.getOrganizationId());

		return (Reservation)appctx.getPersistencySession().load(ReservationImpl.class, pk);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Reservation load(ApplicationContext appctx, String code, String sourceSystem, int sourceId)
	{
		// Returns null when nothing matches; if several rows match, it returns the first element
		// of a result that has no ORDER BY.
		List resList = appctx.getPersistencySession().createQuery("FROM Reservation WHERE code = :code AND organization_id = :orgId AND source_system = :srcSys AND source_id = :srcId")
			.setParameter("code", code)
			.setParameter("orgId", appctx.getOrganizationId())
			.setParameter("srcSys", sourceSystem)
			.setParameter("srcId", sourceId).list();
		if (resList.isEmpty())
		{
			return null;
		}
		else
		{
			return (Reservation)resList.get(0);
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Reservation loadByTable(ApplicationContext appctx, String tableNumber, String sourceSystem, int sourceId)
	{
		// Same rule as the code lookup, but it matches on the table number instead of the
		// reservation code.
		List resList = appctx.getPersistencySession().createQuery("FROM Reservation WHERE table_number = :tablenumber AND organization_id = :orgId AND source_system = :srcSys AND source_id = :srcId")
			.setParameter("tablenumber", tableNumber)
			.setParameter("orgId", appctx.getOrganizationId())
			.setParameter("srcSys", sourceSystem)
			.setParameter("srcId", sourceId).list();
		if (resList.isEmpty())
		{
			return null;
		}
		else
		{
			return (Reservation)resList.get(0);
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Reservation[] loadAllByResID(ApplicationContext appctx, String sourceSystem, Integer resid)
	{
		// Returns null rather than an empty array when nothing matches, so callers must check for
		// null before iterating.
		List resList = appctx.getPersistencySession().createQuery("FROM Reservation WHERE  organization_id = :orgId AND source_system = :srcSys AND source_id = :resid")
			.setParameter("orgId", appctx.getOrganizationId())
			.setParameter("srcSys", sourceSystem)
			.setParameter("resid", resid).list();
		if (resList.isEmpty())
		{
			return null;
		}
		else
		{
			return (Reservation[])resList.toArray(new Reservation[resList.size()]);
		}
	}

	@Override
	public String buildDebitorText(String debitorCompany, String debitorTitlePrefix, String debitorTitle, String debitorFirstName, String debitorLastName, String debitorStreet, String debitorStreet2, String debitorZipCode, String debitorCity, String debitorRegion, String debitorCountry)
	{
		// Example: title prefix null, title T, company C, first name F, last name L, street S, zip
		// code Z, city Y and country K give "T C\r\nF L\r\nS\r\nZ Y\r\nK".
		StringBuilder sb = new StringBuilder();
		if (debitorTitlePrefix != null)
		{
			sb.append(debitorTitlePrefix + " ");
		}
		if (debitorTitle != null)
		{
			sb.append(debitorTitle + " ");
		}
		if (debitorCompany != null)
		{
			sb.append(debitorCompany);
		}
		// The name and address block opens only if the first name, street, zip code, region or
		// country is set. A last name, second street or city on its own leaves just the first
		// line. The region only opens the block and is never appended, and the country ends the
		// text without a line break.
		if(debitorFirstName != null || debitorStreet != null || debitorZipCode != null || debitorRegion != null || debitorCountry != null)
		{
			sb.append("\r\n");
			if(debitorFirstName != null || debitorLastName != null)
			{
				if(debitorFirstName != null)
				{
					sb.append(debitorFirstName + ((debitorLastName != null) ? " " : ""));
				}
				if(debitorLastName != null)
				{
					sb.append(debitorLastName);
				}
			sb.append("\r\n");
			}
			if(debitorStreet != null)
			{
				sb.append(debitorStreet + "\r\n");
			}
			if(debitorStreet2 != null)
			{
				sb.append(debitorStreet2 + "\r\n");
			}
			if(debitorZipCode != null || debitorCity != null)
			{
				if(debitorZipCode != null)
				{
					sb.append(debitorZipCode + ((debitorCity != null) ? " " : ""));
				}
				if(debitorCity != null)
				{
					sb.append(debitorCity);
				}
			sb.append("\r\n");
			}
			if(debitorCountry != null)
			{
				sb.append(debitorCountry);
			}
		}
		return sb.toString();
	}
}
