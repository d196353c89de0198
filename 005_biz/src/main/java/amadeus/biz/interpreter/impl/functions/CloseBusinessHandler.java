/*
 * Answers a close-business command with a choice dialog rather than closing anything itself. It
 * first checks that the session exists, that a waiter is logged in, and that this waiter's day-end
 * closing permission parameter is "Y". It then returns a section of six options. Each option pairs
 * a German label with a CLOSE BUSINESS command text set as its action. The options cover same day,
 * next day or an entered date, each with and without closing tables.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.ParameterDefinition;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;

public final class CloseBusinessHandler {
    private static CloseBusinessHandler instance = new CloseBusinessHandler();
    
    private CloseBusinessHandler() {
    }
    
    /**
     * Instance field initializers run before the constructor body, so factory is set even though
     * it is declared after the constructor.
     */
    private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
    public static CloseBusinessHandler getInstance() {
        return instance;
    }

    
    public Result[] closeBusiness(ApplicationContext appctx, Command command, String functNbr) {
      AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
      if (session ==null) {
          Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
          result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
          result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
          result.setParams(new Object[]{functNbr, "syntax"});
  
          return new Result[]{result};
      }
      // The permission check below reads a waiter role parameter, so a waiter must be present
      // first.
      if (session.getWaiter()  == null) {
          Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
          result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
          result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
          result.setParams(new Object[]{functNbr, "syntax"});
          return new Result[]{result};
      }
      // Any value other than exactly "Y", including null when the parameter is unset, denies the
      // function with a NOTALLOWED fail result.
      if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_DAYENDCLOSING_ALLOWED.name()))) {
          Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
          result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
          result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
          result.setParams(new Object[]{functNbr, "syntax"});

          return new Result[]{result};
      }
      // Each dataset is added to the section before its fields are set. This works because the
      // list keeps the same object reference, so the later setters still show up in the returned
      // section.
      Section closebusinessDialog = factory.createSection("closebusiness.dialog");
      Dataset dataset = factory.createDataset();
      closebusinessDialog.getDataset().add(dataset);
      dataset.setType("closebusiness");
      dataset.setVarName("Gleicher Tag");
      dataset.setAction(factory.createAction("CLOSE BUSINESS"));

      dataset = factory.createDataset();
      closebusinessDialog.getDataset().add(dataset);
      dataset.setType("closebusiness");
      dataset.setVarName("Gleicher Tag, Tische schließen");
      dataset.setAction(factory.createAction("CLOSE BUSINESS CLOSETABLES"));

      dataset = factory.createDataset();
      closebusinessDialog.getDataset().add(dataset);
      dataset.setType("closebusiness");
      dataset.setVarName("Nächster Tag");
      dataset.setAction(factory.createAction("CLOSE BUSINESS DATE NEXTDAY"));

      dataset = factory.createDataset();
      closebusinessDialog.getDataset().add(dataset);
      dataset.setType("closebusiness");
      dataset.setVarName("Nächster Tag, Tische schließen");
      dataset.setAction(factory.createAction("CLOSE BUSINESS DATE NEXTDAY CLOSETABLES"));

      dataset = factory.createDataset();
      closebusinessDialog.getDataset().add(dataset);
      dataset.setType("closebusiness");
      dataset.setVarName("Datumseingabe");
      // The two date-entry options put a #DATE token in their command text instead of a fixed
      // date.
      dataset.setAction(factory.createAction("CLOSE BUSINESS DATE #DATE"));

      dataset = factory.createDataset();
      closebusinessDialog.getDataset().add(dataset);
      dataset.setType("closebusiness");
      dataset.setVarName("Datumseingabe, Tische schließen");
      dataset.setAction(factory.createAction("CLOSE BUSINESS DATE #DATE CLOSETABLES"));

      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      // The dialog goes back as the third param, the same slot the bon-copy dialogs use.
      result.setParams(new Object[]{functNbr, "okay",closebusinessDialog});
      return new Result[] { result};            
  }


}
