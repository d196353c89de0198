/*
 * Answers GET requests for the exchange rate between two currencies; handleCommand sends GET to
 * getCurrencyXR and answers any other action with one FAIL result carrying the
 * TERMINAL_NOT_STARTED code. getCurrencyXR reads the "from" and "to" Currency params, asks the
 * shared CurrencyConverter instance for the rate, and returns one success result that holds both
 * currencies and the rate.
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
import amadeus.i18n.Currency;
import amadeus.tools.currency.CurrencyConverter;

import java.math.BigDecimal;

public class CurrencyCommandHandler implements CommandHandler {

    
    
    /**
     * Created eagerly and shared; the private constructor leaves getInstance as the only access
     * point.
     */
    private static CommandHandler instance = new CurrencyCommandHandler();
    
    private CurrencyCommandHandler(){
        
    }
    
    public static CommandHandler getInstance(){
        return instance;
    }
    /**
     * the main handler selecting the right method of processing
     */
    @Override
    public Result[] handleCommand(ApplicationContext appctx, Command command) {
        
        switch (command.getAction()){
        case GET:
            return getCurrencyXR(appctx,command);
        default:
            // The command id is filled into the TERMINAL_NOT_STARTED message so the caller can
            // match the failure to its command.
            Result terminalnostarted =  new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.ORGANIZATION, Actions.UNKNOWN);
            terminalnostarted.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
            terminalnostarted.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), new Object[]{command.getId()}));
            return new Result[]{terminalnostarted};
        }
    }

    
    /**
     * returns the exchange rate between the "from" and "to" currencies
     * as params: from currency, rate, to currency
     */
    protected Result[] getCurrencyXR(ApplicationContext appctx, Command command){
        
        
        // response data
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());                
        
        //Calculations
        Double rate = 1D;
        try{
            // Both params are cast to Currency, so other types here throw ClassCastException
            // instead of producing a result; a NumberFormatException from the converter is
            // rethrown to the caller, so no result is returned in that case.
            rate = CurrencyConverter.Instance.get().getRate((Currency)command.getParams().get("from"), (Currency)command.getParams().get("to"));
        }catch (NumberFormatException e) {
            // the rate could not be determined, so no rate is reported
            throw e;
        }
        BigDecimal bd = new BigDecimal(1D/rate);
        bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
        
        
        
        // The order of the params is from, rate, to; rate is the Double the converter returned,
        // unchanged.
        result.setParams(new Object[]{(Currency)command.getParams().get("from"), rate, (Currency)command.getParams().get("to")});
        
                
        
        
        return new Result[]{result};
    }

}
