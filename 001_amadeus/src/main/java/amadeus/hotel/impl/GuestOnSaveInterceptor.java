package amadeus.hotel.impl;

import amadeus.common.ApplicationController;
import amadeus.common.dao.OrganizationDao;
import amadeus.persistency.AmadeusHibernateInterceptor;
import amadeus.persistency.PersistencySessionV2;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;

import org.hibernate.type.Type;

/**
 * Interceptor implementation for incoming guests to create the correct id for non-autoincrement values.
 * <p>
 * Max(id) + 1 within the organization, but nothing more.
 */
public class GuestOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {
	/**
	 * A single shared instance carries the running id counter for all organizations.
	 */
	private static AmadeusHibernateInterceptor.AmadeusOnSaveHook instance = new GuestOnSaveInterceptor();

	private GuestOnSaveInterceptor() {
		// private
	}

	public static AmadeusHibernateInterceptor.AmadeusOnSaveHook getInstance() {
		return instance;
	}

	/** Last assigned id, kept for calculating the following ones. */
	private int id = 0;

	/** Organization the last assigned id belongs to. */
	private Object orgId = null;

	@Override
	public void onSave(final Object entity, final Serializable id, final Object[] state, final String[] propertyNames, final Type[] types) {

		// Applies only to guests whose id is Integer.MIN_VALUE; all other entities and ids are
		// left as they are.
		if (!(entity instanceof GuestImpl)) return;
		final GuestImpl obj = (GuestImpl) entity;

		if (obj.getId() != Integer.MIN_VALUE) return;
		// Every guest queries MAX(id)+1; the in-memory counter is used only when it is already ahead
		// of the database for the same organization.
		synchronized (this) {
			final Object orgId = obj.getOrganization().getId();
			final PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(
							((OrganizationDao) OrganizationDao.getInstance()).getOrganization(obj.getOrganization().getId()).getPuName());
			final List<BigInteger> result = ps
							.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM Guests s1 WHERE organization_id = :orgId")
							.setParameter("orgId", obj.getOrganization().getId()).list();
			// The session is closed here because it was opened only for this query.
			ApplicationController.getInstance().closePersistencySession(ps);
			final BigInteger nextId = result.isEmpty() ? null : result.get(0);
			// NULL from MAX over an organization with no rows falls back to id 1.
			final int dbId = nextId != null ? nextId.intValue() : 1;
			if (this.id == 0 || !orgId.equals(this.orgId) || this.id < dbId) {
				this.id = dbId;
			} else {
				this.id++;
			}
			this.orgId = orgId;
			obj.setId(this.id);
		}
	}
}
