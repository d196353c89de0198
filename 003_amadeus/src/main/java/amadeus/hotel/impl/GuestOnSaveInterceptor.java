package amadeus.hotel.impl;

import amadeus.common.ApplicationController;
import amadeus.common.dao.OrganizationDao;
import amadeus.persistency.AmadeusHibernateInterceptor;
import amadeus.persistency.PersistencySessionV2;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;

import org.hibernate.type.Type;

public class GuestOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {
	
	private static AmadeusHibernateInterceptor.AmadeusOnSaveHook instance = new GuestOnSaveInterceptor();
	
	private GuestOnSaveInterceptor() {
	}
	
	/**
	 * zum Singleton Pattern -> Factory-Method
	 * 
	 * @return das einzige Interceptor-Objekt
	 */
	public static AmadeusHibernateInterceptor.AmadeusOnSaveHook getInstance() {
		return instance;
	}
	
	/**
	 * last id handed out; 0 until the first id has been read from the database
	 */
	private int id = 0;

	/**
	 * organization the last id belongs to
	 */
	private Object orgId = null;

	/**
	 * Assigns the next id to guests whose id is {@link Integer#MIN_VALUE}.
	 */
	public void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		// The hook is called for every saved entity; only guests are handled.
		if (!(entity instanceof GuestImpl)) {
			return;
		}
		
		final GuestImpl obj = (GuestImpl) entity;
		
		// Integer.MIN_VALUE marks a guest that needs an id from this hook.
		if (obj.getId() != Integer.MIN_VALUE) {
			return;
		}
		
		// Every guest reads MAX(id)+1 of its organization; the in-memory counter is used only when
		// it is already ahead of the database for the same organization.
		synchronized (this) {
			final Object orgId = obj.getOrganization().getId();
			final PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(
					((OrganizationDao) OrganizationDao.getInstance()).getOrganization(obj.getOrganization().getId()).getPuName());
			final List<BigInteger> result = ps.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber " + "FROM Guests s1 "
					+ "WHERE organization_id = :orgId")
					.setParameter("orgId", obj.getOrganization().getId())
					.list();
	
			// The extra session is opened only for this query and closed right after it.
			ApplicationController.getInstance().closePersistencySession(ps);
			final BigInteger nextId = result.isEmpty() ? null : result.get(0);
			// With no guests MAX is null, so numbering starts at 1.
			final int dbId = nextId != null ? nextId.intValue() : 1;
			if (this.id == 0 || !orgId.equals(this.orgId) || this.id < dbId) {
				this.id = dbId;
			} else {
				++this.id;
			}
			this.orgId = orgId;
			obj.setId(this.id);
		}
	}
}
