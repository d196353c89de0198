package amadeus.branch.article.impl;

import amadeus.common.ApplicationController;
import amadeus.common.dao.OrganizationDao;
import amadeus.persistency.AmadeusHibernateInterceptor;
import amadeus.persistency.PersistencySessionV2;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.Type;

/**
 * Gives new SalesArticlePriceImpl rows an id from a counter kept per organization, one thread
 * at a time.
 */
public final class SalesArticlePriceOnSaveInterceptor
	implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

	private static SalesArticlePriceOnSaveInterceptor instance = new SalesArticlePriceOnSaveInterceptor();
	private SalesArticlePriceOnSaveInterceptor() {
	}
	/**
	 * Factory method to retrieve the default instance of this interceptor
	 * @return the shared instance
	 */
	public static SalesArticlePriceOnSaveInterceptor getInstance() {
		return instance;
	}
	
	private int id = 0;
	
	// the last assigned id per organization
	private final Map<Object, Integer> lastIds = new HashMap<Object, Integer>();
	
	@Override
	public synchronized void onSave(Object entity, Serializable id, Object[] state,
			String[] propertyNames, Type[] types) {

		if (!(entity instanceof SalesArticlePriceImpl)) {
			return;
		}
		
		SalesArticlePriceImpl price = (SalesArticlePriceImpl) entity;
		
		// Only entities still holding Integer.MIN_VALUE get an id; ids set by callers are kept.
		if (price.getId() == Integer.MIN_VALUE) {
			// THIS ID SHOULD BE ASSIGNED!!!
			
			Object orgId = price.getOrganization().getId();
			if (!lastIds.containsKey(orgId)) {
				// The first save of an organization reads MAX(id)+1 in a separate session; an empty
				// table returns NULL and starts at 1. Later saves only add 1 to its counter.
				PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(((OrganizationDao)OrganizationDao.getInstance()).getOrganization(price.getOrganization().getId()).getPuName());
				List<BigInteger> resultlist = ps.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM SalesArticlePrices s1 WHERE organization_id = :orgId").
						setParameter("orgId", price.getOrganization().getId()).list();
				ApplicationController.getInstance().closePersistencySession(ps);
				
				BigInteger resultid = (resultlist.isEmpty()) ? null : resultlist.get(0);
				this.id = (resultid!=null) ? resultid.intValue() : 1;
			} else {
				this.id = lastIds.get(orgId) + 1;
			}
			lastIds.put(orgId, this.id);
			
			price.setId(this.id);
			
		}
	}
}
