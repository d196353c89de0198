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
 * <P>
 * assigns ids to new SpecializedPriceFormula-Entities before they are saved
 * </P>
 * <P>
 * This interceptor must implement AmadeusOnSaveHook!
 * </P>
 *
 * <P>
 * The first new entity gets the highest stored id of its organization plus one (or 1 if none is stored),
 * every further new entity gets the last assigned id plus one.
 * </P>
 */
public class SpecializedPriceFormularOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

    /**
     * One shared instance holds the id counters, so every save through this hook draws from the
     * same sequence of its organization.
     */
    private static SpecializedPriceFormularOnSaveInterceptor instance = new SpecializedPriceFormularOnSaveInterceptor();

    private SpecializedPriceFormularOnSaveInterceptor() {
    }

    ;

    public static SpecializedPriceFormularOnSaveInterceptor getInstance() {
        return instance;
    }

    ;

    /**
     * The id assigned last; the last assigned id of each organization is kept in lastIds, so the
     * database is read only once per organization.
     */
    private int id = 0;

    private final Map<Object, Integer> lastIds = new HashMap<Object, Integer>();

    /**
     * <P>
     * sets the id of a new SpecializedPriceFormulaImpl-entity
     * </P>
     *
     * @param entity the interceptor operates on all entities, but only SpecializedPriceFormulaImpl-entities are altered
     */
    @Override
    public synchronized void onSave(Object entity, java.io.Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        if (!(entity instanceof SpecializedPriceFormulaImpl))
            return;

        SpecializedPriceFormulaImpl specialpriceform = (SpecializedPriceFormulaImpl) entity;

        // Integer.MIN_VALUE marks an entity without an id; entities that already carry an id are
        // left untouched.
        if (specialpriceform.getId() == Integer.MIN_VALUE) {
            Object orgId = specialpriceform.getOrganization().getId();
            if (lastIds.get(orgId) == null) {
                PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(((OrganizationDao) OrganizationDao.getInstance()).getOrganization(specialpriceform.getOrganization().getId()).getPuName());
                List<BigInteger> result = ps.createNativeQuery("SELECT MAX(s1.id) + 1 as nextnumber FROM SpecializedPriceFormulas s1 WHERE organization_id = :orgId")
                        .setParameter("orgId", specialpriceform.getOrganization().getId())
                        .list();

                // The session is closed before the result is read; if the query throws, it is not
                // closed.
                ApplicationController.getInstance().closePersistencySession(ps);

                BigInteger nextId = result.isEmpty() ? null : result.get(0);
                // MAX over no rows yields a null row, so an organization with no formulas starts
                // at 1; a stored maximum of 41 gives 42.
                this.id = (nextId != null) ? nextId.intValue() : 1;
            } else {
                // Later entities count up from the last assigned id without querying again.
                this.id = lastIds.get(orgId) + 1;
            }
            lastIds.put(orgId, this.id);

            specialpriceform.setId(this.id);
        }
    }
}
