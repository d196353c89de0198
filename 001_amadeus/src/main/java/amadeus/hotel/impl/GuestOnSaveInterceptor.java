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

	@Override
	public void onSave(final Object entity, final Serializable id, final Object[] state, final String[] propertyNames, final Type[] types) {

		// Applies only to guests whose id is Integer.MIN_VALUE; all other entities and ids are
		// left as they are.
		if (!(entity instanceof GuestImpl)) return;
		final GuestImpl obj = (GuestImpl) entity;

		if (obj.getId() != Integer.MIN_VALUE) return;
		// The first guest queries MAX(id)+1; later guests increment in memory without touching the
		// database again.
		if (this.id == 0) {
			final PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(
							((OrganizationDao) OrganizationDao.getInstance()).getOrganization(obj.getOrganization().getId()).getPuName());
			final List<BigInteger> result = ps
							.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM Guests s1 WHERE organization_id = :orgId")
							.setParameter("orgId", obj.getOrganization().getId()).list();
			// The session is closed here because it was opened only for this query.
			ApplicationController.getInstance().closePersistencySession(ps);
			final BigInteger nextId = result.isEmpty() ? null : result.get(0);
			// NULL from MAX over an organization with no rows falls back to id 1.
			this.id = nextId != null ? nextId.intValue() : 1;
		} else {
			this.id++;
		}
		obj.setId(this.id);
	}
}
