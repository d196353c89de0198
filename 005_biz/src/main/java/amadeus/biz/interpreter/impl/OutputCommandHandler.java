/*
 * Handles output commands. SET echoes the requested mode back as the result's only parameter, GET
 * answers success with no parameters, and any other action yields a FAIL result. A single instance
 * is created at class load and reached through getInstance.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;

public class OutputCommandHandler implements CommandHandler {

    /**
     * Sole instance; the private constructor prevents any other.
     */
    private static CommandHandler instance;
    
    static {
        instance = new OutputCommandHandler();
    }
    
    private OutputCommandHandler() {
    }
    
    public static CommandHandler getInstance() {
        return instance;
    }
    
    public Result[] handleCommand(ApplicationContext appctx, Command command) {

        switch (command.getAction()) {
        case SET:
            return setOutput(appctx, command);
        case GET:
            return getOutput(appctx, command);
        // Unknown actions fail with UNKNOWN_OPTION and subject ORGANIZATION, with a localized
        // message carrying the command id.
        default:
            Result sr = new SimpleResult(
                    command.getId(),
                    Severity.FAIL,
                    Code.UNKNOWN_OPTION,
                    Subjects.ORGANIZATION,
                    Actions.UNKNOWN);
            sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
            sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.
                    getLongText(appctx.getLocale(), new Object[] { command.getId() }));
            return new Result[] { sr };
        }
    }

    protected Result[] setOutput(ApplicationContext appctx, Command command) {
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
                command.getSubject(), command.getAction());
        
        // The mode parameter must be present, since a missing one makes toString throw
        // NullPointerException; the value is stored as given, with no check.
        String mode = command.getParams().get("mode").toString();
        
        result.setParams(new Object[] { mode });
        
        return new Result[] { result };
    }
    
    protected Result[] getOutput(ApplicationContext appctx, Command command) {
        // Success result with no parameters.
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
                command.getSubject(), command.getAction());
        
        return new Result[] { result };
    }
}
