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
 * This interceptor adds automatically a unique id to the entry
 */
public final class WaiterTeamMembershipOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

   /**
    * The single shared hook; the id counters below live in it, one per organization.
    */
   private static AmadeusHibernateInterceptor.AmadeusOnSaveHook instance = new WaiterTeamMembershipOnSaveInterceptor();

   //~ Constructor ------------------------------------------------------------

   private WaiterTeamMembershipOnSaveInterceptor() { }

   //~ Methods ----------------------------------------------------------------

   public static AmadeusHibernateInterceptor.AmadeusOnSaveHook getInstance() {
      return instance;
   }

   private int id = 0;

   private final Map<Object, Integer> ids = new HashMap<Object, Integer>();

   @Override
   public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
      if (!(entity instanceof WaiterTeamMembershipImpl)) {
         return;
      }

      WaiterTeamMembershipImpl obj = (WaiterTeamMembershipImpl) entity;
      // Integer.MIN_VALUE marks an entry that has no id yet; entries with any other id keep it.
      if (obj.getId() == Integer.MIN_VALUE) {
         // The database is read only for the first unsaved entry of each organization; later ones
         // just increment that organization's cached value, e.g. MAX(id)=41 gives 42, then 43, 44.
         Object orgKey = obj.getOrganization().getId();
         Integer cached = this.ids.get(orgKey);
         if (cached == null) {
            PersistencySessionV2 ps = ApplicationController.getInstance()
                                                       .getPersistencySession(
               ((OrganizationDao) OrganizationDao.getInstance()).getOrganization(obj.getOrganization().getId()).
                  getPuName());
            List<BigInteger> result = ps.createNativeQuery(
               "SELECT MAX(s1.id) + 1 as nextnumber FROM WaiterTeamMemberships s1 WHERE organization_id = :orgId").
               setParameter("orgId", obj.getOrganization().getId()).list();
            // The session is closed before the result is used, since the list is already
            // materialized.
            ApplicationController.getInstance().closePersistencySession(ps);

            BigInteger nextId = result.isEmpty() ?  null : result.get(0);
            // MAX over no rows yields null, so an organization without memberships starts at 1.
            this.id = nextId != null ? nextId.intValue() : 1;
         } else {
            this.id = cached + 1;
         }
         this.ids.put(orgKey, this.id);
         obj.setId(this.id);
      }
   }

}
