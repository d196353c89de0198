/*
 * Binds one client login (an ACF, a user or an organization number) to an organization id and runs
 * that client's command sequences as a single database transaction. It also serves push messages,
 * slips, macros and connection status. The static block triggers the one-time server clean-up when
 * the class is first loaded. Each initialize overload stores the organization id, and the ACF
 * overload also stores the ACF and its connection id; later calls build their application contexts
 * from these values. process(CommandSequence) keeps one context across its commands and runs each
 * one through the second process overload and the shared interpreter. It then commits or rolls
 * back, asks the interpreter for the status and starts any print or bill jobs the commands
 * registered, while close delegates to remove, which ends the connection and logs the ACF out.
 */
package amadeus.biz.session;

import amadeus.authentication.AuthenticationManager;
import amadeus.authentication.GlobalAcf;
import amadeus.authentication.GlobalAcfConnectionManager;
import amadeus.authentication.GlobalAcfConnectionStatus;
import amadeus.authentication.GlobalUser;
import amadeus.authentication.impl.AuthenticationManagerImpl;
import amadeus.authentication.impl.GlobalAcfConnectionManagerImpl;
import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.CommandFactory;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.Interpreter;
import amadeus.biz.interpreter.impl.AmadeusInterpreter;
import amadeus.biz.interpreter.impl.BillCommandHandler;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.ResultListImpl;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.biz.status.impl.StatusDamonManagerImpl;
import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.Macro;
import amadeus.branch.Terminal;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.slips.impl.SlipStateManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.Organization;
import amadeus.common.impl.ServerSettingManagerImpl;
import amadeus.i18n.Language;
import amadeus.tools.CommandLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public final class AsqlSession implements AsqlSessionRemote, AsqlSessionLocal



{

    static {
        // Runs when the class is first loaded; ServerCleanUpManager checks its own flag, so a
        // second call does no further work.
        ServerCleanUpManager.cleanUp();
    }

    /**
     * Key under which the terminal's AmadeusSession is registered in the application context;
     * process(CommandSequence) reads it back between commands and for the final status.
     */
    public static final String AMADEUS_SESSION = "AMADEUS_SESSION";

    /**
     * Set only by the ACF initialize overload, and stays null after the other two overloads.
     */
    private GlobalAcf          acf            = null;
    /**
     * Connection id returned by initializeConnection; getStatus and remove use it, and 0 means
     * none was stored.
     */
    private int                connectionId   = 0;
    /**
     * Put into every context built by getApplicationContext as "org_id", and used in the
     * close-business query of process.
     */
    private int                organizationId;

    @Override
    public boolean initialize(
        int organizationNumber) {

        // A context without session data is enough to look the organization up by number, and it
        // is closed before the result is checked.
        ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(null);

        Organization org = (Organization)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByNumber(appctx, organizationNumber);
        closeApplicationContext(appctx);

        // When no organization matches, organizationId keeps its previous value (0 on a new
        // object) and false is returned.
        if (org != null)
            organizationId = org.getId();

        return org != null;
    }

    @Override
    public boolean initialize(
        String sessionId,
        Language language,
        GlobalAcf acf) {

        this.organizationId = acf.getOrganizationId();

        // The stored ACF is the one the authentication manager returns for the given code, not the
        // argument itself; the connection, TAN and logout calls all use it.
        this.acf = AuthenticationManagerImpl.getInstance().getAcf(acf.getCode());

        // Must follow the assignment above, because the connection is registered for the stored
        // ACF.
        connectionId = GlobalAcfConnectionManagerImpl.getInstance().initializeConnection(this.acf);

        return true;
    }

    @Override
    public boolean invalidateOtherConnections() {
        // Uses the stored connection id and ACF, so the ACF initialize overload is expected to
        // have run first.
        GlobalAcfConnectionManagerImpl.getInstance().invalidateOtherConnections(connectionId, acf);
        return true;
    }

    @Override
    public boolean initialize(
        String sessionId,
        Language language,
        GlobalUser user) {

        // A user login keeps only the organization id; no ACF or connection is stored, so remove
        // skips the termination and the logout.
        this.organizationId = user.getOrganizationId();

        return true;
    }

    @Override
    public boolean close() {
        this.remove();
        return true;
    }

    /**
     * Builds a new context on every call, whose "org_id" property carries this session's
     * organization; callers close it with closeApplicationContext.
     */
    private ApplicationContext getApplicationContext() {
        Properties sessionData = new Properties();
        sessionData.put("org_id", Integer.toString(organizationId));

        return ApplicationController.getInstance().createApplicationContext(sessionData);
    }

    /**
     * Accepts null, so callers may pass a context that was never created.
     */
    private void closeApplicationContext(
        ApplicationContext appctx) {

        if (appctx != null) {
            ApplicationController.getInstance().closeApplicationContext(appctx);
        }
    }

    /**
     * Context shared by the commands of one process(CommandSequence) call; it is set to null after
     * a completed sequence and recreated when missing or when its persistence session is invalid.
     */
    private ApplicationContext     appctx      = null;

    /**
     * Bill print thread started by the previous sequence; the next sequence joins it before
     * touching any data.
     */
    private Thread                 billjob     = null;

    /**
     * Created on first use by getInterpreter and reused for every command of this session.
     */
    private Interpreter            interpreter = null;

    @Override
    public void requestNewTan() {
        ApplicationContext appctx = getApplicationContext();
        // Generating the TAN, storing it as pending and queuing the push message all happen in one
        // transaction, committed at the end.
        appctx.getPersistencySession().beginTransaction();

        AuthenticationManager am = (AuthenticationManager)ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager");
        String newTan = am.getTanForAcf(acf.getCode());
        am.setPendingTan(acf.getCode(), newTan);

        // The push carries the new TAN as its value, with subject ACF and action SET, and is
        // addressed to the ACF the authentication manager returns for the stored code.
        PushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.SET, Subjects.ACF, newTan, null, 0);
        pm.setRecipient(am.getAcf(acf.getCode()));

        PushRegistry pr = PushRegistryImpl.getInstance();
        pr.sendPushMessage(appctx, pm);

        appctx.getPersistencySession().commitTransaction();

        closeApplicationContext(appctx);
    }

    @Override
    public ResultList process(

        CommandSequence commandSequence) {

        // The bill's print thread of the sequence before signs the table's rows in its own
        // session: this sequence works on them once the thread has saved them.
        try {
            // An interrupted join is swallowed, and the sequence carries on without waiting any
            // further.
            if (this.billjob != null)
                this.billjob.join();
        } catch (InterruptedException exc) {
        }

        ResultList results = new ResultListImpl();

        Command[] commands = commandSequence.getCommandSequence();

        // A context left over from an earlier call is reused only while its persistence session is
        // still valid; otherwise a new one is built.
        if (this.appctx == null || this.appctx.getPersistencySession() == null || !this.appctx.getPersistencySession().isValid())
            this.appctx = this.getApplicationContext();

        // Lets command handlers see how many commands the sequence holds.
        this.appctx.registerObject("commands", commandSequence.getCommandSequence().length);

        // The whole sequence runs in one raw JDBC transaction, which is ended below by commit or
        // rollback depending on the collected severity.
        this.appctx.getPersistencySession().executeJdbcCommand("begin;");

        boolean first = true;

        // Long.MAX_VALUE means no id has been seen yet. Until a processed command's params hold
        // "previousid", the value is taken from there; afterwards it is written into each later
        // command's params once that command has run. For example, 42 from command 1 ends up in
        // commands 2 and 3.
        long previousid = Long.MAX_VALUE;

        // Code definition of the last warning, taken from the last result of the warning command;
        // it later overwrites the code and message of the final result.
        CodeDefinition warnState = null;

        try {
            for (Command cmd : commands) {

                Date start = new Date();

                // Before each command except the first, the registered session and its table are
                // reloaded, so the command sees what earlier commands wrote in the same
                // transaction.
                if (!first) {

                    AmadeusSession session = (AmadeusSession)this.appctx.getObject(AsqlSession.AMADEUS_SESSION);

                    if (session != null) {
                        if (session.getTable() != null) {
                            this.appctx.getPersistencySession().refresh(session.getTable());

                            session.getTable().getDataFromDB(this.appctx);
                        }

                        this.appctx.getPersistencySession().refresh(session);
                    }
                }

                ResultList resultsForCmd = this.process(this.appctx, cmd);

                results.addAll(resultsForCmd);

                if (previousid == Long.MAX_VALUE) {
                    if (cmd.getParams().containsKey("previousid"))
                        previousid = (Long)cmd.getParams().get("previousid");
                }
                else {
                    cmd.getParams().put("previousid", previousid);
                }

                // Pings are not logged; other entries read like "*** d7 SUBJECT/ACTION/id
                // Execution", leaving out the device part and the id part when they are absent.
                if (cmd.getAction() != Actions.PING)
                    CommandLogger.getInstance().log(start, "*** " + (cmd.getDeviceId() != null ? "d" + cmd.getDeviceId() : "") + " " + cmd.getSubject() + "/" + cmd.getAction() + (StringUtils.trimToNull(cmd.getId()) != null ? "/" + cmd.getId() : "") + " Execution", new Date(), "");

                first = false;

                // Once the collected results report FAIL, the remaining commands are not run and
                // the transaction is rolled back below.
                if (results.getSeverity() == Severity.FAIL)

                    break;

                if (results.getSeverity() == Severity.WARN) {

                    try {
                        // The last result's Amadeus code is parsed as a long; a parse or lookup
                        // exception only prints its trace and keeps the earlier warning state.
                        warnState = CodeDefinition.get(Long.valueOf(resultsForCmd.get(resultsForCmd.size() - 1).getAmadeusCode()));
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        } catch (Exception exc) {

            // An exception from any command adds one FAIL result carrying the exception message,
            // which leads to the rollback below.
            exc.printStackTrace();

            Result sr = new SimpleResult("", Severity.FAIL, Code.UNKNOWN_ERROR, Subjects.UNKNOWN, Actions.UNKNOWN);

            sr.setAmadeusCode(CodeDefinition.UNKNOWN.toString());

            sr.setAmadeusMessage(exc.getMessage());

            sr.setParams(new Object[]{exc.getMessage()});

            results.add(sr);

        }

        try {
            if (results.getSeverity() == Severity.FAIL) {

                this.appctx.getPersistencySession().executeJdbcCommand("rollback;");

            } else {

                this.appctx.getPersistencySession().executeJdbcCommand("commit;");

                try {
                    // Flush errors after the commit are ignored.
                    appctx.getPersistencySession().flush();
                } catch (Exception e) {
                }
            }
        } catch (Exception exc) {

            // If the commit or rollback itself throws, the context is closed and only a single
            // UNKNOWN_ERROR result is returned; the gathered results, the status and the print
            // jobs are dropped.
            ApplicationController.getInstance().getEasyLogger().fatal(exc, appctx.getOrganization());

            exc.printStackTrace();

            closeApplicationContext(appctx);

            Result sr = new SimpleResult("", Severity.FAIL, Code.UNKNOWN_ERROR, Subjects.UNKNOWN, Actions.UNKNOWN);

            sr.setAmadeusCode(CodeDefinition.UNKNOWN.toString());

            sr.setAmadeusMessage(exc.getMessage());

            sr.setParams(new Object[]{exc.getMessage()});

            ResultList r = new ResultListImpl();

            r.add(sr);

            return r;
        }

        // When the sequence holds commands, the status for the last command is appended; an empty
        // sequence takes the branch at the end of the method instead.
        if (commands.length > 0) {

            AmadeusSession session = (AmadeusSession)this.appctx.getObject(AsqlSession.AMADEUS_SESSION);

            Command lastcommand = commands[commands.length - 1];

            // Sequence-level params are merged into the last command so that the status step sees
            // them.
            lastcommand.getParams().putAll(commandSequence.getParams());

            Interpreter ai = this.getInterpreter(lastcommand);

            if (lastcommand.getAction() != Actions.PING) {

                // The last warning's code and its long text in the context locale replace those of
                // the final result in the list.
                if (warnState != null) {
                    results.get(results.size() - 1).setAmadeusCode(warnState.toString());
                    results.get(results.size() - 1).setAmadeusMessage(warnState.getLongText(appctx.getLocale(), new Object[0]));
                }

                // A non-ping sequence that produced no result gets a single UNKNOWN_COMMAND
                // failure with result id "0".
                if (results.isEmpty()) {

                    Result sr = new SimpleResult("0", Severity.FAIL, Code.UNKNOWN_COMMAND, Subjects.UNKNOWN, Actions.UNKNOWN);

                    sr.setAmadeusCode(CodeDefinition.UNKNOWN_COMMAND.toString());

                    sr.setAmadeusMessage(CodeDefinition.UNKNOWN_COMMAND.getLongText(appctx.getLocale(), new Object[0]));

                    sr.setParams(new Object[]{null});

                    results.add(sr);
                }

                // When no command registered a session, it is looked up from the last command's
                // device id; an unparsable id falls back to 0. Organization 1 (no organization in
                // use, as for the help texts) has no terminals.
                if (session == null && this.appctx.getOrganizationId() != 1) {

                    String deviceid = lastcommand.getDeviceId();

                    int id = 0;
                    try {
                        if (null != deviceid)
                            id = Integer.parseInt(deviceid);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }

                    Terminal t = (Terminal)TerminalDao.getInstance().read(this.appctx, id);

                    if (t != null) {

                        AmadeusSessionManager asm = (AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");

                        session = asm.getSession(appctx, t);
                    }
                }

                // The interpreter appends its status to the results; the session may still be null
                // when no terminal was found.
                ai.getStatus(this.appctx, session, lastcommand, results);

            }

            // Registration checks and thread starts for print jobs happen under the context's
            // lock.
            synchronized (appctx) {

                if (this.appctx.getObject("printjob") != null) {

                    // Pending changes are flushed before the print threads start, so the threads
                    // work on the saved rows.
                    appctx.getPersistencySession().flush();

                    ArrayList<Thread> printjobs = (ArrayList<Thread>)this.appctx.getObject("printjob");

                    this.appctx.unregisterObject("printjob");

                    for (Thread printjob : printjobs)

                        printjob.start();
                }

                if (this.appctx.getObject("billjob") != null) {

                    BillCommandHandler.BillPrintThread printjob = (BillCommandHandler.BillPrintThread)this.appctx.getObject("billjob");

                    // An archive bill job is started without a prior flush.
                    if (!printjob.isArchive())

                        appctx.getPersistencySession().flush();

                    this.appctx.unregisterObject("billjob");

                    printjob.start();

                    // Kept so that the next process call can join this thread before it starts.
                    this.billjob = printjob;
                }
            }

            // After a completed sequence the context is closed and cleared, so the next call
            // builds a new one.
            this.closeApplicationContext(appctx);

            this.appctx = null;

            return results;
        }

        // For an empty sequence, a command holding only the sequence params is built, just so the
        // interpreter can add its status to a single UNKNOWN failure.
        Command lastcommand = CommandFactory.getInstance().getCommand(null, null, null, commandSequence.getParams());

        Result sr = new SimpleResult("", Severity.FAIL, Code.UNKNOWN_COMMAND, Subjects.UNKNOWN, Actions.UNKNOWN);

        sr.setAmadeusCode(CodeDefinition.UNKNOWN.toString());

        sr.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[0]));

        sr.setParams(new Object[]{null});

        ResultList r = new ResultListImpl();

        r.add(sr);

        AmadeusSession session = (AmadeusSession)this.appctx.getObject(AsqlSession.AMADEUS_SESSION);

        this.getInterpreter(lastcommand).getStatus(appctx, session, lastcommand, r);

        return r;
    }

// Bearbeitet ein ASQL-Kommando

    @Override
    public ResultList process(ApplicationContext appctx, Command command) {


        // The organization's close-business flag is read for each command; "Y" refuses the command
        // with CLOSE_BUSINESS_ACTIVE before any session lookup. ServerCleanUpManager resets every
        // flag to "N" at start-up.
        List<List<Object>> list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT closebusiness_active FROM amadeus.Organizations WHERE id = " + organizationId + ";");

        if ("Y".equals(list.get(0).get(0))) {

            Result result = new SimpleResult(command.getId(),
                                             Severity.FAIL,
                                             Code.INVALID_SESSION,
                                             command.getSubject(),
                                             command.getAction());
            result.setAmadeusCode(CodeDefinition.CLOSE_BUSINESS_ACTIVE.toString());
            result.setAmadeusMessage(CodeDefinition.CLOSE_BUSINESS_ACTIVE.getLongText(appctx.getLocale(), new Object[0]));
            result.setParams(new Object[]{});
            ResultList rl = new ResultListImpl();
            rl.add(result);
            return rl;
        }

        // Session ermitteln

        AmadeusSessionManager asm = (AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");

        // A command with a device id binds that terminal's session under AMADEUS_SESSION. A
        // non-numeric id throws NumberFormatException before the try below, so it reaches the
        // caller's handler.
        if (command.getDeviceId() != null) {
            DataAccessObject tdao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao");
            Terminal terminal = (Terminal)tdao.readByNumber(appctx, Integer.parseInt(command.getDeviceId()));
            AmadeusSession session = asm.getSession(appctx, terminal);
            if (session != null)
                appctx.registerObject(AsqlSession.AMADEUS_SESSION, session);
        }

        // Kommando interpretieren und Sitzung veraendern

        try {

            long start = System.currentTimeMillis();

            // Interpreter exceptions are logged as fatal and turned into one UNKNOWN_ERROR result
            // carrying the command's id and the exception message.
            ResultList results = this.getInterpreter(command).interpret(appctx, command);

            System.out.println("Interpreting command: [" + command + "] took: " + (System.currentTimeMillis() - start) + "ms");

            return results;

        } catch (Exception exc) {

            ApplicationController.getInstance().getEasyLogger().fatal(exc, appctx.getOrganization());

            Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_ERROR, Subjects.UNKNOWN, Actions.UNKNOWN);

            sr.setAmadeusCode(CodeDefinition.UNKNOWN.toString());

            sr.setAmadeusMessage(exc.getMessage());

            sr.setParams(new Object[]{exc.getMessage()});

            ResultList results = new ResultListImpl();
            results.add(sr);
            return results;
        }

    }

    /**
     * Returns the same AmadeusInterpreter on every call, creating it on first use.
     */
    private Interpreter getInterpreter(
        Command command) {

        if (null != this.interpreter) {
            return this.interpreter;
        }

        this.interpreter = new AmadeusInterpreter();
        return this.interpreter;

    }

    /**
     * Closes any kept context, then ends the stored connection and logs the ACF out; each step
     * checks what was stored, so it works after any initialize overload.
     */
    public void remove() {
        this.closeApplicationContext(this.appctx);
        // A connection id of 0 means no connection was stored (the ACF initialize was never
        // called or its insert failed), so there is no connection to terminate.
        if (this.connectionId != 0) {
            GlobalAcfConnectionManagerImpl.getInstance().terminateConnection(connectionId, acf);
        }
        if (this.acf != null)
            AuthenticationManagerImpl.getInstance().logoutAcf(acf);
    }

    @Override
    public PushMessage getNextPushMessage(GlobalAcf acf) {


        PushMessage pm = null;
        ApplicationContext appctx = null;

        try {
            appctx = this.getApplicationContext();

            PushRegistry pr = (PushRegistry)ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
            // The lookup runs in a transaction that the finally block commits, whichever return is
            // taken.
            appctx.getPersistencySession().beginTransaction();

            pm = pr.getNextPushMessage(appctx, this.acf);

            //returning most common case
            if (pm == null)
                return null;

            // Only BON PRINT messages whose id parses as an organization printer number reach the
            // printer check; all other messages are returned unchanged.
            if (pm.getSubject() != Subjects.BON)
                return pm;

            if (pm.getAction() != Actions.PRINT)
                return pm;

            int orgPrnr;
            try {
                orgPrnr = new Integer(pm.getId()).intValue();
            } catch (NumberFormatException e) {
                return pm;
            }

            // check if a logical printer is available , so that a printjob can be done
            if (StatusDamonManagerImpl.getInstance().checkprinter(acf.getOrganizationId(), orgPrnr)) { // printer is available -> use
                return pm;
            } else { // printer is not available search for a logical printer
                PushMessage newp = StatusDamonManagerImpl.getInstance().getUpdatedSlipforPrint(appctx, acf.getOrganizationId(), orgPrnr, pm, acf); // get a new pushmessage with an updated printer
                if (newp != null) {
                    repushPushMessage(newp);
                    return null;
                } else
                    return pm;
            }
        } finally {
            appctx.getPersistencySession().commitTransaction();
            closeApplicationContext(appctx);
        }

    }

    @Override
    public void setSlip2Send(String slipId, Actions actions, int zcount, Date buDate) {
        ApplicationContext appctx = this.getApplicationContext();

        // Only PRINT sends the slip to the printer, in its own transaction.
        if (actions == Actions.PRINT) {


            appctx.getPersistencySession().beginTransaction();
            SlipStateManagerImpl.getInstance().sendnow2Printer(appctx, slipId, buDate, zcount);
            appctx.getPersistencySession().commitTransaction();
            closeApplicationContext(appctx);

        }
    }

    @Override
    public void repushPushMessage(PushMessage message) {
        ApplicationContext appctx = null;

        appctx = this.getApplicationContext();

        appctx.getPersistencySession().beginTransaction();
        PushRegistry pr = (PushRegistry)ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
        pr.sendPushMessage(appctx, message);
        appctx.getPersistencySession().commitTransaction();

        closeApplicationContext(appctx);
    }

    @Override
    public GlobalAcfConnectionStatus getStatus() {

        // Any value in the SERVER_STATUS setting reports CLOSE without checking the connection.
        if (ServerSettingManagerImpl.getInstance().getServerSetting("SERVER_STATUS").getValue() != null)

            return GlobalAcfConnectionStatus.CLOSE;

        ApplicationContext appctx = this.getApplicationContext();
        // Asks for the state of the connection id stored by the ACF initialize overload, which is
        // 0 when none was stored.
        GlobalAcfConnectionStatus status = ((GlobalAcfConnectionManager)ApplicationController.getInstance().getBusinessService(appctx, "GlobalAcfConnectionManager")).getStatusOfConnection(appctx, this.connectionId);
        this.closeApplicationContext(appctx);
        return status;
    }

    @Override
    public boolean ping() {
        return true;
    }

    @Override
    public String getMacro(int macroNumber, Object[] params) {
        ApplicationContext appctx = this.getApplicationContext();
        Macro macro = (Macro)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MacroDao")).readByNumber(appctx, macroNumber);
        closeApplicationContext(appctx);
        // An unknown macro number returns null; otherwise the macro text is returned with the
        // given parameters applied.
        if (macro == null)
            return null;
        return macro.applyParameters(params);
    }
}
