/*
 * Turns a TimeRule macro into commands and runs them. The text is split on semicolons, and each
 * statement is parsed with the ASQL lexer and parser into a Command from CommandFactory. process
 * then hands each command in turn to a new AmadeusInterpreter and gathers every result into one
 * list.
 */
package amadeus.biz.timer.impl;

import amadeus.biz.asql.ASQLLexer;
import amadeus.biz.asql.ASQLParser;
import amadeus.biz.command.Command;
import amadeus.biz.command.CommandFactory;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.command.impl.CommandSequenceImpl;
import amadeus.biz.interpreter.Interpreter;
import amadeus.biz.interpreter.impl.AmadeusInterpreter;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.impl.ResultListImpl;
import amadeus.biz.timer.MacroExecutor;
import amadeus.common.ApplicationContext;

import java.util.Arrays;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.lang.StringUtils;

public final class MacroExecutorImpl implements MacroExecutor {
	
	private static final String DELIMITER = ";";

	//
	// Singleton
	//
	private static MacroExecutor instance = new MacroExecutorImpl();

	private MacroExecutorImpl() {
		// nothing to do
	}

	public static MacroExecutor getInstance() {
		return instance;
	}
	
	//
	// Methods
	//

	@Override
	public CommandSequence parse(String macro) {
		CommandSequence cmdseq = new CommandSequenceImpl();
		String command = StringUtils.trimToNull(macro);
		if(command == null)
			return cmdseq;
		// String.split drops trailing empty pieces, so "a; b;" gives ["a", " b"], which are parsed
		// as "a;" and "b;".
		List<String> sequence = Arrays.asList(command.split(DELIMITER));
		parseCommands(sequence, cmdseq);
		return cmdseq;
	}
	
	@Override
	public ResultList process(ApplicationContext appctx, CommandSequence commandSequence) {
		ResultList results = new ResultListImpl();
		Command[] commands = commandSequence.getCommandSequence();
		appctx.registerObject("commands", commands.length);
		Interpreter interpreter = new AmadeusInterpreter();
		// Every command is interpreted even after an earlier one fails, and the returned document
		// is the one from the last command.
		for(Command command : commands) {
			if(commandSequence.getParams().containsKey(MacroExecutor.TIMERULE_EXECUTION))
				command.getParams().put(MacroExecutor.TIMERULE_EXECUTION, commandSequence.getParams().get(MacroExecutor.TIMERULE_EXECUTION));
			ResultList resultsForCmd = interpreter.interpret(appctx, command);
			results.addAll(resultsForCmd);
			results.setDocument(resultsForCmd.getDocument());
		}
		return results;
	}

	private void parseCommands(List<String> sequence, CommandSequence commandSequence) {
		for(int i = 0; i < sequence.size(); i++) {
			String str = StringUtils.trimToEmpty(sequence.get(i));
			// The delimiter removed by split is appended again before lexing.
			CharStream cs = new ANTLRStringStream(str + DELIMITER);
			ASQLLexer lexer = new ASQLLexer(cs);
			CommonTokenStream tokens = new CommonTokenStream();
			tokens.setTokenSource(lexer);
			ASQLParser parser = new ASQLParser(tokens);
			try {
				parser.asql();
			} catch (RecognitionException exc) {
				exc.printStackTrace();
			}
			// A statement with any syntax error is left out of the sequence; the other statements
			// are still added.
			if(parser.getNumberOfSyntaxErrors() == 0) {
				Command cmd = CommandFactory.getInstance().getCommand(
						parser.getAction(), parser.getSubject(), parser.getId(),
						parser.getParams(), parser.getDeviceId(),
						parser.getXml());
				commandSequence.addCommand(cmd);
			}
		}
	}
	
}
