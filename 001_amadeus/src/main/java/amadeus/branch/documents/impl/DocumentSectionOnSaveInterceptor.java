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

public final class DocumentSectionOnSaveInterceptor implements
        AmadeusHibernateInterceptor.AmadeusOnSaveHook {

    /**
     * A single instance serves every organization; each organization keeps its own counter and
     * saves are serialized on the instance.
     */
    private static DocumentSectionOnSaveInterceptor instance = new DocumentSectionOnSaveInterceptor();

    private DocumentSectionOnSaveInterceptor() {
    }

    public static DocumentSectionOnSaveInterceptor getInstance() {
        return instance;
    }

    /**
     * Counter of the organization being served; each organization's counter is read from the
     * database on its first new section and afterwards handed out from memory.
     */
    private BigInteger nextId = null;

    private final Map<Object, BigInteger> nextIds = new HashMap<Object, BigInteger>();

    @Override
    public synchronized void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        if (!(entity instanceof DocumentSection)) {
            return;
        }
        DocumentSection docsec = (DocumentSection) entity;

        // Integer.MIN_VALUE marks a section without an id yet; any other id is kept.
        if (docsec.getId() == Integer.MIN_VALUE) {
            // The starting value is read from each organization on its first new section, and
            // later saves from that organization continue its own counter.
            nextId = nextIds.get(docsec.getOrganizationId());
            if (nextId == null) {
                PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(
                        ((OrganizationDao)OrganizationDao.getInstance()).getOrganization(docsec.getOrganizationId()).getPuName());
                // MAX(id) + 1 gives the next free id; with ids 1 to 7 the first new section gets 8
                // and the next one 9.
                List<BigInteger> result = ps.createNativeQuery(
                        "SELECT MAX(id) + 1 FROM DocumentSection WHERE organization_id = :orgId")
                        .setParameter("orgId", docsec.getOrganizationId()).list();
                ApplicationController.getInstance().closePersistencySession(ps);

                // MAX over no rows yields a single null row
                if (result.isEmpty() || result.get(0) == null) {
                    nextId = BigInteger.ONE;
                } else {
                    nextId = result.get(0);
                }
            }
            // intValue keeps only the low 32 bits, so a counter past Integer.MAX_VALUE wraps to
            // negative ids.
            docsec.setId(nextId.intValue());
            nextId = nextId.add(BigInteger.ONE);
            nextIds.put(docsec.getOrganizationId(), nextId);
        }
    }

}
