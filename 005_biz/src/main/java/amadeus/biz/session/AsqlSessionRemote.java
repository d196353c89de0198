package amadeus.biz.session;

import amadeus.authentication.GlobalAcf;
import amadeus.authentication.GlobalAcfConnectionStatus;
import amadeus.authentication.GlobalUser;
import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.push.PushMessage;
import amadeus.biz.result.ResultList;
import amadeus.common.ApplicationContext;
import amadeus.i18n.Language;

import java.util.Date;

/**
 * Remote interface of the ASQL session.
 */
public interface AsqlSessionRemote {

    /**
     * initializes a session connected to an organization by its nr.
     * 
     * @param organizationNumber
     * @return boolean
     * @ejbgen:remote-method
     * @ejbgen:transaction type="Supports"
     * @ejbgen:no-working-copy
     */
    public boolean initialize(int organizationNumber);

    /**
     * initializes a session and sets the acf.
     * 
     * @param sessionId
     * @param language
     * @param acf
     * @return boolean
     * @ejbgen:remote-method
     * @ejbgen:transaction type="Supports"
     * @ejbgen:no-working-copy
     */
    public boolean initialize(String sessionId, Language language,
            GlobalAcf acf);


    /**
     * initializes a session for non acf sessions.
     * 
     * @param sessionId
     * @param language
     * @param user
     * @return boolean
     * @ejbgen:remote-method
     * @ejbgen:transaction type="Supports"
     * @ejbgen:no-working-copy
     */
    public boolean initialize(String sessionId, Language language,
            GlobalUser user);


    /**
     * closes a session.
     * 
     * @return <tt>true</tt> if session could be closed.
     * @ejbgen:remote-method
     * @ejbgen:transaction type="Supports"
     * @ejbgen:no-working-copy
     */
    public boolean close();

    /**
     * processes a sequence of commands.
     * 
     * @param commandSequence
     * @return ResultList
     * @ejbgen:remote-method
     * @ejbgen:transaction type="Supports"
     * @ejbgen:no-working-copy
     */
    public ResultList process(CommandSequence commandSequence);


    /**
     * Processes a single command, handled by command id.
     * Will use the given application context, validated before.
	 *
	 * @param appctx The defining application context.
     * @param command the command to process.
     * 
     * @return ResultList
     * @ejbgen:remote-method
     * @ejbgen:transaction type="Supports"
     * @ejbgen:no-working-copy
     */
    public ResultList process(ApplicationContext appctx, Command command);

    /**
     * Returns the next message for this acf.
     * 
     * @param acf
     * 
     * @return PushMessage
     * @ejbgen:remote-method max-results-exception="false"
     * @ejbgen:transaction type="Supports"
     * @ejbgen:no-working-copy
     */
    public PushMessage getNextPushMessage(GlobalAcf acf);


    /**
     * repushes a pushmessage.
     * 
     * @param message
     * @ejbgen:remote-method
     * @ejbgen:transaction type="Supports"
     * @ejbgen:no-working-copy
     */
    public void repushPushMessage(PushMessage message);

    /**
     * Returns the connections status for this acf
     * 
     * @return GlobalAcfConnectionStatus
     * @ejbgen:remote-method max-results-exception="false"
     * @ejbgen:transaction type="Supports"
     * @ejbgen:no-working-copy
     */
    public GlobalAcfConnectionStatus getStatus();

    /**
     * Disconnects all other connections to this user
     * 
     * @return <code>true</code> if successful
     * @ejbgen:remote-method
     * @ejbgen:transaction type="Supports"
     * @ejbgen:no-working-copy
     */
    public boolean invalidateOtherConnections();

    /**
     * just a simple nop test
     * 
     * @return <code>true</code> if successful
     * @ejbgen:remote-method max-results-exception="false"
     * @ejbgen:transaction type="Supports"
     * @ejbgen:no-working-copy
     */
    public boolean ping();

    /**
     * Returns a story bit
     * 
     * @param macroNumber the number of the story bit
     * @param params the parameter array for substituting the parameter placeholders in a story bit
     * 
     * @return String which is the story bit equipped with parameters
     * @ejbgen:remote-method
     * @ejbgen:transaction type="Supports"
     * @ejbgen:no-working-copy
     */
    public String getMacro(int macroNumber, Object[] params);
    /**
     * real status: request Tan
     * @ejbgen:remote-method
     */
    public void requestNewTan();

    /**
     * Sends the slip to the printer when actions is PRINT; any other action does nothing else.
     */
    public void setSlip2Send(String slipId, Actions actions, int zcount, Date buDate) ;

}
