package amadeus.branch.booking.finance.impl;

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

/* id generation for entities whose primary key still carries the unset marker */
public class FinanceExtendedInfoOnSaveInterceptor implements AmadeusHibernateInterceptor.AmadeusOnSaveHook {

    /**
     * Single shared instance; the cached id counter below lives in it for the whole process.
     */
    private static FinanceExtendedInfoOnSaveInterceptor instance = new FinanceExtendedInfoOnSaveInterceptor();

    private FinanceExtendedInfoOnSaveInterceptor() {
    };

    public static FinanceExtendedInfoOnSaveInterceptor getInstance() {
        return instance;
    }


    /**
     * Last assigned id per organization; a missing entry means not yet read, so the first save of
     * an organization queries the database and later saves just increment.
     */
    private final Map<Integer, Integer> ids = new HashMap<Integer, Integer>();

    private int id = 0; // last assigned id; looked up from the database on first use

    @Override
    public synchronized void onSave( final Object entity, final Serializable id, final Object[] state, final String[] propertyNames, final Type[] types ) {

        if ( !( entity instanceof FinanceExtendedInfoImpl ) ) {
            return;
        }

        final FinanceExtendedInfoImpl info = (FinanceExtendedInfoImpl)entity;
        // Only entities still carrying the constructor's Integer.MIN_VALUE marker get an id;
        // explicitly set ids are left alone.
        if ( info.getId() == Integer.MIN_VALUE ) {
            final Integer orgKey = Integer.valueOf( info.getOrganization().getId() );
            final Integer last = this.ids.get( orgKey );
            if ( last == null ) {
                // Looks up the persistence unit of the entity's organization so the query runs
                // against the right database.
                final String puName = ( (OrganizationDao)OrganizationDao.getInstance() ).getOrganization( info.getOrganization().getId() )
                        .getPuName();
                final PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession( puName );
                final List<BigInteger> result = ps
                        .createNativeQuery( "SELECT MAX(s1.id) + 1 as nextnumber FROM FinanceExtendedInfo s1 WHERE organization_id = :orgId" ) //$NON-NLS-1$
                        .setParameter( "orgId", Integer.valueOf( info.getOrganization().getId() ) ).list(); //$NON-NLS-1$
                // Session is closed before the result is used; the list is already materialized by
                // list().
                ApplicationController.getInstance().closePersistencySession( ps );
                final BigInteger nextId = result.isEmpty() ? null : result.get( 0 );
                // MAX over an empty table yields a null row, so the first id becomes 1; e.g. MAX
                // 41 gives 42.
                this.id = nextId != null ? nextId.intValue() : 1;
            }
            else {
                // The counter is per organization: after the first lookup each organization
                // continues its own sequence.
                this.id = last.intValue() + 1;
            }
            this.ids.put( orgKey, Integer.valueOf( this.id ) );
            info.setId( this.id );
        }
    }

}
