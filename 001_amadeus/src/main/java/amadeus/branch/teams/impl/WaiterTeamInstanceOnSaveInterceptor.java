/*
 * Assigns ids to new team instances per organization. When an instance still marked with
 * Integer.MIN_VALUE is saved, it receives one more than the last id handed out for its
 * organization. The first time an organization is seen, the start value comes from the database;
 * after that it comes only from the in-memory map. Because the method is synchronized on the
 * single shared object, two threads in this process never receive the same number.
 */
package amadeus.branch.teams.impl;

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
 * Save hook that gives new WaiterTeamInstanceImpl rows an id one above the highest stored id. A
 * single shared object holds one counter per organization.
 */
public final class WaiterTeamInstanceOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook
{
	static private AmadeusHibernateInterceptor.AmadeusOnSaveHook instance = new WaiterTeamInstanceOnSaveInterceptor();
	private WaiterTeamInstanceOnSaveInterceptor()
	{		
	}
	static public AmadeusHibernateInterceptor.AmadeusOnSaveHook getInstance() {
		return instance;
	}
	
	/**
	 * Last id handed out, across all organizations; each assigning call overwrites it before use.
	 */
	private int id = 0;
	private final Map<Object, Integer> lastIds = new HashMap<Object, Integer>();
	
	@Override
	public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) 
	{
		// Any other entity type returns at once, untouched.
		if(!(entity instanceof WaiterTeamInstanceImpl))
			return;
		WaiterTeamInstanceImpl obj = (WaiterTeamInstanceImpl) entity;
		if(obj.getId() == Integer.MIN_VALUE)
		{	
			// first unsaved instance of an organization: continue after the highest id stored for it
			final Object orgId = obj.getOrganization().getId();
			final Integer lastId = lastIds.get(orgId);
			if(lastId == null)
			{
				final PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(
						((OrganizationDao) OrganizationDao.getInstance()).getOrganization(obj.getOrganization().getId()).getPuName()
				);
				// MAX over no rows yields NULL, so an organization without instances starts at 1.
				// For example, stored ids 1 to 7 give 8, and the next save for that organization
				// then gets 9 from the map.
				final List<BigInteger> result =  ps.createNativeQuery(
						"SELECT MAX(s1.id) + 1 as nextnumber FROM WaiterTeamInstances s1 WHERE organization_id = :orgId"
				).setParameter("orgId", obj.getOrganization().getId()).list();
				ApplicationController.getInstance().closePersistencySession(ps);
				final BigInteger nextId = result.isEmpty() ? null : result.get(0);
				// intValue keeps only the low 32 bits of the query result.
				this.id = nextId != null ? nextId.intValue() : 1;
			} 
			else
				this.id = lastId.intValue() + 1;
			lastIds.put(orgId, this.id);
			obj.setId(this.id);
		}
	}

}
