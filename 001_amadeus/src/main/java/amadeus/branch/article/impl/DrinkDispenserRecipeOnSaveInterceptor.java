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
 * This interceptor tries to find the next free id when adding an entity of class DrinkDispenserRecipeImpl
 */
public final class DrinkDispenserRecipeOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

	private static AmadeusHibernateInterceptor.AmadeusOnSaveHook instance = new DrinkDispenserRecipeOnSaveInterceptor();

	private DrinkDispenserRecipeOnSaveInterceptor() {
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
	 * Assigns ids to new recipes still holding Integer.MIN_VALUE; other entities are ignored.
	 */
	@Override
	public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		if (!(entity instanceof DrinkDispenserRecipeImpl)) {
			return;
		}

		DrinkDispenserRecipeImpl obj = (DrinkDispenserRecipeImpl) entity;
		if (obj.getId() == Integer.MIN_VALUE) {
			// Only the first new recipe of an organization reads MAX(id)+1 from the database; after that
			// the counter of that organization is incremented.
			Object orgKey = obj.getOrganization().getId();
			Integer lastId = this.lastIds.get(orgKey);
			if (lastId == null) {
				// find maximum
				PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession( ((OrganizationDao) OrganizationDao.getInstance()).getOrganization(obj.getOrganization().getId()).getPuName() );
				List<BigInteger> result = ps.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM DrinkDispenserRecipes s1 WHERE organization_id = :orgId")
						.setParameter("orgId", obj.getOrganization().getId())
						.list();
				ApplicationController.getInstance().closePersistencySession( ps );
				BigInteger nextId = result.isEmpty()? null : result.get(0);
				// No rows or a NULL maximum start numbering at 1; ids 3, 5 and 9 give 10.
				this.id = nextId != null ? nextId.intValue() : 1;
			} else {
				this.id = lastId + 1;
			}
			this.lastIds.put(orgKey, this.id);
			obj.setId(this.id);
		}
	}
}
