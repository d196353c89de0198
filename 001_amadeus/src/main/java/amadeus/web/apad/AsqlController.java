/*
 * Runs ASQL text for a table and returns the result document. execute puts a start command for a
 * fixed terminal and a table command before the caller's text, splits the whole text on semicolons
 * and parses each part with the ANTLR-generated lexer and parser into a Command. Only parts that
 * parse without syntax errors join the command sequence. The sequence is processed on a newly
 * looked-up remote session, which is then closed. execute is synchronized on the single shared
 * instance, so only one call runs at a time.
 */
package amadeus.web.apad;

import amadeus.biz.asql.ASQLLexer;
import amadeus.biz.asql.ASQLParser;
import amadeus.biz.command.Command;
import amadeus.biz.command.CommandFactory;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.command.impl.CommandSequenceImpl;
import amadeus.biz.result.ResultList;
import amadeus.biz.session.AsqlSession;
import amadeus.biz.session.AsqlSessionRemote;
import amadeus.jaxb.model.Document;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.lang.StringUtils;

public final class AsqlController {

	/**
	 * Organization number the ASQL session is initialized with
	 */
	public static final int ORGANIZATIOM_NUMBER = 2;
	
	/**
	 * Terminal number used in the generated start command
	 */
	public static final int TERMINAL_NUMBER = 7;

	private static AsqlController instance = new AsqlController();
	private static final String DELIMITER = ";";

	private AsqlController() {
	}

	public static AsqlController getInstance() {
		return instance;
	}

	public synchronized Document execute(String table, String asql) {
		// For example, table "t" with asql "x" gives "d 7: start; table t;  x", which is split
		// into "d 7: start", " table t" and "  x". With a null asql, the trailing ";" survives
		// trimming, but split drops the empty last part.
		String command = "d " + TERMINAL_NUMBER + ": start; table " + table + "; ";
		
		if (asql != null) {
			command += " " + asql;
		}
		command = StringUtils.trim(command);
		System.out.println(command);

		List<String> sequence = Arrays.asList(command.split(DELIMITER));

		// create sequence:
		CommandSequence commandSequence = new CommandSequenceImpl();
		// A RecognitionException aborts the whole call with null, while parts that only count
		// syntax errors are skipped silently.
		try { parseCommands(sequence, commandSequence); }
		catch(RecognitionException exc) { exc.printStackTrace(); return null; }

		// process sequence:
		AsqlSessionRemote asqlSession = getAsqlSession(); 
		ResultList resultSet;
		// The remote session is locked while it processes the sequence and is closed once
		// processing returns.
		synchronized (asqlSession) {
			resultSet = asqlSession.process(commandSequence);
		}
		asqlSession.close();

		return resultSet.getDocument();
	}

	private void parseCommands(List<String> sequence, CommandSequence commandSequence) throws RecognitionException {
		for(int i = 0; i < sequence.size(); i++) {
			// split removes the delimiter, so each trimmed part gets its ";" back before lexing.
			CharStream cs = new ANTLRStringStream(StringUtils.trimToEmpty(sequence.get(i)) + ";");
			ASQLLexer lexer = new ASQLLexer(cs);
			CommonTokenStream tokens = new CommonTokenStream();			
			tokens.setTokenSource(lexer);
			ASQLParser parser = new ASQLParser(tokens);
			// The parse result is read back from the parser's getters when it reports no syntax
			// errors.
			parser.asql();
			if(parser.getNumberOfSyntaxErrors() == 0) {
				Command cmd = CommandFactory.getInstance().getCommand(
						parser.getAction(), 
						parser.getSubject(), 
						parser.getId(), 
						parser.getParams(), 
						parser.getDeviceId(), 
						parser.getXml());
				commandSequence.addCommand(cmd);					
			}
		}
	}

	public AsqlSessionRemote getAsqlSession() {
		// local session, initialized and then discarded
		if ("".isEmpty()) {
			AsqlSessionRemote asql = new AsqlSession();
			asql.initialize(ORGANIZATIOM_NUMBER);
		}
		
		// The looked-up remote session is initialised with organization number 2 before it is
		// returned; on a NamingException the trace is printed and null is returned.
		try {		
			Properties properties = new Properties();
			properties.setProperty("java.naming.factory.initial", "org.apache.openejb.client.LocalInitialContextFactory");
			InitialContext initialContext = new InitialContext(properties);			
			AsqlSessionRemote asql = (AsqlSessionRemote) initialContext.lookup("AsqlSessionRemote");
			
			asql.initialize(ORGANIZATIOM_NUMBER);
			return asql;
		}
		catch (NamingException exc) {
			exc.printStackTrace();
		}
		return null;
	}

}
