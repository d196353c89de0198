/*
 * A singleton on-save hook that gives each new TimeRuleActionImpl an id one above the highest for
 * its organization. The first save for an organization reads MAX(id) + 1 in a session of its own.
 * That result is cached per organization, and later saves increment it, all under the instance
 * lock.
 */
package amadeus.biz.timer.impl;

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
 * OnSave Hook
 * 
 * 
 */

public final class TimeRuleActionOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

	private static AmadeusHibernateInterceptor.AmadeusOnSaveHook instance = new TimeRuleActionOnSaveInterceptor();

	private TimeRuleActionOnSaveInterceptor() {
	}

	public static AmadeusHibernateInterceptor.AmadeusOnSaveHook getInstance() {
		return instance;
	}

	private int id = 0;

	private final Map<Object, Integer> ids = new HashMap<Object, Integer>();

	/**
	 * Entities of other types pass through untouched, and an action whose id is not
	 * Integer.MIN_VALUE keeps that id.
	 */
	public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		if (!(entity instanceof TimeRuleActionImpl)) {
			return;
		}
		TimeRuleActionImpl obj = (TimeRuleActionImpl) entity;
		if (obj.getId() == Integer.MIN_VALUE) {
			// The database is queried once per organization; later ids come from that
			// organization's in-memory counter.
			Object orgKey = obj.getOrganization().getId();
			Integer lastId = ids.get(orgKey);
			if (lastId == null) {
				PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(
						((OrganizationDao) OrganizationDao.getInstance()).getOrganization(obj.getOrganization().getId())
								.getPuName());

				@SuppressWarnings("unchecked")
				List<BigInteger> result = ps
						.createNativeQuery(
								"SELECT MAX(s1.id) + 1 as nextnumber FROM TimeRuleActions s1" + " WHERE organization_id = :orgId")
						.setParameter("orgId", obj.getOrganization().getId()).list();
				ApplicationController.getInstance().closePersistencySession(ps);
				// With no rows, MAX yields SQL NULL, so the first id becomes 1. If the highest id
				// is 7, it becomes 8, and the next save for that organization gets 9.
				BigInteger nextId = result.isEmpty() ? null : result.get(0);

				this.id = nextId != null ? nextId.intValue() : 1;
			} else {
				this.id = lastId.intValue() + 1;
			}
			ids.put(orgKey, this.id);

			obj.setId(this.id);
		}
	}
}
