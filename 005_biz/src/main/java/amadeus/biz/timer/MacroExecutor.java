package amadeus.biz.timer;

import amadeus.biz.command.CommandSequence;
import amadeus.biz.result.ResultList;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * Parses time-rule macros into command sequences and runs them through the interpreter.
 */
public interface MacroExecutor extends BusinessService {
	
	/*
	 * Constant for TIMERULE_EXECUTION
	 * 
	 * This is an indicator in the {@link CommandSequence}'s params
	 * to {@link MacroExecutor}'s process() 
	 * that a TimeRules command is to be executed.
	 * 
	 * This indicator has to be propagated to every command
	 * inside the {@link CommandSequence#getCommandSequence()}
	 * because the {@link MacroExecutor} is calling the
	 * {@link Interpreter} to process each of them.
	 */
	public static final String TIMERULE_EXECUTION = "TimeRuleExecution";
	
	/*
	 * Parses a TimeRule macro into a CommandSequence.
	 */
	public CommandSequence parse(String macro);
	
	/*
	 * Processes a sequence of parsed TimeRule commands.
	 */
	public ResultList process(ApplicationContext appctx, CommandSequence commandSequence);
	
}
