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
 * On-save hook for the AmadeusHibernateInterceptor that assigns ids to new specialized price formulas.
 */
public class SpecializedPriceFormularOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook{

	/**only instance of the SpecializedPriceFormularOnSaveInterceptor class*/	
	private static SpecializedPriceFormularOnSaveInterceptor instance = new SpecializedPriceFormularOnSaveInterceptor();

	private SpecializedPriceFormularOnSaveInterceptor() {
	}

	public static SpecializedPriceFormularOnSaveInterceptor getInstance() {
		return instance;
	}

	//the last assigned id, initialised from the highest id in the database +1

	private int id = 0;

	//the last assigned id per organization
	private Map<Object, Integer> nextIds = new HashMap<Object, Integer>();

	/**
	 * Gives a new SpecializedPriceFormulaImpl the next id; other entities and entities that
	 * already have an id pass through untouched.
	 */
	public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames,
					   Type[] types) {

		if(!(entity instanceof SpecializedPriceFormulaImpl)){
			return;
		}

		SpecializedPriceFormulaImpl specialpriceform = (SpecializedPriceFormulaImpl) entity;
		
		if(specialpriceform.getId() == Integer.MIN_VALUE){

			// The first call per organization reads MAX(id) + 1 for that organization, for example 41 when
			// the highest id is 40; an empty table yields null and starts at 1.
			Object orgId = specialpriceform.getOrganization().getId();
			if(!nextIds.containsKey(orgId)){
				PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(((OrganizationDao) OrganizationDao.getInstance()).getOrganization(specialpriceform.getOrganization().getId()).getPuName());
				List<BigInteger> result = (List<BigInteger> )ps.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM SpecializedPriceFormulas s1 WHERE organization_id = :orgId").setParameter("orgId", specialpriceform.getOrganization().getId()).list();
				ApplicationController.getInstance().closePersistencySession(ps);
				BigInteger nextId = result.isEmpty() ? null :(BigInteger) result.get(0);
				
				this.id = nextId != null ? nextId.intValue() : 1;
			}
			else{
				// Later calls only increment the in-memory counter of that organization.
				this.id = nextIds.get(orgId) + 1;
			}
			
			nextIds.put(orgId, this.id);
			specialpriceform.setId(this.id);
		}
		
	}

}
