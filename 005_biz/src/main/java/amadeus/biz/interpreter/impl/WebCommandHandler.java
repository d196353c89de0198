/*
 * Answers web commands through one shared handler. A REPORT action builds a child-organization
 * report for an optional organization and time window, and every other action gets a failure
 * result; either way the caller receives an array holding exactly one Result.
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
import amadeus.branch.reporting.abis.AbisDataGenerator;
import amadeus.branch.reporting.abis.impl.AbisDataGeneratorImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;

import java.util.Date;

public final class WebCommandHandler implements CommandHandler {

  private static CommandHandler instance = new WebCommandHandler();

  private WebCommandHandler() {
  }

  public static CommandHandler getInstance() {
    return instance;
  }
  
  @Override
  public Result[] handleCommand(ApplicationContext appctx, Command command) {

    switch(command.getAction()) {
      case REPORT:
        return makeReport(appctx, command);
      default:
        // Any action other than REPORT lands here; the result carries the terminal-not-started
        // code and a message localized to the context's locale, with the command id as its
        // argument.
        Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.ORGANIZATION, Actions.UNKNOWN);
        sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
        sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), new Object[] {command.getId()}));
        return new Result[] { sr };
    }
  }


  private Result[] makeReport(ApplicationContext appctx, Command command) {
    Result result = new SimpleResult(command.getId(),Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    // Each parameter is optional but is cast directly, so a value of another type under orgid,
    // datefrom or dateuntil throws ClassCastException.
    Integer orgId = (Integer) (command.getParams() != null ? command.getParams().get("orgid") : null);
    Date dateFrom = (Date) (command.getParams() != null ? command.getParams().get("datefrom") : null);
    Date dateUntil = (Date) (command.getParams() != null ? command.getParams().get("dateuntil") : null);
    // The default applies only when datefrom is missing: the window starts 4 * 60 * 60 * 1000 =
    // 14,400,000 ms before now, and dateuntil becomes now only if it was missing too; a given
    // datefrom with no dateuntil passes null on as the end.
    if (dateFrom == null) {
      // default: the last four hours
      dateFrom = new Date(System.currentTimeMillis() - 1000*60*60*4);
      if (dateUntil == null) {
        dateUntil = new Date();
      }
    }
    AbisDataGenerator abis = AbisDataGeneratorImpl.getInstance();
    // Without orgid the generator overload without an organization is used; either way the report
    // becomes the single param of the INFO result.
    if (orgId == null) {
      result.setParams(new Object[] {abis.getChildOrganizationReport(appctx, dateFrom, dateUntil)});
    } else {
      result.setParams(new Object[] {abis.getChildOrganizationReport(appctx, dateFrom, dateUntil, orgId) });
    }
    return new Result[] {result};
  }
  
}
