package amadeus.licensing.impl;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.licensing.LicenceModule;
import amadeus.licensing.LicenceModuleManager;
import amadeus.persistency.PersistencySessionV2;
import amadeus.types.DeviceType;

import java.math.BigInteger;
import java.util.List;

import javax.persistence.NoResultException;

public final class LicenceModuleManagerImpl implements LicenceModuleManager {
    private static LicenceModuleManager instance = new LicenceModuleManagerImpl();

    private LicenceModuleManagerImpl() {
        super();
    }

    public static LicenceModuleManager getInstance() {
        return instance;
    }

    @Override
    public LicenceModule newLicenceModule(ApplicationContext appctx, DeviceType type) {
        LicenceModuleImpl lm = new LicenceModuleImpl();
        lm.setOrganization(appctx.getOrganization());
        lm.setType(type);
        return lm;
    }

    @Override
    public LicenceModule[] getLicenceModules(ApplicationContext appctx, Organization organization) {

        PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();

        // Results are ordered by category, type and serial number; only modules of the given
        // organization's id are returned.
        List<LicenceModule> list = session.createQuery("FROM LicenceModule " + "WHERE organization_id = :orgId " + "ORDER BY category, type, serial_number")
                .setParameter("orgId", organization.getId()).list();

        // The session is closed before the list is turned into an array, so the list must be fully
        // loaded by list().
        ApplicationController.getInstance().closeMasterPersistencySession(session);

        return list.toArray(new LicenceModule[list.size()]);
    }

    @Override
    public void saveLicenceModule(ApplicationContext appctx, LicenceModule licenceModule) {

        PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
        session.beginTransaction();

        // Integer.MIN_VALUE marks a module that has never been saved; only then is an id assigned,
        // inside the same transaction as the save.
        if (licenceModule.getId() == Integer.MIN_VALUE) {
            ((LicenceModuleImpl) licenceModule).setId(getNextAvailableId(appctx, session));
        }

        session.save(licenceModule);
        session.commitTransaction();
        ApplicationController.getInstance().closeMasterPersistencySession(session);
    }

    private int getNextAvailableId(ApplicationContext appctx, PersistencySessionV2 session) {

        try {
            // Finds the first id in this organization with no successor, e.g. ids 1, 2, 3, 7 yield
            // 4 and 8, and 4 is taken.
            List<BigInteger> result = session.createNativeQuery(
                    "SELECT s1.id + 1 as nextnumber FROM LicenceModules s1 LEFT JOIN LicenceModules s2 ON " + "s1.id = s2.id - 1 AND s1.organization_id = s2.organization_id "
                            + "WHERE s2.id IS NULL AND s1.organization_id = :orgId ORDER BY nextnumber ASC").setParameter("orgId", appctx.getOrganizationId())
                    .setCacheable(false).list();
            BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
            // An empty result, a null or a non-positive value all fall back to 1, so a first
            // module for an organization gets id 1.
            return nextnumber != null ? (nextnumber.intValue() > 0 ? nextnumber.intValue() : 1) : 1;
        } catch (NoResultException exc) {
            return 1;
        }
    }

    @Override
    public void deleteLicenceModule(ApplicationContext appctx, LicenceModule licenceModule) {
        PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
        session.beginTransaction();

        session.remove(licenceModule);
        session.commitTransaction();

        ApplicationController.getInstance().closeMasterPersistencySession(session);
    }

}
