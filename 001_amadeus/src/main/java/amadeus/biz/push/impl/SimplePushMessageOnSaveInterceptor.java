/*
 * Gives each new SimplePushMessage an identifier as it is saved through the Hibernate interceptor
 * hook. The singleton acts only on SimplePushMessage entities whose identifier is still 0. It
 * picks the lowest free number that directly follows an existing PushMessages id of the same
 * organization.
 */
package amadeus.biz.push.impl;

import amadeus.common.ApplicationController;
import amadeus.common.dao.OrganizationDao;
import amadeus.persistency.AmadeusHibernateInterceptor;
import amadeus.persistency.PersistencySessionV2;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;

import org.hibernate.type.Type;

public final class SimplePushMessageOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

	private static SimplePushMessageOnSaveInterceptor instance = new SimplePushMessageOnSaveInterceptor();

	private SimplePushMessageOnSaveInterceptor() {
		// nothing to do
	}

	public static SimplePushMessageOnSaveInterceptor getInstance() {
		return instance;
	}

	@Override
	public void onSave(final Object entity, final Serializable id, final Object[] state, final String[] propertyNames, final Type[] types) {
		// Nur fuer SimplePushMessages ohne vergebene Nummer
		if (!(entity instanceof SimplePushMessage)) {
			return;
		}
		SimplePushMessage message = (SimplePushMessage) entity;
		// A nonzero identifier is kept, so messages that already have a number are never
		// renumbered.
		if (message.getIdentifier() == 0) {
			PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(
					((OrganizationDao) OrganizationDao.getInstance()).getOrganization(message.getOrganizationId()).getPuName());
			List<BigInteger> result = ps
					.createNativeQuery(
							"SELECT s1.id + 1 as nextnumber FROM PushMessages s1 LEFT JOIN PushMessages s2 ON s1.id = s2.id - 1 AND s1.organization_id = s2.organization_id WHERE s2.id IS NULL AND s1.organization_id = :orgId ORDER BY nextnumber ASC")
					.setCacheable(false).setParameter("orgId", message.getOrganizationId()).list();
			// The result list is already fetched, so the separate session can be closed before the
			// list is used.
			ApplicationController.getInstance().closePersistencySession(ps);
			BigInteger nextId = result.isEmpty() ? null : result.get(0);
			// With no rows for the organization, numbering starts at 1.
			message.setIdentifier(nextId != null ? nextId.longValue() : 1);
		}
	}
}
