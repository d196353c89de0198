/*
 * Manages terminal PINs and one-time TANs, which are kept as MD5 hashes in TerminalPin rows.
 * requestTan issues a random TAN for a terminal, clears its PIN and stores the TAN hash. updatePin
 * then swaps that TAN for a new PIN hash and clears the TAN again, so each TAN can be redeemed
 * once. PIN and TAN lookups hash the supplied text first and compare hashes. The write methods
 * join a transaction already open on the context's session, and open and commit their own only
 * when none is active.
 */
package amadeus.branch.impl;

import amadeus.branch.Terminal;
import amadeus.branch.TerminalManager;
import amadeus.branch.TerminalPin;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MD5;
import amadeus.types.terminal.TerminalType;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import org.hibernate.HibernateException;

public final class TerminalManagerImpl implements TerminalManager {

    /**
     * Single shared instance created eagerly at class load; the private constructor keeps
     * getInstance the only way to reach it.
     */
    private static TerminalManager instance = new TerminalManagerImpl();

    private TerminalManagerImpl() {
    }

    public static TerminalManager getInstance() {
        return instance;
    }

    /**
     * True when a TerminalPin row of this organization and terminal holds the hash of pin. The
     * plain PIN is hashed before the query because rows store only hashes.
     */
    @Override
    public boolean checkTerminalPin(ApplicationContext appctx, Terminal terminal, String pin) {
        try {
            return appctx.getPersistencySession()
                    .createQuery("from TerminalPin where organization_id = :organizationId and terminal_id = :terminalId and pin = :pin")
                    .setParameter("organizationId", appctx.getOrganization().getId())
                    .setParameter("terminalId", terminal.getId())
                    .setParameter("pin", md5(pin))
                    .uniqueResult() != null;
        } catch (HibernateException exc) {
            // Any HibernateException, including a non-unique result from uniqueResult, counts as a
            // failed check.
            return false;
        }
    }

    /**
     * True when the terminal has at least one TerminalPin row in the context's organization,
     * whether it currently holds a PIN or a pending TAN.
     */
    @Override
    public boolean hasPins(ApplicationContext appctx, Terminal terminal) {
        try {
            List<?> list = appctx.getPersistencySession()
                    .createQuery("from TerminalPin where organization_id = :organizationId and terminal_id = :terminalId")
                    .setParameter("organizationId", appctx.getOrganization().getId())
                    .setParameter("terminalId", terminal.getId())
                    .list();
            return !list.isEmpty();
        } catch (HibernateException exc) {
            return false;
        }
    }

    /**
     * Redeems a TAN: the row of this organization whose TAN hash matches gets the new PIN hash,
     * and its TAN is set to null so the same TAN cannot be used again.
     */
    @Override
    public boolean updatePin(ApplicationContext appctx, String tan, String newPin) {

        if (tan == null) {
            return false;
        }

        // Checked before any work so that a transaction opened by the caller is neither started
        // twice nor committed here.
        boolean ownTx = !appctx.getPersistencySession().isTransactionActive();

        if (ownTx) {
            appctx.getPersistencySession().beginTransaction();
        }

        int count =
                appctx.getPersistencySession()
                .createQuery("update TerminalPin set tan = null, pin = :newPin where organization_id = :organizationId and tan = :tan")
                .setParameter("newPin", md5(newPin))
                .setParameter("organizationId", appctx.getOrganization().getId())
                .setParameter("tan", md5(tan))
                .executeUpdate();

        if (ownTx) {
            appctx.getPersistencySession().commitTransaction();
        }

        // True only when exactly one row was changed; an unknown TAN changes none and gives false.
        return count == 1;
    }

    /**
     * Sets the new PIN hash directly on the terminal's rows in this organization and cancels any
     * pending TAN, without asking for a TAN first.
     */
    @Override
    public boolean updatePin(ApplicationContext appctx, Terminal terminal, String newPin) {

        if (terminal == null) {
            return false;
        }

        boolean ownTx = !appctx.getPersistencySession().isTransactionActive();

        if (ownTx) {
            appctx.getPersistencySession().beginTransaction();
        }

        int count =
                appctx.getPersistencySession()
                .createQuery("update TerminalPin set tan = null, pin = :newPin where organization_id = :organizationId and terminal_id = :terminal")
                .setParameter("newPin", md5(newPin))
                .setParameter("organizationId", appctx.getOrganization().getId())
                .setParameter("terminal", terminal.getId())
                .executeUpdate();

        if (ownTx) {
            appctx.getPersistencySession().commitTransaction();
        }

        return count == 1;
    }
    /**
     * Source of TAN digits, shared by all calls on the singleton.
     */
    private final Random rnd = new SecureRandom();

    /**
     * Looks the terminal up by its current PIN; an unknown PIN gives a null terminal, which the
     * overload below turns into a null result.
     */
    @Override
    public String requestTan(ApplicationContext appctx, String pin) {
        if (pin == null) {
            return null;
        }

        Terminal terminal = getTerminal(appctx, pin);

        return requestTan(appctx, terminal);
    }

    @Override
    public String requestTan(ApplicationContext appctx, Terminal terminal) {
        if (terminal == null) {
            return null;
        }

        boolean ownTx = !appctx.getPersistencySession().isTransactionActive();

        if (ownTx) {
            appctx.getPersistencySession().beginTransaction();
        }

        // Draws again until no stored row carries the candidate's hash, so an issued TAN matches a
        // single row when it is redeemed.
        String newTan = generateTan();
        while (tanExists(appctx, newTan)) {
            newTan = generateTan();
        }

        // Stores only the TAN hash and clears the PIN, which leaves the terminal without a usable
        // PIN until the TAN is redeemed through updatePin.
        appctx.getPersistencySession()
                .createQuery("update TerminalPin set tan = :newTan, pin = null where organization_id = :organizationId and terminal_id = :terminalId")
                .setParameter("newTan", md5(newTan))
                .setParameter("organizationId", appctx.getOrganization().getId())
                .setParameter("terminalId", terminal.getId())
                .executeUpdate();

        if (ownTx) {
            appctx.getPersistencySession().commitTransaction();
        }

        // The plain TAN exists only in this return value; the database keeps its hash.
        return newTan;
    }

    /**
     * Yields a four-digit string from 1000 to 9999: nextInt(9000) returns 0 to 8999, so 0 gives
     * "1000" and 8999 gives "9999".
     */
    private String generateTan() {
        return "" + (1000 + rnd.nextInt(9000));
    }

    private String md5(String text) {
        return MD5.md5(text);
    }

    /**
     * The query has no organization filter, so a candidate is compared against the TAN hashes of
     * every organization. A HibernateException gives false.
     */
    private boolean tanExists(ApplicationContext appctx, String tan) {
        try {
            Object o = appctx.getPersistencySession().createQuery("from TerminalPin where tan = :tan").setParameter("tan", md5(tan)).uniqueResult();
            return o != null;
        } catch (HibernateException exc) {
            return false;
        }
    }

    /**
     * True only when no row of the context's organization holds this PIN's hash. A
     * HibernateException, such as more than one match, gives false.
     */
    @Override
    public boolean isPinAvailable(ApplicationContext appctx, String pin) {
        TerminalPinImpl npp = null;
        try {
            npp = (TerminalPinImpl) appctx.getPersistencySession()
                    .createQuery("from TerminalPin where pin=:pin and organization_id = :orgId")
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

    /**
     * Reads every terminal through the TerminalDao business service and compares the PIN hash with
     * each pin in memory, rather than querying TerminalPin.
     */
    @Override
    public Terminal getTerminal(ApplicationContext appctx, String pin) {
        Terminal terminal = null;
        Terminal[] terminals = (Terminal[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);

        String code = md5(pin);
        // The loop does not stop at a match, so if several terminals hold the same hash, the last
        // one in read order is returned.
        for (Terminal t : terminals) {
            for (TerminalPin p : t.getPins()) {
                if (p != null) {
                    // pin is null while a TAN is pending
                    if (code.equals(p.getPin())) {
                        terminal = t;
                    }
                }
            }
        }
        return terminal;
    }

    @Override
    public Terminal getTerminal(ApplicationContext appctx, int terminalId) {
        return (Terminal) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "TerminalDao")).read(appctx, terminalId);
    }

    /**
     * Matches on organization, terminal type and the plain serial number; when several rows match,
     * the first in list order is returned, and null when none do.
     */
    @Override
    public Terminal getTerminal(ApplicationContext appctx, TerminalType type, String serialNumber) {
        List<Terminal> list = appctx.getPersistencySession()
                .createQuery("FROM Terminal " +
                             "WHERE organization_id = :orgId AND terminaltype_id = :typeId AND serial_number = :sno")
                .setParameter("orgId", appctx.getOrganizationId())
                .setParameter("typeId", type.getId())
                .setParameter("sno", serialNumber)
                .list();

        if (list != null && !list.isEmpty()) {
            return list.get(0);
        } else {
            return null;
        }
    }
}
