/*
 * Creates, lists, saves and deletes licence modules through the master persistency session,
 * opening and closing a session per call; the single instance comes from getInstance. A new module
 * gets the caller's organization and the given type but no id. saveLicenceModule treats
 * Integer.MIN_VALUE as the unset id and assigns the lowest free id after an existing one for the
 * organization before saving. Saving and deleting each run in their own transaction.
 */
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
        // private constructor for singleton
    }

    public static LicenceModuleManager getInstance() {
        return instance;
    }

    @Override
    public LicenceModule newLicenceModule( ApplicationContext appctx, DeviceType type ) {
        // The module is only built here and not persisted; saveLicenceModule must be called to
        // store it.
        LicenceModuleImpl lm = new LicenceModuleImpl();
        lm.setOrganization( appctx.getOrganization() );
        lm.setType( type );
        return lm;
    }

    @Override
    public LicenceModule[] getLicenceModules( ApplicationContext appctx, Organization organization ) {
        PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
        // Results are sorted by category, then type, then serial number.
        List<LicenceModule> list = session.createQuery( "FROM LicenceModule WHERE organization_id = :orgId ORDER BY category, type, serial_number" )
                .setParameter( "orgId", organization.getId() )
                .list();
        ApplicationController.getInstance().closeMasterPersistencySession( session );
        // Copies into an array sized to the list, so an organization without modules yields an
        // empty array.
        return list.toArray( new LicenceModule[ list.size() ] );
    }

    @Override
    public void saveLicenceModule( ApplicationContext appctx, LicenceModule licenceModule ) {

        PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
        session.beginTransaction();

        // a new licence module has no id yet
        if ( licenceModule.getId() == Integer.MIN_VALUE ) {
        	( ( LicenceModuleImpl )licenceModule ).setId( getNextAvailableId( appctx, session ) );
        }

        // The id is now either already set or was just assigned because getId returned
        // Integer.MIN_VALUE; that assignment casts to LicenceModuleImpl, so only that
        // implementation can be saved as new.
        session.save( licenceModule );

        session.commitTransaction();
        ApplicationController.getInstance().closeMasterPersistencySession( session );
    }

    /**
     * Runs on the caller's session inside the transaction saveLicenceModule has already begun.
     */
    private int getNextAvailableId( ApplicationContext appctx, PersistencySessionV2 session ) {
        try {
            // finds the first free id following an existing one; empty if there is no row available
            @SuppressWarnings("unchecked")
            List<BigInteger> result = session.createNativeQuery( "SELECT s1.id + 1 as nextnumber" + " FROM LicenceModules s1 LEFT JOIN LicenceModules s2 ON s1.id = s2.id - 1 AND s1.organization_id = s2.organization_id" + " WHERE s2.id IS NULL AND s1.organization_id = :orgId" + " ORDER BY nextnumber ASC" )
                                             .setParameter( "orgId", appctx.getOrganizationId() )
                                             .setCacheable( false )
                                             .list();

            // The self-join keeps each id whose successor is missing, and the first row after
            // sorting is the lowest such id plus one. With ids 1, 2 and 4 the candidates are 3 and
            // 5, so 3 is chosen; with ids 3 and 4 the only candidate is 5, since gaps below the
            // smallest id are not found.
            BigInteger nextnumber = ( result.isEmpty() == true ? null : ( BigInteger )result.get( 0 ) );

            // An empty result, meaning the organization has no modules yet, gives 1, and so does
            // any candidate that is not positive.
            return ( nextnumber != null ? ( nextnumber.intValue() > 0 ? nextnumber.intValue() : 1 ) : 1 );
        } catch ( NoResultException exc ) {
            // A NoResultException also falls back to id 1.
            return 1;
        }
    }

    @Override
    public void deleteLicenceModule( ApplicationContext appctx, LicenceModule licenceModule ) {

        PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();

        session.beginTransaction();

        // The removal is committed right after, and then the session is closed.
        session.remove( licenceModule );

        session.commitTransaction();
        ApplicationController.getInstance().closeMasterPersistencySession( session );
    }

}
