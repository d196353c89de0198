/*
 * Singleton service that creates, numbers, saves and finds ReservationImpl entities. save gets ids
 * from getNextId, which seeds from the highest stored id of the caller's organization and then
 * counts up in memory. It also fills a missing start date before saving through the context's
 * session. The find methods filter every query by the context's organization id.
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

public final class ReservationManagerImpl implements ReservationManager{

	private static ReservationManagerImpl instance = new ReservationManagerImpl();

	private ReservationManagerImpl(){}

	public static ReservationManager getInstance(){
		return instance;
	}

	@Override
	public boolean save(ApplicationContext ctx, Reservation reservation){
		// The cast means only ReservationImpl instances are accepted; any other Reservation throws
		// ClassCastException.
		ReservationImpl ri = ((ReservationImpl)reservation);

		// Integer.MIN_VALUE marks a reservation with no id yet, so only those draw a new number;
		// already numbered ones are saved as they are.
		if(ri.getId() == Integer.MIN_VALUE){
			ri.setId(getNextId(ctx));
		}
		if(ri.getStartDate() == null){
			ri.setStartDate(new Date());
		}
		ctx.getPersistencySession().save(ri);

		return true;
	}

	@Override
	public Reservation makeNew(ApplicationContext ctx){
		return new ReservationImpl(ctx.getOrganizationId());
	}

	/**
	 * Cached last-issued id of the organization in idOrganizationId; zero means it has not been read
	 * from the database yet.
	 */
	private int id = 0;
	private int idOrganizationId;
	/**
	 * Synchronized because the singleton's two cache fields are shared by every thread that saves.
	 */
	private synchronized int getNextId(ApplicationContext ctx){
		// Example: org 5 with highest id 41 seeds id to 42; the next call for org 5 returns 43,
		// and a call for org 7 queries again.
		if(id == 0 || idOrganizationId != ctx.getOrganizationId()){
			// Opens a session for the organization's persistence unit, separate from the context's
			// session, and closes it right after the query.
			PersistencySessionV2 session = ApplicationController.getInstance().getPersistencySession(OrganizationDao.getInstance().getOrganization(ctx.getOrganizationId()).getPuName());
			List<?> rs = session.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM Reservations s1 WHERE organization_id = :orgId").setParameter("orgId", ctx.getOrganizationId()).list();
			ApplicationController.getInstance().closePersistencySession(session);
			BigInteger nextId = rs.isEmpty() ? null : (BigInteger)rs.get(0);
			// An empty result or a null MAX, as for an organization with no reservations, starts
			// numbering at 1.
			id = nextId == null ? 1 : nextId.intValue();
			idOrganizationId = ctx.getOrganizationId();
		}
		else {
			// After seeding, ids of the same organization come from memory.
			id++;
		}

		return id;
	}

	@Override
	public Reservation load(ApplicationContext ctx, int id){
		AmadeusPK pk = new AmadeusPK();
		pk.setAmadeusId(id);
		pk.setAmadeusOrganizationId(ctx.getOrganizationId());

		return (Reservation)ctx.getPersistencySession().load(ReservationImpl.class, pk);
	}

	@Override
	public Reservation load(ApplicationContext ctx, String code, String sourceSystem, int sourceId){
		List<?> result = ctx.getPersistencySession().createQuery("FROM Reservation WHERE code = :code AND organization_id = :orgId AND source_system = :srcSys AND source_id = :srcId")
				.setParameter("code", code)
				.setParameter("orgId", ctx.getOrganizationId())
				.setParameter("srcSys", sourceSystem)
				.setParameter("srcId", sourceId)
				.list();

		// Null when nothing matches, otherwise the first row of an unordered result.
		if(result.isEmpty()) return null;

		return (Reservation)result.get(0);
	}
	
	@Override
	public Reservation loadByTable(ApplicationContext ctx, String tableNumber, String sourceSystem, int sourceId){
		List<?> result = ctx.getPersistencySession().createQuery("FROM Reservation WHERE table_number = :tablenumber AND organization_id = :orgId AND source_system = :srcSys AND source_id = :srcId")
				.setParameter("tablenumber", tableNumber)
				.setParameter("orgId", ctx.getOrganizationId())
				.setParameter("srcSys", sourceSystem)
				.setParameter("srcId", sourceId)
				.list();

		if(result.isEmpty()) return null;

		return (Reservation)result.get(0);
	}
	
	@Override
	public Reservation[] loadAllByResID(ApplicationContext ctx, String sourceSystem, Integer resId){
		List<?> result = ctx.getPersistencySession().createQuery("FROM Reservation WHERE  organization_id = :orgId AND source_system = :srcSys AND source_id = :resid")
				.setParameter("orgId", ctx.getOrganizationId())
				.setParameter("srcSys", sourceSystem)
				.setParameter("resid", resId)
				.list();

		// Returns null, not an empty array, when nothing matches; resId is compared with the
		// source_id column.
		if(result.isEmpty()) return null;

		return (Reservation[])result.toArray(new Reservation[result.size()]);
	}

	@Override
	public String buildDebitorText(String name, String title, String firstName, String lastName, String suffix, String addressLine1, String addressLine2, String zip, String city, String country, String phone) {
		// Example: title Dr, name Acme, zip 1000, city Town and everything else null gives Dr
		// Acme, CRLF, 1000 Town, CRLF.
		StringBuilder sb = new StringBuilder();
		if (title != null) sb.append(title + " ");
		if (firstName != null) sb.append(firstName + " ");
		if (name != null) sb.append(name);
		
		// The lines after the first are written only when lastName, addressLine1, zip, country or
		// phone is non-null; each group inside ends with CRLF except the phone.
		if (lastName != null || addressLine1 != null || zip != null || country != null || phone != null) {			
			sb.append("\r\n");
			
			if (lastName != null || suffix != null) {
				if (lastName != null) sb.append(lastName + (suffix != null ? " " : ""));
				if (suffix != null) sb.append(suffix);
				sb.append("\r\n");
			}
			
			if (addressLine1 != null) sb.append(addressLine1 + "\r\n");
			if (addressLine2 != null) sb.append(addressLine2 + "\r\n");
			
			if (zip != null || city != null) {
				if (zip != null) sb.append(zip + (city != null ? " " : ""));
				if (city != null) sb.append(city);
				sb.append("\r\n");
			}
			
			if (phone != null) sb.append(phone);
		}
		
		return sb.toString();
	}
}
