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

/**
 * Session which processes command sequences for an ACF or user connection.
 */
public final class AsqlSession implements AsqlSessionRemote, AsqlSessionLocal {
    /**
     * Identifier for amadeus session.
     */
    public static final String AMADEUS_SESSION = "AMADEUS_SESSION";

    /**
     * Global ACF object of user.
     */
    private GlobalAcf acf = null;

    /**
     * Identifier of user connection.
     */
    private int connectionId = 0;

    /**
     * ID of organization where the session is set to.
     */
    private int organizationId;

    /**
     * Creates a session to a given organization identified by its business number.
     * @param organizationNumber the business number of the organization
     * @return <code>true</code> if organization was found by its number
     */
    public boolean initialize(int organizationNumber) {
        ApplicationContext appctx = ApplicationController.getInstance()
                .createApplicationContext(null);

        DataAccessObject dao = (DataAccessObject) ApplicationController
                .getInstance().getBusinessService(appctx, "OrganizationDao");
        Organization org = (Organization) dao.readByNumber(appctx,
                organizationNumber);
        closeApplicationContext(appctx);
        if (org != null) {
            this.organizationId = org.getId();
        }
        return org != null;
    }

    /**
     * Initializes the session with GlobalACF object and also connects the user
     * to the system.
     * @param sessionId the id of the session (not used)
     * @param language the language of the session (not used)
     * @param acf the GlobalACF object which is to be initialized
     * @return <code>true</code> if successful
     */
    public boolean initialize(String sessionId, Language language, GlobalAcf acf) {
        // The ACF is looked up again by its code, so this session holds the instance kept by the
        // authentication manager rather than the argument.
        this.organizationId = acf.getOrganizationId();
        this.acf = AuthenticationManagerImpl.getInstance().getAcf(acf.getCode());
        this.connectionId  = GlobalAcfConnectionManagerImpl.getInstance().initializeConnection(this.acf);

        return true;
    }

    /**
     * Invalidates all existing connections of the initialized ACF object
     * (except from the current connection).
     * @return <code>true</code> if successful
     */
    public boolean invalidateOtherConnections() {

        GlobalAcfConnectionManagerImpl.getInstance().invalidateOtherConnections(this.connectionId, acf);

        return true;
    }

    /**
     * Initializes the session with GlobalUser Object.
     * this may be used to call non deamon (non ACF) methods.
     * @param sessionId the id of the session (not used)
     * @param language the language of the session (not used)
     * @param user the GlobalUser object which is to be initialized
     * @return <code>true</code> if successful
     */
    public boolean initialize(String sessionId, Language language, GlobalUser user) {
        this.organizationId = user.getOrganizationId();

        return true;
    }

    /**
     * Tries to close the session.
     * @return <code>true</code> if successful
     */
    public boolean close() {
        this.remove();

        return true;
    }

    /**
     * Creates and returns a new ApplicationContext.
     * @return the created ApplicationContext
     */
    private ApplicationContext getApplicationContext() {
        Properties sessionData = new Properties();
        sessionData.put("org_id", Integer.toString(this.organizationId));
        ApplicationContext appctx = ApplicationController.getInstance()
        		.createApplicationContext(sessionData);
        return appctx;
    }

    /**
     * Closes an ApplicationContext.
     * @param appctx the ApplicationContext which is to be closed
     */
    private void closeApplicationContext(ApplicationContext appctx) {
        if (appctx != null) {
            ApplicationController.getInstance().closeApplicationContext(appctx);;
        }
    }

    /**
     * The current ApplicationContext.
     */
    private ApplicationContext appctx = null;

    /**
     * The interpreter which is used to interprete a command.
     */
    private Interpreter interpreter = null;

    /**
     * cleanup shm etc. upon singleton load.
     */
    static {
        ServerCleanUpManager.cleanUp();
    }

    @Override
    public void requestNewTan() {
        ApplicationContext appctx = getApplicationContext();
        // TAN generation, storing it as pending and pushing it to the ACF share one transaction;
        // an exception on the way skips the commit and the close.
        appctx.getPersistencySession().beginTransaction();
        AuthenticationManager am = (AuthenticationManager) ApplicationController
                .getInstance().getBusinessService(appctx,"AuthenticationManager");
        String newTan = am.getTanForAcf(this.acf.getCode());
        am.setPendingTan(this.acf.getCode(), newTan);
        PushMessage pm = new SimplePushMessage(null, appctx
                .getOrganizationId(), Actions.SET, Subjects.ACF, newTan, null,
                0);
        pm.setRecipient(am.getAcf(this.acf.getCode()));
        PushRegistry pr = PushRegistryImpl.getInstance();
        pr.sendPushMessage(appctx, pm);
        appctx.getPersistencySession().commitTransaction();
        closeApplicationContext(appctx);
    }

    /**
     * Executes a list of commands.
     * @param commandSequence the list of commands
     * @return The result of the command execution.
     */
	public ResultList process(CommandSequence commandSequence) {     
        ResultList results = new ResultListImpl();
        Command[] commands = commandSequence.getCommandSequence();
        if (appctx == null
        		|| appctx.getPersistencySession() == null
        		|| !appctx.getPersistencySession().isValid()) {
        	appctx = this.getApplicationContext();
        }
        appctx.registerObject("commands", commandSequence
                .getCommandSequence().length);
        // A raw JDBC "begin;" opens one transaction for the whole sequence, so a FAIL from any
        // command rolls back every command run before it.
        appctx.getPersistencySession().executeJdbcCommand("begin;");
        boolean first = true;
        // For multiple commands always the last command is available,
        // unfortunately the last may reset the command id on fail, but
        // this so far then is the application internal job.
        // if a command was sent, remember its id.
        long previousid = Long.MAX_VALUE;
        CodeDefinition warnState = null;
        
        try {
            // execute all commands in the sequence
            for (Command cmd : commands) {
                Date start = new Date();

                // From the second command on, the session and its table are reloaded from the
                // database so each command sees what the earlier ones wrote in this transaction.
                if (!first) {
                    AmadeusSession session = (AmadeusSession) appctx.getObject(AMADEUS_SESSION);
                    if (session != null) {
                        if (session.getTable() != null) {
                            appctx.getPersistencySession().refresh(session.getTable());
                            session.getTable().getDataFromDB(appctx);
                        }
                        appctx.getPersistencySession().refresh(session);
                    }
                }

                // execute command
                ResultList resultsForCmd = this.process(appctx, cmd);
                results.addAll(resultsForCmd);

                // The first command carrying a "previousid" fixes the value; every later command
                // gets that same id written into its params, overwriting its own.
                if (previousid == Long.MAX_VALUE) {
                    if (cmd.getParams().containsKey("previousid"))
                        previousid = ((Long)cmd.getParams().get("previousid")).longValue();
                } else 
                    cmd.getParams().put("previousid", new Long(previousid));
                
                // log command in database - time measurement
                if(cmd.getAction() != Actions.PING){
	                CommandLogger.getInstance().log(
	                        start,
	                        "*** " + (cmd.getDeviceId() != null ? "d" + cmd.getDeviceId() : "")
	                        	+ " " + cmd.getSubject() + "/" + cmd.getAction()
	                        	+ (StringUtils.trimToNull(cmd.getId()) != null ? "/" + cmd.getId() :"")
	                        	+ " Execution", new Date(), "");
                }
                first = false;
                // Severity is read from the accumulated list, so one failed command stops the loop
                // and later commands never run.
                if (results.getSeverity() == Severity.FAIL) {
                	break;
                } else if(results.getSeverity() == Severity.WARN) {
                	try {
                		// Only the last result of a WARN command is read; its amadeus code is
                		// parsed as a long, and a code that does not parse leaves the earlier
                		// warnState unchanged.
                		warnState = CodeDefinition.get(Long.valueOf(((Result) resultsForCmd.get(resultsForCmd.size()-1)).getAmadeusCode()));
                	} catch(Exception exc) {
                		exc.printStackTrace();
                	}
                }
            }
            
        } catch (Exception exc) {
            exc.printStackTrace();
            Result sr = new SimpleResult("", Severity.FAIL, Code.UNKNOWN_ERROR,
                    Subjects.UNKNOWN, Actions.UNKNOWN);
            sr.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            sr.setAmadeusMessage(exc.getMessage());
            sr.setParams(new Object[] {exc.getMessage()});
            results.add(sr);

        }
        try {
	        // Any FAIL result, including one added by the catch above, rolls back the whole
	        // sequence.
	        if (results.getSeverity() == Severity.FAIL) {
                    appctx.getPersistencySession().executeJdbcCommand("rollback;");
	        } else {
	        	appctx.getPersistencySession().executeJdbcCommand("commit;");
                        try {
                            // A failure to flush after commit is ignored, so the results still
                            // report success.
                            appctx.getPersistencySession().flush();
                        } catch (Exception e) {

                        }
	        }
        } catch (Exception exc) {
            ApplicationController.getInstance().getEasyLogger().fatal(exc, appctx.getOrganization());
            exc.printStackTrace();
            // The context is closed here but the field keeps pointing at it; the next call
            // replaces it only if its persistency session is reported invalid.
            this.closeApplicationContext(appctx);
            Result sr = new SimpleResult("", Severity.FAIL, Code.UNKNOWN_ERROR,
                    Subjects.UNKNOWN, Actions.UNKNOWN);
            sr.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            sr.setAmadeusMessage(exc.getMessage());
            sr.setParams(new Object[] {exc.getMessage()});
            ResultList r = new ResultListImpl();
            r.add(sr);
            return r;
        }
        if (commands.length > 0) {
            AmadeusSession session = (AmadeusSession) appctx.getObject(AMADEUS_SESSION);
            Command lastcommand = commands[commands.length - 1];
            // Sequence-level params are merged into the last command and overwrite keys of the
            // same name before status is built from it.
            lastcommand.getParams().putAll(commandSequence.getParams());
            Interpreter ai = this.getInterpreter(lastcommand);
            if(lastcommand.getAction() != Actions.PING) {
				// A warning seen earlier in the sequence replaces the code and message of the last
				// result, so the warning wins over the last command's own code.
				if (warnState != null) {
					((Result) results.get(results.size() - 1)).setAmadeusCode(warnState.toString());
					((Result) results.get(results.size() - 1)).setAmadeusMessage(warnState.getLongText(appctx.getLocale(), new Object[]{}));
				}
	            if (results.isEmpty()) {
	            	Result sr = new SimpleResult("0", 
	            			Severity.FAIL,
	            			Code.UNKNOWN_COMMAND,
	                        Subjects.UNKNOWN, Actions.UNKNOWN);
	                sr.setAmadeusCode(CodeDefinition.UNKNOWN_COMMAND.toString());
	                sr.setAmadeusMessage(CodeDefinition.UNKNOWN_COMMAND.getLongText(appctx.getLocale(), new Object[] {}));
	                sr.setParams(new Object[] { null });
	                results.add(sr);
	            }
	            // With no session registered by the commands, the device id of the last command is
	            // used to find the terminal; a null or non-numeric id reads terminal 0.
	            if(session == null){
	            	String deviceid = lastcommand.getDeviceId();
	            	int id = 0;
		            try{		            	
		            	if(null==deviceid)
		            		id = 0;
		            	else
		            		id = Integer.parseInt(deviceid);
		            }catch(NumberFormatException ex){
		            	ex.printStackTrace();
		            }
	            	Terminal t = (Terminal) TerminalDao.getInstance().read(appctx, id);
	            	if(t!=null){
	            	    AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance()
	            	            .getBusinessService(appctx, "AmadeusSessionManager");
	            	    session = asm.getSession(appctx, t);
	            	}
	            }

	            ai.getStatus(appctx, session, lastcommand, results);
            }
            // Print jobs are started only after the commit and a flush, so the print threads read
            // committed data; each job is removed from the context first so it starts once.
            synchronized (this.appctx){
            	if((ArrayList<?>)this.appctx.getObject("printjob")!=null){
            		this.appctx.getPersistencySession().flush();
            		ArrayList<Thread> printjobs=(ArrayList<Thread>)this.appctx.getObject("printjob");
            		this.appctx.unregisterObject("printjob");
            		for(Thread printjob:printjobs){
            			printjob.start();
            		}

            	}
            	
            	//for DELAY PRINT
            	if((BillCommandHandler.BillPrintThread)this.appctx.getObject("billjob")!=null){
            		BillCommandHandler.BillPrintThread printjob=(BillCommandHandler.BillPrintThread)this.appctx.getObject("billjob");

            		// Archive bill jobs skip the flush before the thread starts.
            		if(!printjob.isArchive()){
                		this.appctx.getPersistencySession().flush();
            		}            		
            		this.appctx.unregisterObject("billjob");
                    printjob.start();
            		
            	}
            }
            // The context belongs to a single sequence; clearing the field makes the next call
            // create a fresh one.
            this.closeApplicationContext(appctx);
            this.appctx = null;

            return results;
        } else {
            // An empty sequence still gets a status from a command built only from the sequence
            // params, returned with one FAIL result; the context stays open and stays in the
            // field.
            Command lastcommand = CommandFactory.getInstance().getCommand(
                    null, null, null,
                    commandSequence.getParams());

            Result sr = new SimpleResult("", Severity.FAIL, Code.UNKNOWN_COMMAND,
                    Subjects.UNKNOWN, Actions.UNKNOWN);
            sr.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            sr.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[] {}));
            sr.setParams(new Object[] { null });
            ResultList r = new ResultListImpl();
            r.add(sr);
            
            AmadeusSession session = (AmadeusSession) appctx.getObject(AMADEUS_SESSION);
            this.getInterpreter(lastcommand).getStatus(appctx, session, lastcommand, r);
            
            return r;
        }
    }

    /**
     * Processes a single command.
     * @param command the command to be executed.
     * @return The result of the command execution.
     */
    public ResultList process(ApplicationContext appctx, Command command) {
    	// The organization id is concatenated straight into the SQL; exactly one row is expected,
    	// and no row makes get(0) throw.
    	List<List<Object>> list = appctx.getPersistencySession()
    			.executeJdbcQueryArray("SELECT closebusiness_active FROM amadeus.Organizations WHERE id = " + this.organizationId + ";");

    	// While close-business is active every command is refused before it is interpreted.
    	if ("Y".equals(list.get(0).get(0))) {
    		Result result = new SimpleResult(command.getId(),
	    				   Severity.FAIL,
	    				   Code.INVALID_SESSION, 
	    				   command.getSubject(), 
	    				   command.getAction());
            result.setAmadeusCode(CodeDefinition.CLOSE_BUSINESS_ACTIVE.toString());
            result.setAmadeusMessage(CodeDefinition.CLOSE_BUSINESS_ACTIVE.getLongText(appctx.getLocale(), new Object[] {}));
            result.setParams(new Object[] {});
	        
	        ResultList rl = new ResultListImpl();
	        rl.add(result);
	        return rl;
    	}
        AmadeusSession session = null;        
        AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
        // A device id must parse as an int, otherwise parseInt throws outside the try below and
        // the exception reaches the caller.
        if(command.getDeviceId()!=null){
			DataAccessObject tdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao");
			Terminal terminal = (Terminal)tdao.readByNumber(appctx, Integer.parseInt(command.getDeviceId()));

			session = asm.getSession(appctx, terminal);
			// The session is registered in the context so the sequence loop can refresh it before
			// the next command.
			if(session!=null) appctx.registerObject(AMADEUS_SESSION, session);
		}
        try {   
        	long start = System.currentTimeMillis();
        	ResultList results = this.getInterpreter(command).interpret(appctx, command);
        	System.out.println("Interpreting command: [" + command +  "] took: " + (System.currentTimeMillis() - start) + "ms");
            
            
            return results;
        } catch (Exception exc) {
        	ApplicationController.getInstance().getEasyLogger().fatal(exc, appctx.getOrganization());
            Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_ERROR,
                    Subjects.UNKNOWN, Actions.UNKNOWN);
            sr.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            sr.setAmadeusMessage(exc.getMessage());
            sr.setParams(new Object[] {exc.getMessage()});
            ResultList results = new ResultListImpl();
            results.add(sr);
            return results;
        }

    }

    /**
     * Used to retrieve a Interpreter.
     * @param command the command for which a interpreter should be retrieved.
     * @return the interpreter, created on first use
     */
    private Interpreter getInterpreter(Command command) {
        if (null != interpreter) {
            return interpreter;
        }

        interpreter = new AmadeusInterpreter();

        return interpreter;
    }

    /**
     * Closes the application context and removes the ACF object from the
     * authentication manager.
     */
    public void remove() {
        this.closeApplicationContext(appctx);
        // Only ACF sessions with a stored connection get a connection id; the ACF of a session
        // whose connection could not be stored is still logged out.
        if (this.connectionId != 0) {
            GlobalAcfConnectionManagerImpl.getInstance().terminateConnection(this.connectionId, acf);
        }
        if (this.acf != null)
            AuthenticationManagerImpl.getInstance().logoutAcf(this.acf);
    }

    /**
     * Returns the next push message belonging to the given acf.
     * @param acf the GlobalAcf object of the user connection.
     * @return PushMessage object or null if there are no more messages
     * belonging to the given ACF.
     */
    public PushMessage getNextPushMessage(GlobalAcf acf) {
        PushMessage pm = null;
        ApplicationContext appctx = null;

        try {
            appctx = this.getApplicationContext();
            PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
            appctx.getPersistencySession().beginTransaction();
            // The message is read for the ACF held by this session, not for the acf parameter;
            // that parameter only supplies the organization id and is passed on below.
            pm = pr.getNextPushMessage(appctx, this.acf);
            if (pm == null) {
                return null;
            } else if (pm.getSubject() != Subjects.BON) {
                return pm;
            } else if (pm.getAction() != Actions.PRINT) {
                return pm;
            } else {
		int orgPrnr;
		try {
			// A BON/PRINT message id is read as the printer number; a non-numeric id returns the
			// message unchanged.
			orgPrnr = new Integer(pm.getId()).intValue();
		} catch (NumberFormatException e) {
			return pm;
		}
		// If checkprinter returns true the message is handed out as it is.
		if (StatusDamonManagerImpl.getInstance().checkprinter(acf.getOrganizationId(),orgPrnr))
		{
		    return pm;
		}

                // If an updated slip comes back it is queued again and this call returns null, so
                // the client gets the updated version on a later poll.
                PushMessage newp = StatusDamonManagerImpl.getInstance().getUpdatedSlipforPrint(appctx, acf.getOrganizationId(),orgPrnr, pm, acf);
                if (newp != null) {
                    this.repushPushMessage(newp);
                    return null;
                } else {
                    return pm;
                }
            }

        } finally {
            // Commit and close run on every return path, including a null message.
            appctx.getPersistencySession().commitTransaction();
            this.closeApplicationContext(appctx);
        }
    }
    
    public void setSlip2Send(String slipId, Actions actions, int zcount, Date buDate) {

        ApplicationContext appctx = this.getApplicationContext();
     // Only PRINT opens a context that is also closed; for any other action the context created
     // above stays open.
     if (actions==Actions.PRINT){
        appctx.getPersistencySession().beginTransaction();
        SlipStateManagerImpl.getInstance().sendnow2Printer(appctx, slipId, buDate, zcount);
        appctx.getPersistencySession().commitTransaction();
        this.closeApplicationContext(appctx);
        return;
    } 
       
    }


    /**
     * pushes the given message to the current push registry.
     * @param message the PushMessage object to push.
     */
    public void repushPushMessage(PushMessage message) {
        ApplicationContext appctx = this.getApplicationContext();
        appctx.getPersistencySession().beginTransaction();
        PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
        pr.sendPushMessage(appctx, message);
        appctx.getPersistencySession().commitTransaction();
        this.closeApplicationContext(appctx);
    }

    /**
     * Returns the connection status of the user connection.
     * @return the GlobalAcfConnectionStatus object.
     */
    public GlobalAcfConnectionStatus getStatus() {
    	// Any non-null SERVER_STATUS setting reports CLOSE without asking the connection manager.
    	if (ServerSettingManagerImpl.getInstance().getServerSetting("SERVER_STATUS").getValue() != null) {
    		return GlobalAcfConnectionStatus.CLOSE;
    	}
        ApplicationContext appctx = this.getApplicationContext();
        GlobalAcfConnectionManager acm = (GlobalAcfConnectionManager) ApplicationController
                .getInstance().getBusinessService(appctx, "GlobalAcfConnectionManager");
        GlobalAcfConnectionStatus status = acm.getStatusOfConnection(appctx,
                this.connectionId);
        this.closeApplicationContext(appctx);

        return status;
    }

    /**
     * Returns the value of true.
     * @return <code>true</code>
     */
    public boolean ping() {
        return true;
    }

    /**
     * Returns a story bit
     * @param macroNumber the number of the story bit
     * @param params the parameter array for substituting the parameter placeholders in a story bit
     * @return String which is the story bit equipped with parameters
     */
    public String getMacro(int macroNumber, Object[] params)
    {
    	ApplicationContext appctx = this.getApplicationContext();
    	DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MacroDao");
    	Macro macro = (Macro) dao.readByNumber(appctx, macroNumber);
    	this.closeApplicationContext(appctx);

    	return macro == null ? null : macro.applyParameters(params);
    }
}
