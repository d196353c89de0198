package amadeus.biz.session;

import amadeus.authentication.GlobalAcf;
import amadeus.authentication.GlobalAcfConnectionStatus;
import amadeus.authentication.GlobalUser;
import amadeus.biz.command.Command;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.push.PushMessage;
import amadeus.biz.result.ResultList;
import amadeus.common.ApplicationContext;
import amadeus.i18n.Language;

/**
 * Local interface of the ASQL session.
 */
public interface AsqlSessionLocal {

    /**
     * initializes a session and sets the acf.
     * 
     * @param sessionId
     * @param language
     * @param acf
     * @return boolean
     * @ejbgen:local-method
     * @ejbgen:transaction type="Supports"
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
     * @ejbgen:local-method
     * @ejbgen:transaction type="Supports"
     */
    public boolean initialize(String sessionId, Language language,
            GlobalUser user);

    /**
     * closes a session.
     * 
     * @return <tt>true</tt> if session could be closed.
     * @ejbgen:local-method
     * @ejbgen:transaction type="Supports"
     */
    public boolean close();

    /**
     * processes a sequence of commands.
     * 
     * @param commandSequence
     * @return ResultList
     * @ejbgen:local-method
     * @ejbgen:transaction type="Supports"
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
     * @ejbgen:local-method
     * @ejbgen:transaction type="Supports"
     */
    public ResultList process(ApplicationContext appctx, Command command);

    /**
     * Returns the next message for this acf.
     * 
     * @param acf
     * 
     * @return PushMessage
     * @ejbgen:local-method
     * @ejbgen:transaction type="Supports"
     */
    public PushMessage getNextPushMessage(GlobalAcf acf);

    /**
     * repushes a pushmessage.
     * 
     * @param message
     * @ejbgen:local-method
     * @ejbgen:transaction type="Supports"
     */
    public void repushPushMessage(PushMessage message);

    /**
     * Returns the connections status for this acf
     * 
     * @return GlobalAcfConnectionStatus
     * @ejbgen:local-method
     * @ejbgen:transaction type="Supports"
     */
    public GlobalAcfConnectionStatus getStatus();

    /**
     * Disconnects all other connections to this user
     * 
     * @return <code>true</code> if successful
     * @ejbgen:local-method
     * @ejbgen:transaction type="Supports"
     */
    public boolean invalidateOtherConnections();

    /**
     * just a simple nop test
     * 
     * @return <code>true</code> if successful
     * @ejbgen:local-method
     * @ejbgen:transaction type="Supports"
     */
    public boolean ping();
    /**
     * real status: request Tan
     */
    public void requestNewTan();
}
