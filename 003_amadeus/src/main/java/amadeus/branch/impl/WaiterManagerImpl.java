/*
 * Manages waiter PINs and one-time TANs, kept as MD5 hashes in NaturalPersonPin rows of the
 * waiter's person. requestTan issues a random TAN, stores its hash and clears the PIN. updatePin
 * redeems the TAN for a new PIN hash, but only if no row holds that PIN already. getWaiter and
 * requestTan look a waiter up by PIN hash and then by person id. The write methods take part in a
 * transaction the caller already has open, and open and commit their own only when none is active.
 */
package amadeus.branch.impl;

import amadeus.branch.Waiter;
import amadeus.branch.WaiterManager;
import amadeus.common.ApplicationContext;
import amadeus.crm.profile.impl.NaturalPersonPinImpl;
import amadeus.tools.MD5;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import org.hibernate.HibernateException;

public final class WaiterManagerImpl implements WaiterManager {

    /**
     * Single shared instance created eagerly; the private constructor keeps getInstance the only
     * way to reach it.
     */
    private static WaiterManager instance = new WaiterManagerImpl();

    private WaiterManagerImpl() {
    }

    public static WaiterManager getInstance() {
        return instance;
    }

    @Override
    public boolean updatePin(ApplicationContext appctx, String tan, String newPin) {

        if (tan == null) {
            return false;
        }

        boolean ownTx = !appctx.getPersistencySession().isTransactionActive();

        if (ownTx) {
            appctx.getPersistencySession().beginTransaction();
        }

        // Stays 0 when the new PIN is taken or a HibernateException occurs, so those cases return
        // false.
        int count=0;
        try {
            // the new PIN must not already be in use
            Object t = null;
            try {
                // This duplicate check has no organization filter, so a PIN held in any
                // organization blocks the change.
                t = appctx.getPersistencySession().createQuery("from NaturalPersonPin where pin=:pin").setParameter("pin", md5(newPin)).uniqueResult();
            } catch (HibernateException exc) {
                // no unique match; treated as unused
            }

            if (t == null) {
                count = appctx.getPersistencySession()
                    .createQuery("update NaturalPersonPin set tan = null, pin = :newPin where organization_id = :organizationId and tan = :tan")
                    .setParameter("newPin", md5(newPin))
                    .setParameter("organizationId", appctx.getOrganization().getId())
                    .setParameter("tan", md5(tan))
                    .executeUpdate();
            }

            if (ownTx) {
                appctx.getPersistencySession().commitTransaction();
            }
        } catch (HibernateException exc) {
            // Rolls back only a transaction this method opened; a caller's transaction is left for
            // the caller to handle.
            if (ownTx) {
                appctx.getPersistencySession().rollbackTransaction();
            }
        }
        return count == 1;
    }
    /**
     * Source of TAN digits, shared by all calls on the singleton.
     */
    private final Random rnd = new SecureRandom();

    @Override
    public String requestTan(ApplicationContext appctx, String pin) {
        if (pin == null) {
            return null;
        }

        // An unknown PIN gives null here and null from the method, without opening a transaction.
        Waiter waiter = getWaiter(appctx, pin);

        if (waiter != null) {
            return requestTan(appctx, waiter);
        } else {
            return null;
        }
    }

    @Override
    public String requestTan(ApplicationContext appctx, Waiter waiter) {
        if (waiter == null) {
            return null;
        }

        boolean ownTx = !appctx.getPersistencySession().isTransactionActive();

        if (ownTx) {
            appctx.getPersistencySession().beginTransaction();
        }

        String newTan = generateTan();
        while (tanExists(appctx, newTan)) {
            newTan = generateTan();
        }

        // Applies to every pin row of the waiter's person in this organization; the PIN is cleared
        // until the TAN is redeemed.
        appctx.getPersistencySession()
                .createQuery("update NaturalPersonPin set tan = :newTan, pin = null where organization_id = :organizationId and person_id = :personId")
                .setParameter("newTan", md5(newTan))
                .setParameter("organizationId", appctx.getOrganization().getId())
                .setParameter("personId", waiter.getPersonId())
                .executeUpdate();

        if (ownTx) {
            appctx.getPersistencySession().commitTransaction();
        }

        return newTan;
    }

    private String md5(String text) {
        return MD5.md5(text);
    }

    /**
     * Yields "1000" to "9999", since nextInt(9000) returns 0 to 8999; for example, 42 gives
     * "1042".
     */
    private String generateTan() {
        return "" + (1000 + rnd.nextInt(9000));
    }

    /**
     * Not limited to an organization, so a candidate TAN is compared with every stored TAN hash; a
     * HibernateException gives false.
     */
    private boolean tanExists(ApplicationContext appctx, String tan) {
        try {
            Object o = appctx.getPersistencySession().createQuery("from NaturalPersonPin where tan = :tan").setParameter("tan", md5(tan)).uniqueResult();
            return o != null;
        } catch (HibernateException exc) {
            return false;
        }
    }

    @Override
    public Waiter getWaiter(ApplicationContext appctx, String pin) {

        Waiter waiter = null;

        NaturalPersonPinImpl npp = null;
        // A HibernateException, for example when several rows share the hash, leaves npp null, so
        // no waiter is returned.
        try {
            npp = (NaturalPersonPinImpl) appctx.getPersistencySession()
                    .createQuery("from NaturalPersonPin where pin=:pin and organization_id = :orgId")
                    .setParameter("pin", md5(pin))
                    .setParameter("orgId", appctx.getOrganizationId())
                    .uniqueResult();
        } catch (HibernateException exc) {
            // no unique match; treated as not found
        }

        if (npp != null) {
            List<Waiter> list = appctx.getPersistencySession()
                    .createQuery("from Waiter where organization_id = :organizationId and person_id = :personId")
                    .setParameter("organizationId", appctx.getOrganization().getId())
                    .setParameter("personId", npp.getPerson().getId())
                    .list();
            if (!list.isEmpty()) {
                waiter = list.get(0);
                // Re-reads the waiter's state from the database, so values held in the session or
                // the second-level cache are replaced.
                appctx.getPersistencySession().refresh(waiter);
            }
        }

        return waiter;
    }

    /**
     * True only when no pin row of the context's organization holds this PIN's hash; a
     * HibernateException gives false.
     */
    @Override
    public boolean isPinAvailable(ApplicationContext appctx, String pin) {
        NaturalPersonPinImpl npp = null;
        try {
            npp = (NaturalPersonPinImpl) appctx.getPersistencySession()
                    .createQuery("from NaturalPersonPin where pin=:pin and organization_id = :orgId")
                    .setParameter("pin", md5(pin))
                    .setParameter("orgId", appctx.getOrganizationId())
                    .uniqueResult();
            if (npp == null) {
                return true;
            } else {
                return false;
            }
        } catch (HibernateException exc) {
            return false;
        }
    }
}
