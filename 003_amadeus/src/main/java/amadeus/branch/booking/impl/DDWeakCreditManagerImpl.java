/*
 * Singleton that stores and adjusts the per-day weak-credit counters. storeWeakCredit saves a row
 * through the DDWeakCreditDao business service. addBookedDrawnWeakCredit first adds to the booked
 * and drawn totals of the row matched by organization, terminal, waiter, article and business
 * date, and saves the passed object as a new row only when no row matched.
 * checkBookedDrawnWeakCredit reads that same row and reports whether drawing count more still
 * stays within the booked total.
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

    /**
     * Use this to get the instance of this class.
     */
    public static DDWeakCreditManager getInstance() {
        return instance;
    }

    @Override
    public boolean storeWeakCredit(ApplicationContext appctx, DDWeakCredit data) {
        if (data != null) {
            // The DAO is looked up by name on each call; null data returns false without a lookup.
            return ((DDWeakCreditDao) ApplicationController.getInstance().getBusinessService(appctx, "DDWeakCreditDao")).save(appctx, data);
        }
        return false;
    }

    @Override
    public boolean addBookedDrawnWeakCredit(ApplicationContext appctx, DDWeakCredit data, long addbooked,
            long adddrawn) {
        if (data != null) {
            String sql =
                    "UPDATE DDWeakCredit SET booked = booked + :addbooked, drawn = drawn + :adddrawn WHERE organization_id = :orgid AND dd_id = :ddid AND waiter_id = :waiterid AND article_id = :articleid AND businessdate = :today";
            // A new formatter is made on each call, so no SimpleDateFormat is shared between
            // threads; the business date is bound as yyyy-MM-dd text.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Query update = appctx.getPersistencySession().createNativeQuery(sql);
            update.setParameter("addbooked", addbooked);
            update.setParameter("adddrawn", adddrawn);
            update.setParameter("orgid", data.getOrganization().getId());
            // The terminal, waiter and article must all be set, because their ids are read through
            // the objects themselves.
            update.setParameter("ddid", data.getTerminal().getId());
            update.setParameter("waiterid", data.getWaiter().getId());
            update.setParameter("articleid", data.getArticle().getId());
            update.setParameter("today", formatter.format(data.getBusinessdate()));
            int updated = update.executeUpdate();
            // Zero affected rows means there is no row yet for this key and day, so the object is
            // inserted as it is. In that case its own booked and drawn values are stored, not
            // addbooked and adddrawn.
            if (updated == 0) {
                return storeWeakCredit(appctx, data);
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkBookedDrawnWeakCredit(ApplicationContext appctx, DDWeakCredit data, long count) {
        if (data != null) {
            String sql =
                    "SELECT booked, drawn FROM DDWeakCredit WHERE organization_id = :orgid AND dd_id = :ddid AND waiter_id = :waiterid AND article_id = :articleid AND businessdate = :today";
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            List booked_drawn =
                    appctx.getPersistencySession().createNativeQuery(sql).setParameter("orgid", data.getOrganization().getId())
                            .setParameter("ddid", data.getTerminal().getId()).setParameter("waiterid", data.getWaiter().getId())
                            .setParameter("articleid", data.getArticle().getId())
                            .setParameter("today", formatter.format(data.getBusinessdate())).list();
            if (booked_drawn != null && !booked_drawn.isEmpty()) {
                // The native query returns each row as an Object[] in select order; the casts
                // expect the driver to deliver both columns as BigInteger.
                BigInteger booked = (BigInteger) ((Object[]) booked_drawn.get(0))[0];
                BigInteger drawn = (BigInteger) ((Object[]) booked_drawn.get(0))[1];
                // drawn + count should be smaller or equals to booked
                if (booked.longValue() >= drawn.longValue() + count) {
                    // Example: with booked 10 and drawn 7, count 3 gives true and count 4 gives
                    // false.
                    return true;
                }
            }
        }
        // Null data or no matching row also gives false.
        return false;
    }
}
