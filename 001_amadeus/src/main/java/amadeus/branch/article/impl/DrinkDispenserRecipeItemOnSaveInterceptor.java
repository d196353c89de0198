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
 * This interceptor tries to find the next free id when adding an entity of class DrinkDispenserRecipeItemImpl
 */
public final class DrinkDispenserRecipeItemOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

	private static AmadeusHibernateInterceptor.AmadeusOnSaveHook instance = new DrinkDispenserRecipeItemOnSaveInterceptor();

	private DrinkDispenserRecipeItemOnSaveInterceptor() {
		// nothing
	}

	public static AmadeusHibernateInterceptor.AmadeusOnSaveHook getInstance() {
		return instance;
	}

	/**
	 * The id to be used.
	 */
	private int id = 0;

	/**
	 * The last id used, per organization.
	 */
	private final Map<Object, Integer> lastIds = new HashMap<Object, Integer>();

	/**
	 * Assigns an id only to items still carrying the Integer.MIN_VALUE marker; other entities and
	 * items with ids pass through unchanged.
	 */
	@Override
	public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		if (!(entity instanceof DrinkDispenserRecipeItemImpl)) {
			return;
		}

		DrinkDispenserRecipeItemImpl obj = (DrinkDispenserRecipeItemImpl) entity;
		if (obj.getId() == Integer.MIN_VALUE) {
			// The first new item queries MAX(id)+1 for its organization; later ones of the same
			// organization just increment the cached counter.
			Object orgKey = obj.getOrganization().getId();
			Integer lastId = this.lastIds.get(orgKey);
			if (lastId == null) {
				// find maximum
				PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession( ((OrganizationDao) OrganizationDao.getInstance()).getOrganization(obj.getOrganization().getId()).getPuName() );
				List<BigInteger> result = ps.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM DrinkDispenserRecipeItems s1 WHERE organization_id = :orgId")
						.setParameter("orgId", obj.getOrganization().getId())
						.list();
				// The lookup session is closed before the result is used; the id list is already
				// materialized by list().
				ApplicationController.getInstance().closePersistencySession( ps );
				BigInteger nextId = result.isEmpty()? null : result.get(0);
				// MAX over no rows yields NULL, so an empty table starts at 1. Example: ids 1..7
				// give 8.
				this.id = nextId != null ? nextId.intValue() : 1;
			} else {
				this.id = lastId + 1;
			}
			this.lastIds.put(orgKey, this.id);
			obj.setId(this.id);
		}
	}
}
