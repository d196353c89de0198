/*
 * Singleton service that stores and updates the per-day weak credit tallies held by
 * DDWeakCreditImpl. storeWeakCredit saves a record through the DDWeakCreditDao looked up by name.
 * addBookedDrawnWeakCredit first tries to add to the matching row with a native UPDATE and falls
 * back to storeWeakCredit when no row matched. checkBookedDrawnWeakCredit reads the same row to
 * test whether enough is booked. A row is identified by organization, terminal, waiter, article
 * and business date, so the passed record must have all of these set and non-null.
 */
package amadeus.branch.booking.impl;

import amadeus.branch.booking.DDWeakCredit;
import amadeus.branch.booking.DDWeakCreditManager;
import amadeus.branch.booking.dao.DDWeakCreditDao;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.List;

import org.hibernate.Query;

public final class DDWeakCreditManagerImpl implements DDWeakCreditManager {

    private static DDWeakCreditManager instance = new DDWeakCreditManagerImpl();

    private DDWeakCreditManagerImpl() {
    }

    public static DDWeakCreditManager getInstance() {
        return instance;
    }


    @Override
    public boolean storeWeakCredit( final ApplicationContext appctx, final DDWeakCredit data ) {
        if ( data != null ) {
            final DDWeakCreditDao creditdao = (DDWeakCreditDao)ApplicationController.getInstance().getBusinessService( appctx,
                    "DDWeakCreditDao" );
            // Returns the DAO's result; a null record returns false without touching the database.
            return creditdao.save( appctx, data );
        }
        return false;
    }

    @Override
    public boolean addBookedDrawnWeakCredit( final ApplicationContext appctx, final DDWeakCredit data, final long addbooked,
            final long adddrawn ) {
        if ( data != null ) {
            // try to add to an existing row first
            final String sql = "UPDATE DDWeakCredit SET booked = booked + :addbooked, drawn = drawn + :adddrawn "
                    + "WHERE organization_id = :orgid AND dd_id = :ddid AND waiter_id = :waiterid AND article_id = :articleid AND businessdate = :today";
            // A new formatter is created per call, since SimpleDateFormat keeps mutable state; the
            // date is passed as a yyyy-MM-dd string to match businessdate.
            final SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
            final Query update = appctx.getPersistencySession().createNativeQuery( sql );
            update.setParameter( "addbooked", Long.valueOf( addbooked ) );
            update.setParameter( "adddrawn", Long.valueOf( adddrawn ) );
            update.setParameter( "orgid", Integer.valueOf( data.getOrganization().getId() ) );
            update.setParameter( "ddid", Integer.valueOf( data.getTerminal().getId() ) );
            update.setParameter( "waiterid", Integer.valueOf( data.getWaiter().getId() ) );
            update.setParameter( "articleid", Integer.valueOf( data.getArticle().getId() ) );
            update.setParameter( "today", formatter.format( data.getBusinessdate() ) );
            // Counts the matching rows. For example, a row with booked 5 and drawn 3, updated with
            // addbooked 2 and adddrawn 1, becomes 7 and 4, and updated is 1.
            final int updated = update.executeUpdate();
            // no existing row: insert a new one
            if ( updated == 0 ) {
                // The new row is saved with the booked and drawn values already held in data;
                // addbooked and adddrawn are not applied to it here.
                return storeWeakCredit( appctx, data );
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean checkBookedDrawnWeakCredit( final ApplicationContext appctx, final DDWeakCredit data, final long count ) {
        if ( data != null ) {
            final String sql = "SELECT booked, drawn FROM DDWeakCredit WHERE organization_id = :orgid "
                    + "AND dd_id = :ddid AND waiter_id = :waiterid AND article_id = :articleid AND businessdate = :today";
            final SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
            final List booked_drawn = appctx.getPersistencySession().createNativeQuery( sql ).setParameter( "orgid", Integer.valueOf( data.getOrganization().getId() ) )
                    .setParameter( "ddid", Integer.valueOf( data.getTerminal().getId() ) ).setParameter( "waiterid", Integer.valueOf( data.getWaiter().getId() ) )
                    .setParameter( "articleid", Integer.valueOf( data.getArticle().getId() ) ).setParameter( "today", formatter.format( data.getBusinessdate() ) ).list();
            if ( booked_drawn != null && !booked_drawn.isEmpty() ) {
                // The casts assume the driver returns these columns as BigInteger; only the first
                // matching row is used.
                final BigInteger booked = (BigInteger)( (Object[])booked_drawn.get( 0 ) )[0];
                final BigInteger drawn = (BigInteger)( (Object[])booked_drawn.get( 0 ) )[1];
                // Passes when the new draw still fits: booked 10, drawn 7 and count 3 give 10 >=
                // 10, which is true, while count 4 gives false. No matching row or a null record
                // also gives false.
                if ( booked.longValue() >= ( drawn.longValue() + count ) ) {
                    return true;
                }
            }
        }
        return false;
    }

}
