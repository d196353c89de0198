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
 * Fills in an id for new TimeRuleActionImpl entities, marked by the id Integer.MIN_VALUE, just
 * before Hibernate saves them.
 */
public final class TimeRuleActionOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {
  
  private static AmadeusHibernateInterceptor.AmadeusOnSaveHook instance = new TimeRuleActionOnSaveInterceptor();
  private TimeRuleActionOnSaveInterceptor() {
  }
  public static AmadeusHibernateInterceptor.AmadeusOnSaveHook getInstance() {
    return instance;
  }

  /**
   * The id most recently handed out; each organization's last id is kept in ids, and an
   * organization with no entry there has not yet been read from the database.
   */
  private int id = 0;

  private final Map<Object, Integer> ids = new HashMap<Object, Integer>();
  
  @Override
  public synchronized void onSave(Object entity,
                     Serializable id,
                     Object[] state,
                     String[] propertyNames,
                     Type[] types) {
    if (!(entity instanceof TimeRuleActionImpl))
      return;

    BigInteger nextId;
    TimeRuleActionImpl obj = (TimeRuleActionImpl) entity;
    if (obj.getId() == Integer.MIN_VALUE) {

      Object orgId = obj.getOrganization().getId();
      Integer current = ids.get(orgId);
      if (current == null) {
        PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(((OrganizationDao) OrganizationDao.getInstance()).getOrganization(obj.getOrganization().getId()).getPuName());
        // MAX + 1 yields null when the organization has no actions, and 1 is used then.
        List<BigInteger> result = ps.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM TimeRuleActions s1 WHERE organization_id = :orgId").
                                     setParameter("orgId", obj.getOrganization().getId()).
                                     list();
        ApplicationController.getInstance().closePersistencySession(ps);
        nextId = result.isEmpty() ? null : result.get(0);
        this.id = nextId != null ? nextId.intValue() : 1;
      } else {
        // Later ids increase from the cached value without querying again, and each
        // organization keeps its own counter.
        this.id = current + 1;
      }
      ids.put(orgId, this.id);
      obj.setId(this.id);            
    }
  } 
  
}
