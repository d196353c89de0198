/*
 * Save hook that gives a new SimplePushMessage an id before it is stored; other entities pass
 * through untouched. For a message whose identifier is still 0, it opens a persistency session on
 * the persistence unit of the message's organization. It then queries the lowest free id directly
 * after an existing id of that organization, closes the session, and sets the identifier, using 1
 * when the query finds nothing.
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
    }

    public static SimplePushMessageOnSaveInterceptor getInstance() {
        return instance;
    }

    @Override
	@SuppressWarnings("unchecked")
    public void onSave(final Object entity, final Serializable id, final Object[] state, final String[] propertyNames, final Type[] types) {
        if (!(entity instanceof SimplePushMessage)) return;

        SimplePushMessage message = (SimplePushMessage) entity;
        // A message whose identifier is already non-zero is left unchanged.
        if (message.getIdentifier() == 0){
	        PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(((OrganizationDao) OrganizationDao.getInstance()).getOrganization(message.getOrganizationId()).getPuName());
	
	        // Lowest id that directly follows an existing id of this organization and is still free.
	        List<BigInteger> result = ps.createNativeQuery("SELECT s1.id + 1 as nextnumber FROM PushMessages s1 LEFT JOIN PushMessages s2 ON s1.id = s2.id - 1 AND s1.organization_id = s2.organization_id WHERE s2.id IS NULL AND s1.organization_id = :orgId ORDER BY nextnumber ASC")
	                .setCacheable(false).setParameter("orgId", message.getOrganizationId()).list();
	        // For example, existing ids 1, 2, 3 and 7 yield candidates 4 and 8, and 4 is taken.
	        ApplicationController.getInstance().closePersistencySession(ps);
	        BigInteger nextId = result.isEmpty() ? null : result.get(0);
	        // An organization with no stored messages yields no rows, so its first message gets id
	        // 1.
	        message.setIdentifier(nextId != null ? nextId.longValue() : 1);
        }
    }
}
