package amadeus.branch.documents.impl;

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

public final class DocumentSectionOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

    /**
     * One shared instance. DocumentSection registers it with the Hibernate interceptor when that
     * class loads, so the id counter below is shared by every save.
     */
    private static DocumentSectionOnSaveInterceptor instance = new DocumentSectionOnSaveInterceptor();

    private DocumentSectionOnSaveInterceptor() {
    }

    public static DocumentSectionOnSaveInterceptor getInstance() {
        return instance;
    }

    /**
     * Next id to hand out for the organization being served. Each organization's counter is
     * loaded from the database on its first use and then incremented in memory.
     */
    private BigInteger nextId = null;

    private final Map<Object, BigInteger> nextIds = new HashMap<Object, BigInteger>();

    @Override
	public synchronized void onSave(final Object entity, final Serializable id, final Object[] state, final String[] propertyNames, final Type[] types) {
        // Only DocumentSection entities get an id assigned here
        if (!(entity instanceof DocumentSection)) {
            return;
        }

        DocumentSection docsec = (DocumentSection) entity;

        // Integer.MIN_VALUE marks an entity that has no id yet. Entities that already have an id
        // are left untouched.
        if (docsec.getId() == Integer.MIN_VALUE) {
            nextId = nextIds.get(docsec.getOrganizationId());
            if (nextId == null) {
            	PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(((OrganizationDao) OrganizationDao.getInstance()).getOrganization(docsec.getOrganizationId()).getPuName());
                // The first lookup of each organization reads its own maximum.
                List<BigInteger> result = (List)ps.createNativeQuery("SELECT MAX(id) + 1 FROM DocumentSection WHERE organization_id = :orgId").setParameter("orgId", docsec.getOrganizationId()).list();
                // The session is closed before the result is read; the list was already fetched by
                // list().
                ApplicationController.getInstance().closePersistencySession(ps);
                // MAX(id) + 1 yields NULL when the organization has no rows yet
                if (result.isEmpty() || result.get(0) == null) {
                    nextId = BigInteger.ONE;
                } else {
                    nextId = result.get(0);
                }
            }
            // Takes the current value and then advances it. For example, with MAX(id)=41 the first
            // save gets 42 and the next gets 43.
            docsec.setId(nextId.intValue());
            nextId = nextId.add(BigInteger.ONE);
            nextIds.put(docsec.getOrganizationId(), nextId);
        }
    }
}
