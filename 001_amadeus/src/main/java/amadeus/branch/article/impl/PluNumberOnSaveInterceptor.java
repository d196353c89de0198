/*
 * Hibernate on-save hook that gives each unsaved PluNumberImpl, recognised by the id
 * Integer.MIN_VALUE, the next id of its organization. The first such save for an organization
 * reads MAX(id)+1 through a separate persistency session opened for that organization's
 * persistence unit. Later saves add 1 to the id cached for that organization. Other entities, and
 * records that already have an id, pass through unchanged.
 */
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
 * This interceptor tries to find the next free id when adding an entity of class PluNumberImpl
 */
public final class PluNumberOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

	private static PluNumberOnSaveInterceptor instance = new PluNumberOnSaveInterceptor();

	private PluNumberOnSaveInterceptor() {
		// nothing
	}

	public static PluNumberOnSaveInterceptor getInstance() {
		return instance;
	}

	/**
	 * The id to be used.
	 */
	private int id = 0;

	/**
	 * The last id used per organization.
	 */
	private final Map<Object, Integer> ids = new HashMap<>();

	/**
	 * Synchronized because the id field and the per-organization map are shared by all callers of
	 * the singleton.
	 */
	@Override
	public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		if (!(entity instanceof PluNumberImpl)) {
			return;
		}

		PluNumberImpl obj = (PluNumberImpl) entity;
		if (obj.getId() == Integer.MIN_VALUE) {
			Integer lastId = ids.get(obj.getOrganization().getId());
			if (lastId == null) {
				// find maximum
				PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession( ((OrganizationDao) OrganizationDao.getInstance()).getOrganization(obj.getOrganization().getId()).getPuName() );
				List<BigInteger> result = ps.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM PluNumbers s1 WHERE organization_id = :orgId")
						.setParameter("orgId", obj.getOrganization().getId())
						.list();
				ApplicationController.getInstance().closePersistencySession( ps );
				BigInteger nextId = result.isEmpty()? null : result.get(0);
				// MAX over no rows is NULL, so the first PLU of an organization gets id 1.
				this.id = nextId != null ? nextId.intValue() : 1;
			} else {
				this.id = lastId + 1;
			}
			ids.put(obj.getOrganization().getId(), this.id);
			obj.setId(this.id);
		}
	}
}
