/*
 * Serves one client socket on its own thread with a line-based command protocol. Input lines are
 * gathered until they end with ';', then cleaned, split into single commands and parsed by the
 * ASQL lexer and parser into a command sequence. The first command on a connection must be use
 * ACF, login user or register ACF; any other first command closes the socket, and success obtains
 * and initializes the remote session. Later sequences run through that session under its lock. The
 * session's document is written as JSON or legacy XML, then each result gets text lines, logging
 * and state updates for output mode, language and disconnects. A set ACF command ends the read
 * loop and runs a push task on the same thread before shutdown closes the status task, the session
 * and the socket.
 */
package amadeus.asql.server;

import amadeus.asql.server.i18n.Translator;
import amadeus.authentication.GlobalAcf;
import amadeus.authentication.GlobalUser;
import amadeus.biz.asql.ASQLLexer;
import amadeus.biz.asql.ASQLParser;
import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.CommandFactory;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.CommandSequenceImpl;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Result;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.biz.session.AsqlAuthenticatorRemote;
import amadeus.biz.session.AsqlSessionRemote;
import amadeus.biz.session.ServerCleanUpManager;
import amadeus.branch.devices.impl.DeviceProperties;
import amadeus.branch.devices.impl.PeripheralEquipmentDeviceImpl;
import amadeus.branch.devices.impl.PrinterDeviceImpl;
import amadeus.branch.impl.TerminalImpl;
import amadeus.common.ApplicationController;
import amadeus.i18n.Language;
import amadeus.jaxb.MarshallerRegistry;
import amadeus.jaxb.model.Document;
import amadeus.tools.CommandLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.Marshaller;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * One instance per accepted socket; the constructor calls start(), so run() begins as soon as the
 * object is built.
 */
public final class AsqlProtocol extends Thread {
	/**
	 * Written before every read of a new command.
	 */
	public final static String
		AMADEUS_PROMPT = "amadeus>\r\n";
	/**
	 * 29 seconds in milliseconds, 29 * 1000 = 29000; a readLine that waits longer throws
	 * SocketTimeoutException and ends the connection, unless the timeout has been set to 0 below.
	 */
	private final static int	
			SOCKET_TIMEOUT = (int) TimeUnit.SECONDS.toMillis ( 29 );
	
	/**
	 * The loop tests for this text followed by ':' and then removes it together with one leading
	 * space, so "x (as json):y" becomes "x:y"; the JSON mode is set by the ':' test even when that
	 * space is absent.
	 */
	public final static String 
		PREFIX_AS_JSON = "(as json)";	

	private Socket client = null;
	private String clientName = "";
	private AsqlSessionRemote asqlSession = null;
	private AsqlServer asqlServer = null;

	/**
	 * Input is collected until it ends with this, then split on it into single commands;
	 * parseCommands appends it again to each piece.
	 */
	private static final String DELIMITER = ";";
	private Language language;
	
	public java.net.Socket getClient() {
		return client;
	}

	/**
	 * All fields the loop reads are assigned before start(), the last statement, so the thread
	 * never sees them unset.
	 */
	public AsqlProtocol(Socket client, AsqlServer asqlServer) throws IOException {
		super ( AsqlProtocol.class.getSimpleName () );
		this.client = client;
		this.clientName = client.getInetAddress().toString();
		this.asqlServer = asqlServer;
		ApplicationController.getInstance ().getEasyLogger ().info ( "asql", "{0} has opened a connection.", new Object[]{ this.client.getInetAddress() });
		try {
			// Starting language for rendered text; a successful language set result replaces it in
			// processResults.
			language = Language.DE;  //TODO: Make language configurable	
		} catch ( ExceptionInInitializerError exc ) {
			ApplicationController.getInstance ().getEasyLogger ().fatal ( exc, null );
		}
		start();
	}

	/**
	 * Called only after one of the three authentication calls succeeds; until then asqlSession
	 * stays null and the loop ends at its null check.
	 */
	public synchronized void initializeSession() {
		this.asqlSession =  asqlServer.getAsqlSession();
	}

	public AsqlSessionRemote getAsqlSession() {
		return asqlSession;
	}

	/**
	 * Kept across commands: a JSON request through the prefix lasts for one document, because the
	 * loop resets it to TEXT before marshalling, while an output set result keeps its mode until
	 * changed.
	 */
	private OutputMode outputMode = OutputMode.TEXT;
	private boolean isAuthenticated = false;
	private GlobalAcf acf=null;
	private GlobalUser user=null;
	private ServerPushTask pushTask = null;
	private ConnectionValidatorTask statusTask = null;
	/**
	 * Loop flag, cleared by read timeouts, socket errors, end of stream, failed authentication, a
	 * CIAO result, a set ACF command and shutdown.
	 */
	private boolean run = true;
	/**
	 * Set only by initiateAcfListening; after the loop ends, the push task is run on this thread
	 * before shutdown.
	 */
	private boolean isAcfListening = false;
	
	static {
		// Runs once, when the class is first initialized, before any connection is served.
		ServerCleanUpManager.cleanUp();
	}
	
	/**
	 * Reader and writer are created at the start of run() and handed out through getIn and getOut;
	 * both are null before that.
	 */
	private BufferedReader in;
	private BufferedWriter out;
	
	
	@Override
	public void run() {
		// Both streams use UTF-8 and a buffer of MB (1048576) characters.
		try {
			in = new BufferedReader( new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8), MB);
			out = new BufferedWriter( new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), MB );
			
			client.setSoTimeout ( SOCKET_TIMEOUT );			
			// Remembers that an "initialize organization;" line turned the read timeout off, so
			// the next other first line turns the 29 s timeout back on; only the first line of a
			// command is tested, and it must start exactly with that text.
			boolean setittozero = false;
			while (run) {
				
				// The prompt is sent again after a blank line, after each completed command and
				// after an unknown command.
				out.write ( AMADEUS_PROMPT );
				out.flush();				
				
				String line = null;
				try { 
					line = in.readLine(); //Blocking call, we are waiting for a message
					if ((line != null) && line.startsWith("initialize organization;")) {
						client.setSoTimeout(0);
						setittozero = true;
					} else {
						if (setittozero) {
							client.setSoTimeout ( SOCKET_TIMEOUT ); /* revert to defaul socket timeout.. */
						} 
					}
				} catch ( SocketTimeoutException exc ) {
					// The continue goes back to the while test, which now sees run false and
					// leaves the loop to the shutdown after it.
					ApplicationController.getInstance ().getEasyLogger ().info ( "asql", "Socket Timeout. Nothing received, assuming Socket is dead and closing it.", new Object[]{} );
					run = false;
					continue;
				} catch ( SocketException exc ) {
					ApplicationController.getInstance ().getEasyLogger ().info ( "asql", "Socket from {0} threw exception: {1}", new Object[]{ this.clientName, exc.getMessage () } );
					run = false;
					continue;				
				}
				
				// Leaving with break skips the rest of the iteration; shutdown still runs after
				// the loop.
				if( null == this.client || ! this.client.isConnected())
					break;
				
				if (null == line) {
					//End of stream reached, the client closed the connection
					run = false;
					continue;
				}
				
				// Whitespace-only lines are ignored and the prompt is sent again.
				if(null == StringUtils.trimToNull(line)) continue;
				
				StringBuffer input = new StringBuffer(line);
				// Continuation lines are joined with a single space, so "a b" followed by "c;"
				// becomes "a b c;"; a command ends only when the whole joined text ends with ';'.
				while (!input.toString().endsWith(DELIMITER)) {
					
					out.write("     -->\r\n"); 
					out.flush();
					String nextLine = in.readLine();
					if (null == nextLine) {
						//Connection closed before the command was completed
						run = false;
						break;
					}
					input.append(" " + nextLine);
				}
				// A stream that ended in the middle of a command drops that partial command.
				if (! run)
					continue;
				out.write(""); 
				out.flush();
				String command = input.toString();

				// Start time passed to CommandLogger with each finished result.
				Date receivedAt = new Date();
				// Commands sent before authentication carry credentials and are not logged verbatim
				boolean credentialsInCommand = ! isAuthenticated;
				//Do not log pings
				if( ! command.toLowerCase().contains("ping;"))
					ApplicationController.getInstance ().getEasyLogger ().info ( "asql", "From {0}: {1}", new Object[]{ client.getInetAddress(), credentialsInCommand ? "(authentication command)" : command } );	
				
				//Remove all leading characters that are not letters
				while ( command.length()>0 && 
						( command.charAt(0)<'a' || command.charAt(0)>'z' ) && ( command.charAt(0)<'A' || command.charAt(0)>'Z' )) {
					// One character is dropped per pass, so "\t12 ping;" ends up as "ping;";
					// digits and symbols are removed as well as whitespace.
					command = command.substring(1);
				} 
				command = StringUtils.trimToNull ( command );
				
				if( null == command)
					//Command gained empty value (contained only whitespaces)
					continue;
			
				//check whether the client requested a particular message-id...
				String messagenr = null;
				// "messageid=42;ping;" yields messagenr "42" and command "ping;"; parseCommands
				// stamps that id on each parsed command.
				if (command.startsWith ( "messageid=" )) {
					messagenr = StringUtils.substringBetween ( command, "messageid=", ";" );
					command = StringUtils.substringAfter ( command, ";" );
				}
				
				//check whether the client expects a JSON output as result
				CommandSequence commandSequence = new CommandSequenceImpl();
				if (command.contains ( PREFIX_AS_JSON +  ":")) {
					command = command.replace ( " " + PREFIX_AS_JSON, "" );
					outputMode = OutputMode.JSON;
					// Stored on the sequence so parseCommands copies it into the params of each
					// parsed command.
					commandSequence.getParams().put ( "outputMode", outputMode );
				}
				
				// String.split drops trailing empty strings, so "a;b;" gives ["a", "b"].
				List<String> sequence = Arrays.asList( command.split( DELIMITER ));

				/* Parse the sequence of ASQL commands... If this command only consists of one
				 ASQL command, only one command is in the sequence. */
				parseCommands(sequence, commandSequence, messagenr);

				/* Until authentication is completed, the client has to authenticate
				 * by sending a first command: use ACF, login USER or register ACF. */
				if( ! isAuthenticated ) {

					// The authenticator is only looked up while the connection is unauthenticated.
					AsqlAuthenticatorRemote auth = asqlServer.getAsqlAuthenticator();
					
					// Only the first parsed command is checked; if every piece failed to parse, no
					// attempt is made and the null session check below ends the loop.
					if ( 0 < commandSequence.getCommandSequence().length) {
						Command cmd = commandSequence.getCommandSequence() [0]; 
						//General authentication commands. If other commands are executed now, the user / ACF is not allowed and the
						//connection will be terminated.
						if (cmd.getSubject() == Subjects.ACF && cmd.getAction() == Actions.USE ) {							
							// A failed ACF use writes a message, closes the socket and leaves the
							// loop through the continue; a successful one also starts the
							// connection status task.
							boolean enabled = useAcf(auth, cmd);
							if (! enabled) {
								run = false;
								out.write ( "ACF unknown or locked.\r\n" );
								out.flush ();
								ApplicationController.getInstance ().getEasyLogger ().info ( "asql",  "Invalid ACF login attempt.", null );
								client.close();
								continue;
							} // if
							//We need to start the connection status checker
							startStatusTask();
						} else if (cmd.getSubject() == Subjects.USER && cmd.getAction() == Actions.LOGIN ) {							
							// A user login starts no status task; after success, the read timeout
							// is set to 0, so this connection never times out on reads.
							boolean enabled = loginUser (auth, cmd);
							if (! enabled) {
								run = false;
								out.write ( "User unknown or locked.\r\n" );
								out.flush ();
								ApplicationController.getInstance ().getEasyLogger ().info ( "asql",  "Invalid User login attempt.", null );
								client.close();
								continue;
							} // if
							// No longer check for dead mediators with this connection
							this.client.setSoTimeout ( 0 );
						} else if (cmd.getSubject() == Subjects.ACF && cmd.getAction() == Actions.REGISTER ) {							
							boolean enabled = registerAcf(auth, cmd);
							if (! enabled) {
								run = false;
								out.write ( "Acf could not be registered.\r\n" );
								out.flush ();
								ApplicationController.getInstance ().getEasyLogger ().info ( "asql",  "Invalid ACF registration.", null );
								client.close();
								continue;
							} // if
							//We need to start the connection status checker
							startStatusTask();
						} else {
							/* Unauthenticated user/ACF tries to perform an action except use or register */							
							run = false;							
							// Any other first command closes the socket with no message; the
							// session is still null, so the check below leaves the loop.
							client.close();							
						} // if
					} // if
				} // if
				// Null while unauthenticated or after shutdown; processing needs a session.
				if (asqlSession == null) {
					
					run=false;
					break;
				}
				
				// Runs after authentication so the ACF code is available to the commands that need
				// it.
				preprocessCommands(commandSequence);
				
				// For close business and open replication, a "duration;" line is written and
				// flushed before the session processes the sequence, so the client receives it
				// ahead of any result.
				if(commandSequence.getCommandSequence().length > 0) {
				    if(commandSequence.getCommandSequence()[0].getSubject() == Subjects.BUSINESS
				            && commandSequence.getCommandSequence()[0].getAction() == Actions.CLOSE) {
				        System.out.println("DURATION - CLOSE BUSINESS");
				        out.write("duration;\r\n");
				        out.flush();
				    } else if (commandSequence.getCommandSequence()[0].getSubject() == Subjects.REPLICATION
                            && commandSequence.getCommandSequence()[0].getAction() == Actions.OPEN) {
                        System.out.println("DURATION - REPLICATION");
                        out.write("duration;\r\n");
                        out.flush();
				    }
				}
				
				/* And now we execute this bunch of commands. Each of the commands gets its own severity
				 and code, so the client knows whether the command was successfully executed or not. */
				
				/* Sync here... only one process per session may run at once. */
				ResultList resultSet;
				
				// shutdown and processResults lock the same session object, so process never
				// overlaps close or invalidateOtherConnections.
				synchronized (this.asqlSession) {
					resultSet = asqlSession.process(commandSequence);
				}
				
				
				//Do not send away the PING Action 
				if(command.toLowerCase().contains("ping;")) {
					
					// The test is a case-insensitive substring match on the whole command text;
					// such a command gets "pong;" and no document.
					out.write("pong;");
					out.newLine();
					
					// No general Logging for ping... too many too often!!
				} else {
					
					//Create top-level document
					if (resultSet.getDocument() != null) {
						
						// The document goes straight to the socket writer; the format depends on
						// the mode set for this command.
						Marshaller documentMarshaller = MarshallerRegistry.getInstance().getMarshaller(Document.class);
						
						// The mode is set back to TEXT before marshalling, so renderResponse below
						// receives TEXT and text lines follow the JSON document.
						if (OutputMode.JSON == outputMode) {
							outputMode = OutputMode.TEXT; //Reset outputMode after JSON is rendered
							MarshallerRegistry.setJSONProperties(documentMarshaller);
							documentMarshaller.marshal( resultSet.getDocument() , out );
						}
						else{
							MarshallerRegistry.setXMLProperties(documentMarshaller);
							// Non-JSON output uses the legacy form produced by convertToLegacy,
							// with XML settings.
							documentMarshaller.marshal(MarshallerRegistry.getInstance().convertToLegacy( resultSet.getDocument() ) , out );
						}

					}
					// A line break is written whether or not there is a document.
					out.newLine();	
				}				
				out.flush();
				
				/* The commands have been processed; we now want to give a message to the client if anything is
				 * considered to be interesting. */
				Iterator<Result> it = resultSet.iterator(); 
				// Each result is applied to protocol state, rendered, logged and checked for CIAO
				// in that order.
				while( it.hasNext() ) {
					Result result = it.next();
					// Runs before rendering, so an output or language set takes effect for the
					// rendering of this same result.
					processResults( result );
					renderResponse( language, outputMode, out, result );
					
					if( result.getAction() != Actions.PING ) {
						
						if( ! command.toLowerCase().contains("ping;")) {
							// For every non-ping result, the whole document is marshalled again in
							// legacy form for CommandLogger; the logged command is cut to its
							// first 255 characters.
							StringWriter stringWriter = new StringWriter();
							Object legacyFormat = MarshallerRegistry.getInstance().convertToLegacy( resultSet.getDocument() );
							//Legacy format is used here since CommandLogger is not adjusted to new format 
							MarshallerRegistry.getInstance().getMarshaller(Document.class).marshal(legacyFormat, stringWriter);
							CommandLogger.getInstance ().log ( receivedAt, credentialsInCommand ? "(authentication command)" : ( command.length() > 255 ? command.substring(0, 255) : command ), new Date(), stringWriter.toString() );
							
							//Only at the bottom here, to allow better read
							System.out.println( "Sending: " + stringWriter );
						}
						// Logged for every non-ping result, including ping-containing commands
						// whose results carry another action.
						ApplicationController.getInstance ().getEasyLogger ().info ( "asql", "From {0}: Execution finished, Code {1}", new Object[]{ client.getInetAddress(), result.getAmadeusCode() } );							
					} // if
					// CIAO stops the loop only after all results of this sequence have been
					// handled.
					if( result.getAction() == Actions.CIAO ) {
						run = false;
						ApplicationController.getInstance ().getEasyLogger ().info ( "asql", "CIAO received, shutting down socket connection for ACF " + ( acf != null ? acf.getCode() : null ), null );
					} // if
				} // while
				
				// This is reached when no piece parsed; the message is not flushed here but goes
				// out with the next prompt's flush.
				if( commandSequence.getCommandSequence().length == 0 ) {
				    /* An empty command sequence is reported as unknown command. */
					out.write("Unknown Command: " + command +  "\r\n" );
					ApplicationController.getInstance ().getEasyLogger ().info ( "asql", "Unknown command.", null );
				} // if
			} // while
			
			if (isAcfListening)
			{
				// Runs on this thread until it returns; only then is the connection shut down.
				pushTask.run();
				ApplicationController.getInstance ().getEasyLogger ().info ( "asql", "Listening connection is closed now.", null );
			}
			shutdown();
		} catch(java.net.SocketException e) {
			e.printStackTrace();
			ApplicationController.getInstance ().getEasyLogger ().info ( "asql", "Unhandled exception in connection with {0} ACF {2}: {1}", new Object[]{ this.clientName, e.getMessage(), acf != null ? acf.getCode() : null  } );
			try {
				shutdown();
			} catch ( IOException exc ) {
				exc.printStackTrace ();
			} 
		} catch(Exception e) {
			e.printStackTrace();
			// The fatal log needs the ACF's organization, so it is written only when an ACF
			// authenticated.
			if ( null != acf )
				ApplicationController.getInstance().getEasyLogger().fatal ( e, acf.getOrganization() );
			try {
				shutdown();
			} catch ( IOException exc ) {
				exc.printStackTrace ();
			} 
		}

		try {
			// For connections that never set acf, such as user logins, getCode throws and the
			// catch prints a shorter message.
			ApplicationController.getInstance ().getEasyLogger ().info ( "asql", "Socket closed and session terminated for ACF " + acf.getCode(), null );
		}
		catch(NullPointerException e){
			System.out.println("Socket closed and session terminated for ACF");
		}
	}

	/**
	 * Created only after an ACF use or registration succeeds; the task gets this protocol object.
	 */
	private void startStatusTask() {
		statusTask = new ConnectionValidatorTask( this );
		statusTask.start();
	}

	/**
	 * Stops the status task if the object is collected without shutdown having run.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		if (statusTask != null) {
			statusTask.setGoOn( false );
			statusTask = null;
		}
		
		super.finalize();
	}

	/**
	 * Each resource is nulled after being released, so a second call skips it; close failures on
	 * the session are logged and do not stop the socket from closing.
	 */
	public void shutdown() throws IOException {
		
		run = false;

		if (statusTask != null) {
			statusTask.setGoOn( false );
			statusTask = null;
		}	
		
		if (asqlSession != null) {
			synchronized( this.asqlSession ) {
				try {
					asqlSession.close();
				} catch ( Exception exc ) {
					ApplicationController.getInstance ().getEasyLogger ().info ( "asql", "EJB undeployed by server (?) in connection with {0}: {1}", new Object[]{ client.getInetAddress(), exc.getMessage() } );
				} // catch
				
				asqlSession = null; 
			} // synchronized
		}
		
		if ((client != null) && (! client.isClosed())) {
			client.close();
			client = null;
		} 
	}

	/**
	 * Some commands need some additional handling (Such as: Add ACF params, handle internal tasks, ...).
	 * 
	 * @param commandSequence
	 */
	private void preprocessCommands(CommandSequence commandSequence) {
		// Commands are changed in place before the session processes them; all four cases read the
		// authenticated ACF's code.
		Command command;
		
		for( int i = 0 ; i < commandSequence.getCommandSequence().length ; i++ ) {
			command = commandSequence.getCommandSequence()[ i ];
			
			if( command.getAction() == Actions.CONFIRM && command.getSubject() == Subjects.ACF )
				preprocessPendingTan( command );
			else if( command.getAction() == Actions.SET && command.getSubject() == Subjects.ACF ) {
				((SimpleCommand) command).setId( acf.getCode() );
				// The command's id is replaced with the authenticated ACF code, and the connection
				// then switches to listening, ending the read loop after this sequence.
				initiateAcfListening();
			}
			else if ( command.getAction() == Actions.INITIALIZE && command.getSubject() == Subjects.ORGANIZATION )
				preprocessInitializeOrganization( command );
            else if ( command.getAction() == Actions.SHUTDOWN && command.getSubject() == Subjects.ORGANIZATION )
                preprocessShutdownOrganization( command );			
		} // for
	}
	
	/**
	 * Prepares the push task with the session, ACF, socket and this object; run() executes it once
	 * the current sequence's output and results are finished.
	 */
	private void initiateAcfListening ( ) {
		
		pushTask = new ServerPushTask( asqlSession, acf, client, this );
		
		//Enable timeout for waiting for further commands. If we do not add the time on each loop,
		//all action is stopped (cause we don't listen for commands) and after the socket timeout, we receive
		//an SocketTimeoutException...
		try {
			
			// A short read timeout of the push task's polling interval replaces the normal one, as
			// the comment above explains.
			client.setSoTimeout( ServerPushTask.PUSHTASK_POLLING_INTERVAL );
			
		} catch ( SocketException e ) {
			ApplicationController.getInstance().getEasyLogger().fatal ( e, acf.getOrganization() );
		}
		
		isAcfListening = true;
		// Ends the read loop; the posted results of the current sequence are still written first.
		run = false;
	}

	/**
	 * Adds the ACF code under "acf" to an ACF confirm command.
	 */
	private void preprocessPendingTan( Command command ) {
		command.getParams().put("acf", acf.getCode() );
	}

	/**
	 * Adds the ACF code under "acf" to an organization initialize command.
	 */
	private void preprocessInitializeOrganization( Command command ) {
		command.getParams().put("acf", acf.getCode());
	}

	/**
	 * Adds the ACF code under "acf" to an organization shutdown command.
	 */
	private void preprocessShutdownOrganization( Command command) {
	    command.getParams().put("acf", acf.getCode());
	}
	
	/**
	 * Only INFO results change language or output mode; any organization result that is not FAIL,
	 * including WARN, triggers invalidation.
	 */
	private void processResults(Result result) {
		if( result.getSubject() == Subjects.LANGUAGE && result.getAction() == Actions.SET && result.getSeverity() == Severity.INFO )
			handleLanguageRequest( result );
		if( result.getSubject() == Subjects.OUTPUT && result.getSeverity() == Severity.INFO )
			handleOutputRequest( result );
		
		/* Invalidate other connections on every successful organization result to ensure the data freshness. */
		if( result.getSubject() == Subjects.ORGANIZATION && result.getSeverity() != Severity.FAIL ) {
			synchronized( this.asqlSession ) {
				asqlSession.invalidateOtherConnections();
			}
		}
	}

	private void handleLanguageRequest( Result result ) {
		// The first result parameter holds the language string.
		language = Language.fromString( (String) result.getParams()[0] );
	}

	/**
	 * For SET, the first parameter is matched against four exact lowercase names; any other value
	 * leaves the mode unchanged. For GET, the result's params are replaced with a one-element
	 * array naming the current mode.
	 */
	private void handleOutputRequest( Result result ) {
		if ( result.getAction() == Actions.SET ) {
			String mode = (String) result.getParams()[0];
			if ( "text".equals(mode) )
				outputMode = OutputMode.TEXT;
			else if( "xml".equals( mode )) 
				outputMode = OutputMode.XML;
			else if( "html".equals( mode ))
				outputMode = OutputMode.HTML;
			else if ( "json".equals( mode ))
				outputMode = OutputMode.JSON;
		}
		else if ( result.getAction() == Actions.GET ) {
			switch ( outputMode ) {
				case TEXT:
					result.setParams ( new Object[]{ "text" });
					break;
				case XML:
					result.setParams ( new Object[]{ "xml" });
					break;
				case HTML:
					result.setParams ( new Object[]{ "html" });
					break;
				case JSON:
					result.setParams ( new Object[]{ "json" });
					break;
			}
		}
	}

	/**
	 * Each piece is trimmed, given back its ';' and parsed on its own, so one invalid piece is
	 * skipped while its neighbours still run; "ping;bad text;" with the second piece invalid
	 * yields a one-command sequence. Sequence-level params are copied into each command after it
	 * is added.
	 */
	private void parseCommands(List<String> sequence, CommandSequence commandSequence, String messageId)
			throws RecognitionException {

		for(int i = 0; i < sequence.size(); i++) {
            CharStream cs = new ANTLRStringStream(StringUtils.trimToEmpty(sequence.get(i))+";");
    		ASQLLexer lexer = new ASQLLexer(cs);
    		CommonTokenStream tokens = new CommonTokenStream();
    		tokens.setTokenSource(lexer);
    		ASQLParser parser = new ASQLParser(tokens);
    		parser.asql();
    
    		if(parser.getNumberOfSyntaxErrors() == 0) {
    			Command cmd = CommandFactory.getInstance().getCommand(
    					parser.getAction(), parser.getSubject(), parser.getId(), parser.getParams(), parser.getDeviceId(), parser.getXml());
    			
    			cmd.setMessageId ( messageId );
    			commandSequence.addCommand(cmd);
    			
    			cmd.getParams().putAll( commandSequence.getParams() );
    		}
        }
	}

	/**
	 * The command id is the ACF code and the other values come from named params; a blank
	 * description falls back to name. The client's IP address goes to the authenticator, and on
	 * success the session is initialized with English and the new ACF.
	 */
	private boolean registerAcf(AsqlAuthenticatorRemote auth, Command cmd) {
		String orgNbr = (String)cmd.getParams().get("org");
		String tan = (String)cmd.getParams().get("tan");
		String name = (String)cmd.getParams().get("name");
		String description = (String)cmd.getParams().get("description");
		String code =cmd.getId();

		if(StringUtils.trimToNull(description) == null) {
			description = name;
		}
	
		acf = auth.registerAcf( orgNbr, tan, code, name, description, client.getInetAddress().getHostAddress());
		if(acf != null) {
			initializeSession();
			synchronized( this.asqlSession ) {
				asqlSession.initialize(null, Language.EN ,acf);
			}
			isAuthenticated = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The command id is the user name and "pass" the password; on success the session is
	 * initialized with English and the user, and acf stays null.
	 */
	private boolean loginUser(AsqlAuthenticatorRemote auth, Command cmd) {
		String username = cmd.getId();
		String password = (String)cmd.getParams().get("pass");
		
		user = auth.authenticateGlobalUser(username, password);
		
		if(user != null) {
			initializeSession();
			synchronized( this.asqlSession ) {
				asqlSession.initialize( null, Language.EN, user );
			}
			isAuthenticated = true;
			return true;
		} else {
			return false;
		}
	} 
	
	/**
	 * When the "tan" param is missing, the NullPointerException from toString is caught and the
	 * default set just above is kept.
	 */
	private boolean useAcf(AsqlAuthenticatorRemote auth, Command cmd) {
		String code = cmd.getId();

		String tan = "000000"; /* Default value if no tan is submitted. */
		try {
			tan = cmd.getParams().get("tan").toString();
		} catch(NullPointerException e) { 
		} 
		
		acf = auth.authenticateGlobalAcf(code, tan, client.getInetAddress().getHostAddress());
		
		if(acf != null) {
			initializeSession();
			synchronized( this.asqlSession ) {
				asqlSession.initialize(null, Language.EN ,acf);
			}
			isAuthenticated = true;
			return true;
		} else {
			return false;
		}
	}	

	/**
	 * Only TEXT produces per-result output here; the other modes write nothing for results.
	 */
	private void renderResponse(Language language, OutputMode outputMode, BufferedWriter out, Result result ) throws IOException {
		
		switch ( outputMode ) {
			case TEXT:
				renderTextResponse(language, out, result );
				break;
		}
	}

	/**
	 * Ends each line with the platform line separator rather than the "\r\n" used elsewhere,
	 * flushes at once, and logs every line that contains no "pong;".
	 */
	private void write ( BufferedWriter out, String text ) throws IOException {
		
		out.write ( text );
		out.write ( System.lineSeparator () );
		out.flush ();
		
		if (! text.toLowerCase ().contains ( "pong;" ))
			ApplicationController.getInstance ().getEasyLogger ().info ( "asql",  "Response: {0}", new Object[]{ text } );
	}
	
	
	/**
	 * Looks up deviceId + "_" + class name, e.g.
	 * "P1_amadeus.branch.devices.impl.PrinterDeviceImpl". Each property name and value is
	 * Java-escaped, encoded as UTF-8 and Base64-encoded, giving one "name value" entry per
	 * property. A missing key gives an empty list.
	 */
	private List<String> getDeviceProperty(Map<String, List<DeviceProperties>> propertyDevices, String deviceId, String classname) {
		List<String> ret = new ArrayList<String>() ;
		String key = deviceId + "_" + classname;
		
		if(propertyDevices.containsKey ( key )) {
			List<DeviceProperties> proplist = propertyDevices.get( key );

			for( DeviceProperties devprop : proplist ) {
				
				String value = new String( Base64.encodeBytes( StringEscapeUtils.escapeJava(devprop.getValue ()).getBytes( StandardCharsets.UTF_8 )));
				String name = new String( Base64.encodeBytes( StringEscapeUtils.escapeJava(devprop.getName ()).getBytes( StandardCharsets.UTF_8 )));
				
				ret.add( name + " " + value);
			}
		}
		
		return ret;
	}
	/**
	 * Only a non-FAIL organization initialize result is rendered. Its params are positional: 1
	 * connection limit, 2-3 printers, 4-6 terminals, 7-9 drink dispensers, 11-13 peripherals,
	 * 14-17 formats, 18 meta info, 19 device properties, 20 optional extra lines; 0 and 10 are not
	 * read here.
	 */
	private void renderTextResponse(Language language, BufferedWriter out, Result result ) throws IOException {

		if( result.getSubject() == Subjects.ORGANIZATION && result.getAction() == Actions.INITIALIZE && result.getSeverity() != Severity.FAIL ) {
			//All devices can have properties, this operation is done on the database, no extra messages necessary
			//The normal behavior is, that the devices come in, and the properties are set separate, this needs the device already
			//created and thus it needs also on the reverse side an XML Document such as request to install device,
			//setProperty(device). In the handling of the installation, the properties for a device are taken a are set
			
			Map<String, List<DeviceProperties>> propertyDevices = (Map<String, List<DeviceProperties>>) result.getParams() [19];
			
			// The connection limit arrives as a string and is parsed to an int; a non-numeric
			// value throws and ends the connection through the catch in run().
			int maxNbrOfConnections = Integer.parseInt( (String) result.getParams()[1] );
			write ( out, Translator.getInstance().getMessage ( language, Subjects.ORGANIZATION, Actions.INITIALIZE, "MaxNbrOfConnections", maxNbrOfConnections  ) );
			
			Map<String,String> printerConfig =  (Map<String,String>)result.getParams()[2];
			Map<String,String> printerNames = (Map<String,String>)result.getParams()[3];
			
			Iterator<String> printers = printerConfig.keySet().iterator(); 
			while(printers.hasNext()) {
				String printer = printers.next();
				List<String> propinfo = getDeviceProperty (propertyDevices, printer, PrinterDeviceImpl.class.getName ().toString ());
				// Device names have spaces, '-', '.' and '/' removed, so "Bar-Printer 1/A" is sent
				// as "BarPrinter1A".
				write ( out, Translator.getInstance().getMessage( language, Subjects.ORGANIZATION, Actions.INITIALIZE, 
						"AcceptPrinter", printer, 
						printerNames.get( printer ).replace(" ", "").replace("-", "").replace(".", "").replace("/", ""), printerConfig.get( printer ), propinfo) );
			}
			
			Map<String,String> terminalConfig =  (Map<String,String>)result.getParams()[4];
			Map<String,String> terminalNames =  (Map<String,String>)result.getParams()[5];
			Map<String,String> terminalsn =  (Map<String,String>)result.getParams()[6];
			
			// Terminal lines carry name, serial, then config, with properties looked up under the
			// TerminalImpl class name.
			Iterator<String> terminals = terminalConfig.keySet().iterator();
			while(terminals.hasNext()) {
				String terminal = terminals.next();
				//We need further information for the properties in the Terminal Device	
				write ( out, Translator.getInstance().getMessage( language, Subjects.ORGANIZATION, Actions.INITIALIZE, 
						"AcceptTerminal", terminal, terminalNames.get( terminal ).replace(" ", "").replace("-", "").replace(".", "").replace("/", ""),
						terminalsn.get( terminal ), terminalConfig.get( terminal ),
							getDeviceProperty (propertyDevices, terminal, TerminalImpl.class.getName ().toString ()) ) );
			}

			Map<String,String> ddConfig =  (Map<String,String>)result.getParams()[7];
			Map<String,String> ddNames = (Map<String,String>)result.getParams()[8];
			Map<String,String> ddsn =  (Map<String,String>)result.getParams()[9];
			
			// Drink dispensers also look up properties under the TerminalImpl class name, keyed by
			// their own id.
			Iterator<String> drinkdispensers = ddConfig.keySet().iterator();
			while(drinkdispensers.hasNext()) {
				String terminal = drinkdispensers.next();
				//We need further information for the properties in the Terminal Device
				List<String> propinfo = getDeviceProperty (propertyDevices, terminal, TerminalImpl.class.getName ().toString ());
				
				write ( out, Translator.getInstance().getMessage( language, Subjects.ORGANIZATION, Actions.INITIALIZE, 
						"AcceptDrinkDispenser", terminal, 
						ddNames.get( terminal ).replace(" ", "").replace("-", "").replace(".", "").replace("/", ""), 
						ddsn.get( terminal ), 
						ddConfig.get( terminal),
						propinfo ));
			}
			
			Map<String,String> periConfig = (Map<String,String>)result.getParams()[11];
			Map<String,String> periNames = (Map<String,String>)result.getParams()[12];
			Map<String,String> periSerials = (Map<String,String>)result.getParams()[13];

			Iterator<String> peripheral = periConfig.keySet().iterator();
			while(peripheral.hasNext()) {
				String periString = peripheral.next();
				List<String> propinfo = getDeviceProperty (propertyDevices, periString, PeripheralEquipmentDeviceImpl.class.getName ().toString ());
				
				// For peripherals, the config is passed before the serial, the reverse of the
				// terminal order.
				write ( out, Translator.getInstance().getMessage( language, Subjects.ORGANIZATION, Actions.INITIALIZE, 
						"AcceptPeripheralEquipement", 
						periString, 
						periNames.get( periString).replace(" ", "").replace("-", "").replace(".", "").replace("/", ""),
						periConfig.get( periString), periSerials.get( periString),
						propinfo));
			}
			

			Map<String,String> formatname = (Map<String,String>)result.getParams()[14];
			Map<String,String> formatformat = (Map<String,String>)result.getParams()[15];
			Map<String,String> formatfontsize = (Map<String,String>)result.getParams()[16];
			Map<String,String> formatignore = (Map<String,String>)result.getParams()[17];
			
			// Format numbers are the keys of the name map; the other three maps are read with the
			// same key.
			Iterator<String> format = formatname.keySet().iterator();
			while(format.hasNext()) {
				String number = format.next();
				write ( out, Translator.getInstance().getMessage( language, Subjects.ORGANIZATION, Actions.INITIALIZE, 
						"AcceptFormat", number, formatname.get( number ), formatformat.get(number), formatfontsize.get(number), formatignore.get(number)) );
			}
			
			String metaInfo = (String)result.getParams()[18];
			write ( out, Translator.getInstance().getMessage( language, Subjects.ORGANIZATION, Actions.INITIALIZE, "AcceptMetaInfo", metaInfo) );
			
			//Get the bewirtungstext
			if (result.getParams().length >= 21) {
				// Present only when there are at least 21 params; each line is sent with a counter
				// starting at 1.
				String[] bewirtungstxt = (String[])result.getParams()[20];
				int i = 1 ;
				for (String line :  bewirtungstxt) {
					write ( out, Translator.getInstance().getMessage( language, Subjects.ORGANIZATION, Actions.INITIALIZE, "AcceptFormatBewirtung", "" + i, line) );
					i += 1;
				}
			}
		}
	}

	/**
	 * Null until run() has created the reader.
	 */
	public BufferedReader getIn ( ) {
		
		return in;
	}
	
	/**
	 * Null until run() has created the writer.
	 */
	public BufferedWriter getOut ( ) {
		
		return out;
	}

	/**
	 * 1024 * 1024 = 1048576, the character buffer size for both socket streams.
	 */
	private static final int MB = 1024 * 1024;
}
