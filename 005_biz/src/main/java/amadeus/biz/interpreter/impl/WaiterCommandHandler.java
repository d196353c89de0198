/*
 * Handles the INITIALIZE command for a waiter on a terminal. A non-empty command id is a login by
 * PIN, or by waiter number when a master waiter is involved; a null or empty id is a logout or a
 * parameter refresh. All state lives in the AmadeusSession registered in the application context
 * under "AMADEUS_SESSION". The handler checks the waiter, branches on the terminal's waiter login
 * mode (PIN, WAITER or FIX), swaps the session's waiter and master waiter fields, and saves the
 * session through the AmadeusSessionManager service. A login can also start time recording, push
 * the waiter to drink dispenser terminals and print a logon report.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.interpreter.impl.functions.PrintReportHandler;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.biz.session.ServerCleanUpManager;
import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterLoginMode;
import amadeus.branch.WaiterManager;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.impl.AmadeusSessionImpl;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.branch.impl.LicenceManagerImpl;
import amadeus.branch.timereporting.TimeReportingManager;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.licence.client.LicenceStatus;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no per-request fields; everything it reads or changes comes from the ApplicationContext
 * and the session passed in, so one shared instance serves every call.
 */
public final class WaiterCommandHandler implements CommandHandler {

    /**
     * Created eagerly when the class loads; getInstance hands out this same object every time.
     */
    private static CommandHandler instance = new WaiterCommandHandler();

    /**
     * Private so that getInstance stays the only way to obtain the handler.
     */
    private WaiterCommandHandler() {
        // Do nothing.
    }

    /**
     * Returns the singleton WaiterCommandHandler instance.
     * 
     */
    public static CommandHandler getInstance() {
        return WaiterCommandHandler.instance;
    }

    @Override
    public Result[] handleCommand(ApplicationContext appctx, Command command) {
        // Only INITIALIZE is handled; any other action falls to the default branch and gets a
        // single FAIL result with Code.UNKNOWN_OPTION.
        switch (command.getAction()) {
        case INITIALIZE:
            return initializeWaiter(appctx, command);
        default:
            // The failure uses subject ORGANIZATION and action UNKNOWN, not the command's own
            // values, and carries the TERMINAL_NOT_STARTED code and message.
            Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.ORGANIZATION, Actions.UNKNOWN);
            sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
            sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), command.getId()));
            return new Result[] { sr };
        }
    }

    /**
     * Builds one result for a login, refresh or logout. Every failure returns early with its own
     * one-element FAIL array. Success paths fall through to the final session save and return the
     * shared result, with its code, message and params adjusted on the way.
     */
    private Result[] initializeWaiter(ApplicationContext appctx, Command command) {

        // Starts as INFO/SUCCESS. The branches below only add a code, message and params; they
        // never change the severity.
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        // We need this later to decide if this is a login or
        // logout
        String action = null;

        // Check for open session
        AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
        // Without a registered session nothing can be changed. The message text is built from the
        // device id, while the params carry the command id.
        if (session == null) {
            Result res = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, Subjects.WAITER, Actions.INITIALIZE);
            res.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
            res.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), command.getDeviceId()));
            res.setParams(new Object[] { command.getId() });
            return new Result[] { res };
        }

        // Before the waiter changes, the bookings for all tables of the current waiter's terminal
        // are finalized and the open table is cleared. The session is saved at once, so that
        // change holds even if a later check returns early.
        if (session.getTable() != null && session.getWaiter() != null) {
            BookingManager bmgr = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
            bmgr.finalizeBookingsForAllTablesOfWaiterTerminal(appctx, session, true, true);
            session.setTable(null);
            AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
            asm.saveSession(appctx, session);
        }

        // The override site is dropped on every initialize, whether it ends as a login, a refresh
        // or a logout.
        if (session.getOverrideSite() != null) {
            session.setOverrideSite(null);
        }
        
        // Called on every initialize that has a session, before the login or logout branch is
        // chosen.
        ServerCleanUpManager.initAmadeusTimer();

        // Captured here and used below for the login mode switch. The end-of-method step re-reads
        // the terminal from the session.
        Terminal terminal = session.getTerminal();
        // Reloads terminal parameters so that the PERMITTED_WAITERS check below sees current
        // values.
        session.refreshTerminalParameters(appctx);
        session.setTableProfile(null); // reset tableprofile any time the waiter is changed

        // A non-empty id means someone is logging in. A null or empty id takes the logout branch
        // further down.
        if (command.getId() != null && command.getId().length() > 0) {
            // True when a master waiter is already stored, or when the current waiter is a master
            // waiter. The id is then looked up as a waiter number first, so a master waiter with
            // waiter number 12 in the session makes an entered "12" resolve by number before any
            // PIN lookup.
            boolean withNumber = session.getMasterWaiter() != null ? true : session.getWaiter() != null && session.getWaiter().isMasterWaiter() ? true : false;

            // Returns null for an unknown waiter, an inactive waiter, or a waiter whose role is
            // missing or inactive. The isActive test below repeats part of that check.
            Waiter waiter = getWaiter(appctx, command.getId(), withNumber);

            // A waiter with id 0 is rejected as well, the same as an unknown one.
            if (waiter == null || !waiter.isActive() || waiter.getId() == 0) {
                // unknown or not active waiter
                Result res = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                // The number-based failure includes the entered id in its message; the PIN failure
                // message is built without it.
                if (withNumber) {
                    res.setAmadeusCode(CodeDefinition.TERMINAL_INIT_UNKNOWN_WAITER.toString());
                    res.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_UNKNOWN_WAITER.getLongText(appctx.getLocale(), command.getId()));
                } else {
                    // unknown or not active pin
                    // MSG TERMINAL_INIT_UNKNOWN_PIN unknownPinFailure
                    res.setAmadeusCode(CodeDefinition.TERMINAL_INIT_UNKNOWN_PIN.toString());
                    res.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_UNKNOWN_PIN.getLongText(appctx.getLocale()));
                }
                res.setParams(new Object[] { command.getId() });
                return new Result[] { res };
            }

            // MSG TERMINAL_INIT_NOT_ALLOWED_TERMINAL invalidWaiterExceptionFailure
            if (! withNumber && !session.isInParameter(ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name(), waiter.getNumber())) {
                // Reached only for a PIN-style lookup (withNumber false) whose waiter number is
                // missing from the terminal's PERMITTED_WAITERS parameter. Number lookups skip
                // this check.
                Result res = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                res.setAmadeusCode(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_TERMINAL.toString());
                res.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_TERMINAL.getLongText(appctx.getLocale()));
                res.setParams(new Object[] { command.getId() });
                return new Result[] { res };
            }

            // The licence status does not block the login here; it only chooses which code and
            // message a successful login reports. REJECTED maps to LICENCE_REJECTED, UNTRUSTED to
            // LICENCE_UNTRUSTED, anything else to TERMINAL_INIT_LOGIN.
            LicenceStatus licenceStatus = LicenceManagerImpl.getInstance().getLicenceStatus(appctx);
            System.out.println("LICENCE STATUS " + licenceStatus.name());
            CodeDefinition codeDefinition;
            switch (licenceStatus) {
            case REJECTED:
                codeDefinition = CodeDefinition.LICENCE_REJECTED;
                break;
            case UNTRUSTED:
                codeDefinition = CodeDefinition.LICENCE_UNTRUSTED;
                break;
            default:
                codeDefinition = CodeDefinition.TERMINAL_INIT_LOGIN;
            }

            // Each mode sets action to "Login" or "Refresh", or returns a FAIL result. A mode not
            // listed leaves action null.
            switch (terminal.getWaiterLoginMode()) {

            // In PIN mode a logged-in waiter may only be replaced when that waiter is a master
            // waiter, and nobody may log in on top of themselves.
            case PIN:

                if (session.getWaiter() != null) {

                    // Reloads the current waiter through the persistency session, so the id
                    // comparison and master flag below use stored values.
                    appctx.getPersistencySession().refresh(session.getWaiter());

                    // The same waiter cannot log in again
                    if (waiter.getId() == session.getWaiter().getId()) {
                        // unsuccessfulAuthenticationFailure
                        Result res = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                        res.setAmadeusCode(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_CHANGE.toString());
                        res.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_CHANGE.getLongText(appctx.getLocale(), command.getId()));
                        res.setParams(new Object[] { command.getId() });
                        return new Result[] { res };
                    }

                    // Example: master waiter M is logged in and no master is stored. Waiter A
                    // enters a PIN, so M moves to the master slot and A becomes the waiter. If a
                    // master is already stored, the current waiter is logged out and replaced, and
                    // the master slot is kept.
                    if (session.getWaiter().isMasterWaiter()) { // Session
                        // already
                        // authenticated

                        if (session.getMasterWaiter() != null) { // Another
                            // waiter
                            // authenticated

                            logoutWaiter(appctx, session);
                            // logoutWaiter clears waiter, table and override site and saves.
                            // loginWaiter then only sets the field, which is persisted by the save
                            // at the end.
                            loginWaiter(appctx, session, waiter);
                        } else {
                            loginMasterWaiter(appctx, session, session.getWaiter());
                            loginWaiter(appctx, session, waiter);
                        }
                        action = "Login";
                    } else {
                        // A non-master waiter cannot be displaced by another login; the session
                        // must be logged out first.
                        Result res = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                        res.setAmadeusCode(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_CHANGE.toString());
                        res.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_CHANGE.getLongText(appctx.getLocale(), command.getId()));
                        res.setParams(new Object[] { command.getId() });
                        return new Result[] { res };
                    }
                } else {
                    // Empty session: the waiter is simply set, with no permission rule about who
                    // was there before.
                    loginWaiter(appctx, session, waiter);
                    action = "Login";
                }
                break;

            // WAITER mode follows the PIN rules, except that a repeat login by the same master
            // waiter refreshes the waiter parameters instead of failing.
            case WAITER:
                if (session.getWaiter() != null) {

                    if (session.getWaiter().isMasterWaiter()) { // Session
                        // already
                        // authenticated

                        if (session.getWaiter().getId() != waiter.getId()) {
                            if (session.getMasterWaiter() != null) { // Another
                                // waiter
                                // authenticated

                                logoutWaiter(appctx, session);
                                loginWaiter(appctx, session, waiter);
                                action = "Login";
                            } else {
                                loginMasterWaiter(appctx, session, session.getWaiter());
                                loginWaiter(appctx, session, waiter);
                                action = "Login";
                            }

                        } else {
                            // Same waiter again: nothing changes in the session fields, only the
                            // waiter parameters are reloaded.
                            refreshWaiterParameters(appctx, terminal);
                            action = "Refresh";
                        }
                    } else {
                        Result res = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                        res.setAmadeusCode(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_CHANGE.toString());
                        res.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_CHANGE.getLongText(appctx.getLocale(), command.getId()));
                        res.setParams(new Object[] { command.getId() });
                        return new Result[] { res };
                    }
                } else {
                    // The first login in WAITER mode is also stored as the terminal's waiter, and
                    // the terminal is saved right away.
                    loginWaiter(appctx, session, waiter);
                    terminal.setWaiter(waiter);
                    TerminalDao.getInstance().save(appctx, terminal);

                    action = "Login";
                }
                break;
            // FIX mode uses the WAITER rules for a session that already has a waiter. After each
            // FIX refresh or logout, the step near the end of this method puts the terminal's own
            // waiter back into the session.
            case FIX:

                if (session.getWaiter().isMasterWaiter()) { // Session
                    // already
                    // authenticated

                    if (session.getWaiter().getId() != waiter.getId()) {
                        if (session.getMasterWaiter() != null) { // Another
                            // waiter
                            // authenticated

                            logoutWaiter(appctx, session);
                            loginWaiter(appctx, session, waiter);
                            action = "Login";
                        } else {
                            loginMasterWaiter(appctx, session, session.getWaiter());
                            loginWaiter(appctx, session, waiter);
                            action = "Login";
                        }

                    } else {
                        refreshWaiterParameters(appctx, terminal);
                        action = "Refresh";
                    }
                } else {
                    Result r = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                    r.setAmadeusCode(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_CHANGE.toString());
                    r.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_CHANGE.getLongText(appctx.getLocale(), command.getId()));
                    r.setParams(new Object[] { command.getId() });
                    return new Result[] { r };
                }
                break;

            // Other modes leave action null. No code or message is set, and the time reporting
            // block below is skipped.
            default:
                break;
            }

            // Adjust the code depending if login or refresh
            if ("Refresh".equals(action)) {
                // Refresh wins over the licence-dependent code chosen above, so a refresh never
                // reports the licence status.
                result.setAmadeusCode(CodeDefinition.TERMINAL_INIT_REFRESH.toString());
                result.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_REFRESH.getLongText(appctx.getLocale()));
            }
            else if ("Login".equals(action)) {
                // MSG TERMINAL_INIT_LOGIN loginSuccessful
                result.setAmadeusCode(codeDefinition.toString());
                // The message depends on the licence status switch above
                result.setAmadeusMessage(codeDefinition.getLongText(appctx.getLocale(), waiter.getName()));
            }
            
            // Params are the waiter number as a string and the action, for example {"12",
            // "Login"}. They are null-actioned for an unhandled mode.
            result.setParams(new Object[] { "" + waiter.getNumber(), action });

            // Time reporting, dispenser pushes and the logon report only happen for a login, never
            // for a refresh.
            if ("Login".equals(action)) {
                TimeReportingManager trm = (TimeReportingManager) ApplicationController.getInstance().getBusinessService(appctx, "TimeReportingManager");
                // If the person is already recording time, the login stays as it is and nothing
                // below runs: no limit check, no dispenser push, no report.
                if (!(trm.isLoggedIn(appctx, waiter.getPerson(appctx)))) {
                    String ml = session.getParameter(ParameterDefinition.WaiterRolePermissions.MAX_LOGINS.name());
                    int maxLogins = 0;
                    try {
                        // A blank or unparseable MAX_LOGINS gives 0, which means no limit. For
                        // example "3" gives 3, while "" and "abc" give 0.
                        maxLogins = StringUtils.trimToNull(ml) != null ? Integer.valueOf(ml) : 0;
                    } catch (NumberFormatException e) {
                        maxLogins = 0;
                    }

                    // With a limit of 2 and two entries already recorded, or with a service end
                    // present, the login is refused. Both waiter fields are cleared first, and
                    // this return comes before the saveSession call at the end of the method.
                    if (maxLogins != 0 && (trm.getNumberOfEntries(appctx, waiter.getPerson(appctx)) >= maxLogins || trm.hasServiceEnd(appctx, waiter.getPerson(appctx)))) {
                        session.setWaiter(null);
                        session.setMasterWaiter(null);
                        if (maxLogins != 0) {
                            Result res = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                            res.setAmadeusCode(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_MAXLOGINS.toString());
                            res.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_MAXLOGINS.getLongText(appctx.getLocale(), command.getId()));

                            res.setParams(new Object[] { "" + waiter.getNumber(), "MaxLoginsExceeded" });
                            return new Result[] { res };
                        }
                    }else {
                        // Recording starts only when the limit check passes or no limit is set.
                        trm.startRecording(appctx, waiter.getPerson(appctx));

                        // Updating drinkdispenserdisplays
                        DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao");
                        // Every terminal is read so that each drink dispenser with a live session
                        // learns which waiter just logged in.
                        Terminal[] terminals = (Terminal[]) dao.readAll(appctx, null);
                        for (Terminal t : terminals) {
                            if (t.getTerminalType().isDrinkDispenser()) {
                                AmadeusSession drinkdispenserSession = AmadeusSessionManagerImpl.getInstance().getSession(appctx, t);
                                if (drinkdispenserSession != null) {
                                    Map<String, Object> params = new HashMap<String, Object>();
                                    params.put("waiter", String.valueOf(waiter.getNumber()));
                                    // The push targets the dispenser by its terminal number as a
                                    // string. It carries the waiter number under the "waiter" key
                                    // and uses the dispenser's global ACF.
                                    SimplePushMessage msg = new SimplePushMessage(command == null ? null : command.getMessageId(), appctx.getOrganizationId(), Actions.OPENWAITER, Subjects.DRINKDISPENSER,
                                            t.getNumber() + "", params, t.getAcf(appctx).getGlobalAcf(), 0);
                                    PushRegistryImpl.getInstance().sendPushMessage(appctx, msg);
                                }

                            }
                        }
                        
                        // A blank or "0" LOGON_REPORT prints nothing. Otherwise the first four
                        // characters, the length of "FUNC", are dropped and the rest is the report
                        // id, so "FUNC7" prints report "7".
                        String nbr = StringUtils.trimToNull(session.getParameter(ParameterDefinition.WaiterRolePermissions.LOGON_REPORT.name()));
                        if (nbr != null && !"0".equals(nbr))
                            PrintReportHandler.getInstance().printReport(appctx, command, nbr.substring("FUNC".length()));
                    }
                }
            }
        } else { // Logout
            // In case of success, set params
            Waiter waiter = session.getWaiter();
            // Logout with a waiter present. Each mode decides between a full logout and a fallback
            // to the master waiter with a refresh.
            if (waiter != null) {
                switch (terminal.getWaiterLoginMode()) {

                // PIN logout clears both slots. When a master is stored, the reported waiter
                // number becomes the master's. For example, with M as master and A as waiter, the
                // params are M's number and "Logout", and the session ends with neither.
                case PIN:
                    if (session.getWaiter() != null) {

                        if (session.getMasterWaiter() != null) { // Another
                            // waiter
                            // authenticated

                            waiter = session.getMasterWaiter();
                            logoutMasterWaiter(appctx, session);
                        }
                        logoutWaiter(appctx, session);
                        action = "Logout";
                    } else {
                        action = "None";
                    }
                    break;
                // WAITER logout with a stored master hands the terminal back. Unless the override
                // flag is set, the master becomes the current waiter again; the master slot is
                // then cleared and the result is a refresh.
                case WAITER:
                    if (session.getWaiter() != null) {

                        if (session.getMasterWaiter() != null) { // Another
                            // waiter
                            // authenticated
                            if (!session.isMasterWaiterOverride()) {
                                loginWaiter(appctx, session, session.getMasterWaiter());
                                session.setMasterWaiterOverride(false);
                            }
                            logoutMasterWaiter(appctx, session);
                            action = "Refresh";
                        } else {

                            action = "Refresh";
                        }
                        // Runs for both WAITER outcomes, so the parameters match whoever is now
                        // the current waiter.
                        refreshWaiterParameters(appctx, terminal);
                    } else {
                        action = "None";
                    }
                    break;
                // FIX logout with a stored master returns the terminal to the master and reports
                // Logout. Without a master, it only refreshes parameters.
                case FIX:
                    if (session.getMasterWaiter() != null) { // Another waiter
                        // authenticated
                        if (!session.isMasterWaiterOverride()) {
                            loginWaiter(appctx, session, session.getMasterWaiter());
                            session.setMasterWaiterOverride(false);
                        }
                        logoutMasterWaiter(appctx, session);
                        action = "Logout";
                    } else {
                        refreshWaiterParameters(appctx, terminal);
                        action = "Refresh";
                    }
                    break;

                default:
                    break;
                }
                // Reports the waiter captured before the switch, which in PIN mode may be the
                // master waiter.
                result.setParams(new Object[] { "" + waiter.getNumber(), action });
            } else {
                action = "None";
                // With no waiter in the session there is nothing to change. The params use "--" in
                // place of a number, and the short logout text is used.
                result.setParams(new Object[] { "--", action });
                result.setAmadeusCode(CodeDefinition.TERMINAL_INIT_LOGOUT.toString());
                result.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_LOGOUT.getShortText(appctx.getLocale()));
            }

            // Set the correct User Feedback; either refresh OR logout.
            if ("Refresh".equals(action)) {
                // Overrides any code set above when the mode branch chose a refresh.
                result.setAmadeusCode(CodeDefinition.TERMINAL_INIT_REFRESH.toString());
                result.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_REFRESH.getLongText(appctx.getLocale()));
            }

            else if ("Logout".equals(action)) {
                // Logout message names the waiter captured for the params.
                result.setAmadeusCode(CodeDefinition.TERMINAL_INIT_LOGOUT.toString());
                result.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_LOGOUT.getLongText(appctx.getLocale(), waiter.getName()));
            }
        }

        // Restore the fixed waiter of the terminal after a refresh or logout
        if (("Refresh".equals(action) || "Logout".equals(action)) && (session.getWaiter() == null || session.getTerminal().getWaiterLoginMode() == WaiterLoginMode.FIX)) {
            terminal = session.getTerminal();
            appctx.getPersistencySession().refresh(terminal);
            if (terminal.getWaiterLoginMode() == WaiterLoginMode.FIX) {
                session.setWaiter(terminal.getWaiter());
            }
        }

        // The site is re-derived from the session's current state and stored. It is then saved
        // with every other change in this method's final save.
        session.setSite(session.getSite(appctx));
        AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
        asm.saveSession(appctx, session);
        return new Result[] { result };
    }

    /**
     * Refreshes the waiter parameters in the session.
     * 
     * This can be used to update the parameters without logging waiter out
     */

    private AmadeusSession refreshWaiterParameters(ApplicationContext appctx, Terminal terminal) {
        // Works on the session the manager holds for the terminal, which is not necessarily the
        // caller's object. It reloads that session's waiter parameters and saves it.
        AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
        AmadeusSession session = asm.getSession(appctx, terminal);
        session.refreshWaiterParameters(appctx);
        asm.saveSession(appctx, session);

        // The session is registered in the context only when nothing is stored under the key, so
        // an existing registration is left untouched.
        if (appctx.getObject("AMADEUS_SESSION") == null) {
            appctx.unregisterObject("AMADEUS_SESSION");
            appctx.registerObject("AMADEUS_SESSION", session);
        }
        return session;
    }

    /**
     * Reloads the session through the persistency session first, then clears waiter, override site
     * and table. It saves straight away; the master waiter slot is not touched.
     */
    public void logoutWaiter(ApplicationContext appctx, AmadeusSession session) {
        appctx.getPersistencySession().refresh(session);
        session.setWaiter(null);
        session.setOverrideSite(null);
        session.setTable(null);
        AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
        asm.saveSession(appctx, session);
    }

    /**
     * Logs a master waiter out.
     * 
     * @param appctx
     *            the application context.
     * @param session
     *            the current session.
     */
    public void logoutMasterWaiter(ApplicationContext appctx, AmadeusSession session) {
        // Clears only the master slot and saves; the current waiter stays logged in.
        session.setMasterWaiter(null);
        AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
        asm.saveSession(appctx, session);
    }

    /**
     * Logs a waiter in.
     * 
     * @param appctx
     *            the application context.
     * @param session
     *            the current session.
     * @param waiter
     *            the waiter to log in.
     */
    private void loginWaiter(ApplicationContext appctx, AmadeusSession session, Waiter waiter) {
        // Only sets the field; the change is persisted when a caller later saves the session.
        session.setWaiter(waiter);
    }

    /**
     * Logs a master waiter in.
     * 
     * @param appctx
     *            the application context.
     * @param session
     *            the current session.
     * @param masterWaiter
     *            the waiter to log in.
     */
    private void loginMasterWaiter(ApplicationContext appctx, AmadeusSession session, Waiter masterWaiter) {
        // Only sets the field. Callers place the previous current waiter here before putting a new
        // waiter into the normal slot.
        session.setMasterWaiter(masterWaiter);
    }

    /**
     * Creates a new AmadeusSession.
     * 
     * @param appctx
     *            the application context.
     * @param waiter
     *            the waiter using the session.
     * @param terminal
     *            the terminal that initiated the session.
     */
    private void startNewAmadeusSession(ApplicationContext appctx, Waiter waiter, Terminal terminal) {
        // Looks for a session in this order: the context, then the manager by terminal. It creates
        // a new session only if both are empty.
        AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");

        // First check if the application context already holds an AmadeusSession.
        AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");

        // If no session is cached, look for an existing one in the application.
        if (session == null) {
            session = asm.getSession(appctx, terminal);
        }

        // If no session exists, create a new one. Otherwise update the existing one.
        if (session == null) {
            session = asm.newSession(appctx, terminal, waiter);
        } else {
            ((AmadeusSessionImpl) session).setWaiter(waiter);
        }

        // Saved before registering, so the registered object matches what the manager stores.
        asm.saveSession(appctx, session);

        // Finally register the session in the application context.
        appctx.registerObject("AMADEUS_SESSION", session);
    }

    /**
     * Terminates an amadeus session.
     * 
     * @param appctx
     *            the application context.
     * @param terminal
     *            the terminal to use.
     */
    private void terminateAmadeusSession(ApplicationContext appctx, Terminal terminal) {
        // Uses the context's session if present, otherwise the one the manager holds for the
        // terminal.
        AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");

        // First check if the application context already holds an AmadeusSession.
        AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");

        if (session == null) {
            session = asm.getSession(appctx, terminal);
        }

        // The context entry is removed before the manager terminates the session.
        appctx.unregisterObject("AMADEUS_SESSION");

        asm.terminateSession(appctx, session);
    }

    /**
     * Gets the {@link Waiter} entity with the given pin or number.
     * 
     * @param appctx
     *            the application context to use.
     * @param pin
     *            the pin or number of the waiter to request.
     * @param useNumber
     *            whether to look the waiter up by number first.
     * @return the waiter found. This method returns null if either the waiter doesn't exist or it isn't active.
     * @pre appctx != null
     * @pre pin != null
     */
    private Waiter getWaiter(ApplicationContext appctx, String pin, boolean useNumber) {
        // A numeric string such as "0042" becomes 42. Anything non-numeric, such as "12a", becomes
        // -1 and is only used for the number lookup.
        int id;
        try {
            id = Integer.parseInt(pin);
        } catch (NumberFormatException exc) {
            id = -1;
        }
        Waiter waiter = null;
        // The number lookup is tried only when requested. If it finds nothing, the raw string is
        // passed to the WaiterManager, so a number that matches no waiter is still tried as a PIN.
        if (useNumber) {
            waiter = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, id);
        }
        if (waiter == null) {
            WaiterManager wm = (WaiterManager) ApplicationController.getInstance().getBusinessService(appctx, "WaiterManager");
            waiter = wm.getWaiter(appctx, pin);
        }
        // An inactive waiter, a missing role or an inactive role all count as not found, so
        // callers see the same null as for an unknown pin.
        if (waiter == null || !waiter.isActive() || waiter.getWaiterRole() == null || !waiter.getWaiterRole().isActive()) {
            return null;
        }
        return waiter;
    }

}
