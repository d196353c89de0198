package amadeus.branch.documents.impl;

import amadeus.common.ApplicationController;
import amadeus.common.dao.OrganizationDao;
import amadeus.persistency.AmadeusHibernateInterceptor;
import amadeus.persistency.PersistencySessionV2;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;

import org.hibernate.type.Type;

public final class DocumentSectionOnSaveInterceptor implements
        AmadeusHibernateInterceptor.AmadeusOnSaveHook {

    /**
     * A single instance serves every organization, and nextId is shared between them with no
     * locking.
     */
    private static DocumentSectionOnSaveInterceptor instance = new DocumentSectionOnSaveInterceptor();

    private DocumentSectionOnSaveInterceptor() {
    }

    public static DocumentSectionOnSaveInterceptor getInstance() {
        return instance;
    }

    /**
     * Null until the first save of a new section; afterwards ids are handed out from memory
     * without asking the database again.
     */
    private BigInteger nextId = null;

    @Override
    public void onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        if (!(entity instanceof DocumentSection)) {
            return;
        }
        DocumentSection docsec = (DocumentSection) entity;

        // Integer.MIN_VALUE marks a section without an id yet; any other id is kept.
        if (docsec.getId() == Integer.MIN_VALUE) {
            // The starting value is read from the organization of the first section saved, and
            // later saves from other organizations continue the same counter.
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
        }
    }

}
