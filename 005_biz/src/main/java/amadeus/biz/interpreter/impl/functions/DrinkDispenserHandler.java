package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.ParameterDefinition.WaiterRoleDrinkdispenser;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;
import amadeus.persistency.PersistencySessionV2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Apart from the ddTypes cache, the handlers keep their working data in locals and receive
 * context, command and function number as arguments, so one shared instance is enough for callers
 * from different sessions.
 */
public final class DrinkDispenserHandler {

  /**
   * Created eagerly during class initialisation, so getInstance needs neither a null check nor
   * locking to hand out the same object.
   */
  private static DrinkDispenserHandler instance = new DrinkDispenserHandler();

  /**
   * Private, leaving the static field as the source of the instance.
   */
  private DrinkDispenserHandler() {
  }

  /**
   * Returns the eagerly built instance; repeated calls give the same object, which also means the
   * same ddTypes cache.
   */
  public static DrinkDispenserHandler getInstance() {
    return instance;
  }

  /**
   * Builds the Section objects returned to the client; the listing branches ask it for a new
   * 'function.list.details' section on each call, so entries do not accumulate between requests.
   */
  private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

  /**
   * Builds the drink-dispenser main menu for the session's waiter. Unlike the action handlers it
   * rejects nobody for missing rights: after the session and waiter guards it returns SUCCESS with
   * a section holding the entries whose role flag is 'Y', so a waiter without any flag gets an
   * empty section, not a NOTALLOWED result.
   */
  public Result[] listDDFunctions(ApplicationContext appctx, Command command, String functNbr) {

    // anmeldung geprüft - auch wenn keine rechte
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    // Without a session in the context nothing else can be checked; the FAIL result carries
    // INVALID_SESSION with the UNKNOWN text in the caller's locale, and 'syntax' in the second
    // param slot where success results put 'okay'.
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellner? - auch wenn keine rechte pruefen
    if (session.getWaiter() == null) {
      // Checked before the role flags, so a session without a waiter gets INVALID_WAITER with
      // TERMINAL_OPEN_NO_WAITER rather than an empty menu.
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // Funktionsliste erzeugen
    Section functionListDetails = factory.createSection("function.list.details");

    // 00 - schankkellner
    if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_SET_TAPSTER_MODE.name()))) {
      // "Y".equals(...) makes the test exact and null-tolerant: a missing parameter, 'N' or
      // lower-case 'y' hide the entry alike. Both tapster entries, 902 to switch on and 912 to
      // switch off, hang on the single WR_SET_TAPSTER_MODE flag, matching the check in
      // activateTapsterMode and deactivateTapsterMode.
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(902).functionName("Schankkellnermodus ein").withAction();
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(912).functionName("Schankkellnermodus aus").withAction();
    }

    // 01 - datum/zeit 
    if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_SET_DATETIME.name()))) {
      // Entries are appended in the order of these checks, so the menu order is fixed by the code
      // and not by the parameter store; 851 is also the prefix ddSyncTime puts on its terminal
      // entries.
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(851).functionName("Systemdatum/-zeit synchronisieren").withAction();
    }

    // 02 - eigenen umsatz reset
    if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_RESET_OWN_SALES.name()))) {
      // 852 matches the prefix of ddResetOwnSales' entries and depends on WR_RESET_OWN_SALES, the
      // same flag that handler checks.
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(852).functionName("Eigenen Umsatz zurücksetzen").withAction();
    }

    // 03 - umsatz reset
    if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_RESET_ALL_SALES.name()))) {
      // 853 pairs with WR_RESET_ALL_SALES, the flag ddResetAnySales requires; a waiter holding
      // only the own-sales flag sees 852 without 853.
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(853).functionName("Umsatz zurücksetzen").withAction();
    }

    // 04 - eigene kredite reset
    if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_RESET_OWN_CREDITS.name()))) {
      // 854 pairs with WR_RESET_OWN_CREDITS, which ddResetOwnCredits checks again.
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(854).functionName("Eigene Kredite zurücksetzen").withAction();
    }

    // 05 - kredite reset
    if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_RESET_ALL_CREDITS.name()))) {
      // 855 pairs with WR_RESET_ALL_CREDITS, which ddResetAnyCredits checks again.
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(855).functionName("Kredite zurücksetzen").withAction();
    }

    // 06 - kellner frei
    if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_ALLOW_WAITER.name()))) {
      // 856 pairs with WR_ALLOW_WAITER, the flag of ddAllowWaiter.
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(856).functionName("Kellner freischalten").withAction();
    }

    // 07 - kellner gesperrt
    if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_DISALLOW_WAITER.name()))) {
      // 857 pairs with WR_DISALLOW_WAITER, the flag of ddDisallowWaiter.
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(857).functionName("Kellner sperren").withAction();
    }

    // 08 - tisch frei
    if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_ALLOW_TABLE.name()))) {
      // 858 pairs with WR_ALLOW_TABLE, the flag of ddAllowTable.
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(858).functionName("Tisch freischalten").withAction();
    }

    // 09 - tisch gesperrt
    if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_DISALLOW_TABLE.name()))) {
      // 859 pairs with WR_DISALLOW_TABLE, the flag of ddDisallowTable. Each handler repeats its
      // own permission check, so this menu and the handlers must be kept in step when a flag is
      // renamed or added.
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(859).functionName("Tisch sperren").withAction();
    }

    // Ergebnis
    Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    // FUNCTION_EXECUTED is formatted with functNbr, so the message names the function the client
    // asked for rather than a fixed text.
    result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
    // Worked example: a waiter whose session has only WR_SET_DATETIME='Y' and
    // WR_RESET_OWN_SALES='Y' gets params {functNbr, 'okay', section} with entries 851 then 852;
    // with no flag set the section is empty and the result is still INFO/SUCCESS.
    result.setParams(new Object[] { functNbr, "okay", functionListDetails });
    return new Result[] { result };

  }

  /**
   * Schankkellnermodus aktivieren
   * @param appctx
   * @param command
   * @param functNbr
   * @return
   */
  public Result[] activateTapsterMode(ApplicationContext appctx, Command command, String functNbr) {

    // anmeldung geprüft - auch wenn keine rechte
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    // Switches tapster mode on for the terminal held by the session. Guards run in a fixed order,
    // session, waiter, then the WR_SET_TAPSTER_MODE flag, and the first failing one returns at
    // once, so a missing session does not reach the session.getWaiter() call below.
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellner? - auch wenn keine rechte pruefen
    if (session.getWaiter() == null) {
      // Can assume session is non-null because the null case has already returned.
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellnerrollen - berechtigungen pruefen
    if (!"Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_SET_TAPSTER_MODE.name()))) {
      // A waiter without the tapster flag gets NOTALLOWED with FUNCTION_NO_PERMISSION; nothing is
      // changed or saved in that case.
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // aktivieren
    session.getTerminal().setTapsterModeActive(true);
    // The flag is set on the session's Terminal object before saving, so the save writes the new
    // mode; swapping the two steps would store the old value. The DAO comes from the
    // ApplicationController by the service name 'TerminalDao', cast to the generic
    // DataAccessObject.
    DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao");
    // Relies on the session holding a terminal. No push message is sent here; the change lives in
    // the session's Terminal object and in whatever the save persists.
    dao.save(appctx, session.getTerminal());

    // ergebnis
    Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
    // No section is attached, unlike listDDFunctions, because this call performs an action instead
    // of building a menu.
    result.setParams(new Object[] { functNbr, "okay" });
    return new Result[] { result };

  }

  /**
   * Schankkellnermodus deaktivieren
   * @param appctx
   * @param command
   * @param functNbr
   * @return
   */
  public Result[] deactivateTapsterMode(ApplicationContext appctx, Command command, String functNbr) {

    // anmeldung geprüft - auch wenn keine rechte
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    // Mirror of activateTapsterMode with the flag set to false; it checks the same
    // WR_SET_TAPSTER_MODE permission, so a waiter who may switch the mode on may also switch it
    // off.
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellner? - auch wenn keine rechte pruefen
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellnerrollen - berechtigungen pruefen
    if (!"Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_SET_TAPSTER_MODE.name()))) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // deaktivieren
    session.getTerminal().setTapsterModeActive(false);
    // Same set-then-save order as activation and the boolean is the only difference, so calling
    // this while the mode is already off saves the unchanged terminal again.
    DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao");
    dao.save(appctx, session.getTerminal());

    // ergebnis
    Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
    result.setParams(new Object[] { functNbr, "okay" });
    return new Result[] { result };

  }

  /**
   * Tisch sperren
   * @param appctx
   * @param command
   * @param functNbr
   * @return
   */
  public Result[] ddDisallowTable(ApplicationContext appctx, Command command, String functNbr) {

    // anmeldung geprüft - auch wenn keine rechte
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    // Blocks a table on a dispenser terminal over up to three calls. With no p1 it lists active
    // dispenser terminals; with p1, p2 and p3 it sends a CLOSETABLE push; with p1 but p2 or p3
    // missing it lists the waiters for that terminal. The first two guards match listDDFunctions
    // and the third demands WR_DISALLOW_TABLE.
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellner? - auch wenn keine rechte pruefen
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // berechtigungen pruefen
    if (!"Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_DISALLOW_TABLE.name()))) {
      // The permission failure returns before any params are read, so a waiter without the flag
      // does not even receive the terminal list.
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // liste oder aktion?
    if (command.getParams().get("p1") == null) {

      // Funktionsliste erzeugen
      Section functionListDetails = factory.createSection("function.list.details");
      // Stage one, taken when p1 is absent; the loop itself filters whatever TerminalDao.readAll
      // returns.
      for (Terminal t : (Terminal[]) TerminalDao.getInstance().readAll(appctx, null)) {
        // Inactive terminals and terminals whose type is not a drink dispenser are skipped; if
        // none remain the section is empty but the result is still SUCCESS.
        if (t.isActive() && t.getTerminalType().isDrinkDispenser()) {
          // The function number is extended with the terminal number, e.g. terminal 12 named 'Bar'
          // gives '859 12' labelled 'Tisch sperren für Bar'.
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("859 " + t.getNumber()).functionName("Tisch sperren für " + t.getName()).withAction();
        }
      }

      // Ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      // The section travels as the third param; callers must look there, because code and message
      // are the same as in the action results.
      return new Result[] { result };

    } else if (command.getParams().get("p2") != null && command.getParams().get("p3") != null) {

      // aktion auslösen 859 <terminalnr> <kellnernr> <tischnr>

      // terminal finden?
      int terminalNbr;
      try {
        // Stage three, taken when p1, p2 and p3 are all present. p1 must be a String; '12' parses
        // to 12, while 'abc' or a number beyond int range throws NumberFormatException.
        terminalNbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        // A parse failure becomes 0, and 0 is then treated as no terminal, so bad input falls
        // through to the result at the end of this branch instead of throwing.
        terminalNbr = 0;
      }
      if (terminalNbr != 0) {

        // terminal?
        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, terminalNbr);
        // The terminal is looked up by its number; when no terminal has that number the push is
        // skipped and the fallback result below is returned.
        if (t != null && t != null) {

          // kellner?
          int waiterNbr;
          try {
            // Same parse rule for the waiter: text that is not an int becomes 0.
            waiterNbr = Integer.valueOf((String) command.getParams().get("p2"));
          } catch (java.lang.NumberFormatException exc) {
            waiterNbr = 0;
          }
          // The lookup runs even for -1; whether it finds a waiter decides which value is sent
          // below.
          Waiter w = (Waiter) WaiterDao.getInstance().readByNumber(appctx, waiterNbr);
          // Passes when a waiter with that number exists, or when the number is -1, the value
          // behind the 'für alle Kellner' entry of the waiter list below. Example: p2='7' with
          // waiter 7 present passes; p2='x' becomes 0 and passes only if the lookup finds a waiter
          // numbered 0.
          if (w != null || waiterNbr == -1) {

            // tisch?
            int tableNbr;
            try {
              // The table number has no lookup: a value that does not parse becomes 0 and is sent
              // as table '0'.
              tableNbr = Integer.valueOf((String) command.getParams().get("p3"));
            } catch (java.lang.NumberFormatException exc) {
              tableNbr = 0;
            }

            // up - par:table,waiter
            PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
            Map<String, Object> params = new HashMap<String, Object>();
            // Values go into the map as Strings, e.g. table 4 becomes '4'; this map is the whole
            // payload next to the action code.
            params.put("table", String.valueOf(tableNbr));
            // If a waiter was found its own number is sent; otherwise this is the -1 case and '-1'
            // is sent literally.
            params.put("waiter", w != null ? String.valueOf(w.getNumber()) : "-1");
            // CLOSETABLE under subject DRINKDISPENSER, carrying the command's message id, the
            // organisation id and the terminal number as a String as target; the ACF argument
            // comes from the terminal via getAcf(appctx).getGlobalAcf(), followed by 0.
            SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.CLOSETABLE, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t
                    .getAcf(appctx).getGlobalAcf(), 0);
            // Sending happens before the result is built, so an exception from the registry
            // propagates instead of reaching the SUCCESS result.
            pr.sendPushMessage(appctx, pm);

            // ergebnis
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] { functNbr, "okay" });
            return new Result[] { result };

          }
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay" });
      return new Result[] { result };

    } else {

      // liste für 8x8 erzeugen
      Section functionListDetails = factory.createSection("function.list.details");

      // terminal finden?
      int terminalNbr;
      // Stage two, taken when p1 is present but p2 or p3 is missing. The section was created
      // before p1 is parsed, so an unusable p1 yields an empty list instead of an error.
      try {
        terminalNbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        terminalNbr = 0;
      }
      if (terminalNbr != 0) {

        // terminal?
        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, terminalNbr);
        if (t != null) {
          // The first entry carries -1 with the label 'für alle Kellner', e.g. '859 12 -1' for
          // terminal 12; the action stage accepts -1 even when no waiter has that number.
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("859 " + t.getNumber() + " -1").functionName("Tisch sperren für alle Kellner").withAction();

          // Only active waiters are offered; each gets '859 <terminal> <waiter>', e.g. waiter 7 on
          // terminal 12 'Bar' yields '859 12 7' labelled 'Tisch sperren für <waiter name> auf
          // Bar'.
          for (Waiter w : (Waiter[]) WaiterDao.getInstance().readAll(appctx, null)) {
            if (w.isActive()) {
              FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("859 " + t.getNumber() + " " + w.getNumber()).functionName("Tisch sperren für " + w.getName() + " auf "
                      + t.getName()).withAction();
            }
          }
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      // The entries go back as the third param, as in stage one.
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };

    }

  }

  /**
   * Tisch frei
   * @param appctx
   * @param command
   * @param functNbr
   * @return
   */
  public Result[] ddAllowTable(ApplicationContext appctx, Command command, String functNbr) {

    // anmeldung geprüft - auch wenn keine rechte
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    // Releases a table: the same three stages as ddDisallowTable, with WR_ALLOW_TABLE as the
    // required flag, '858' as the entry prefix and OPENTABLE as the push action.
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellner? - auch wenn keine rechte pruefen
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // berechtigungen pruefen
    if (!"Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_ALLOW_TABLE.name()))) {
      // Checked only after both guards, so a missing waiter reports INVALID_WAITER even when the
      // flag is also absent.
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // liste oder aktion?
    if (command.getParams().get("p1") == null) {

      // nach terminals listen: 858 -> 858 <terminalnr>
      Section functionListDetails = factory.createSection("function.list.details");
      // Terminal listing for the call without p1; the filter is the same active-and-dispenser test
      // as in the other listing branches.
      for (Terminal t : (Terminal[]) TerminalDao.getInstance().readAll(appctx, null)) {
        if (t.isActive() && t.getTerminalType().isDrinkDispenser()) {
          // Example entry: terminal 3 named 'Theke' becomes '858 3' labelled 'Tisch freischalten
          // für Theke'.
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("858 " + t.getNumber()).functionName("Tisch freischalten für " + t.getName()).withAction();
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };

    } else if (command.getParams().get("p2") != null && command.getParams().get("p3") != null) {

      // aktion auslösen 858 <terminalnr> <kellnernr> <tischnr>

      // grundlegende validierungen der parameter
      int terminalNbr;
      try {
        // Action call: p2 and p3 are both non-null here. Parsing mirrors ddDisallowTable, with 0
        // standing for unusable input.
        terminalNbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        terminalNbr = 0;
      }
      if (terminalNbr != 0) {

        // terminal existiert?
        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, terminalNbr);
        // An unknown terminal number skips the push and falls through to the shared result below.
        if (t != null) {

          // kellner existiert?
          int waiterNbr;
          try {
            waiterNbr = Integer.valueOf((String) command.getParams().get("p2"));
          } catch (java.lang.NumberFormatException exc) {
            waiterNbr = 0;
          }
          Waiter w = (Waiter) WaiterDao.getInstance().readByNumber(appctx, waiterNbr);
          // An existing waiter or the explicit -1 lets the request through.
          if (w != null || waiterNbr == -1) {

            // tisch
            int tableNbr;
            try {
              // tableNbr is forwarded without a lookup; a non-numeric p3 is sent as table '0'.
              tableNbr = Integer.valueOf((String) command.getParams().get("p3"));
            } catch (java.lang.NumberFormatException exc) {
              tableNbr = 0;
            }

            // up - par:table,waiter
            PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("table", String.valueOf(tableNbr));
            // The same -1 fallback as in ddDisallowTable keeps the waiter key present in the
            // payload in both cases.
            params.put("waiter", w != null ? String.valueOf(w.getNumber()) : "-1");
            // OPENTABLE is the only field that differs from the CLOSETABLE message built in
            // ddDisallowTable; target, ids and ACF arguments are assembled the same way.
            SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.OPENTABLE, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t
                    .getAcf(appctx).getGlobalAcf(), 0);
            pr.sendPushMessage(appctx, pm);
            // ergebnis
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] { functNbr, "okay" });
            return new Result[] { result };

          }
        }
      }

      // ergebnis - fehler o.ae.
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay" });
      return new Result[] { result };

    } else {

      // liste für 8x8 erzeugen
      Section functionListDetails = factory.createSection("function.list.details");

      // terminal finden?
      int terminalNbr;
      try {
        // Waiter-list call: p1 is set but p2 or p3 is missing; p1 becomes 0 on bad input, which
        // leaves the section empty.
        terminalNbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        terminalNbr = 0;
      }
      if (terminalNbr != 0) {

        // terminal?
        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, terminalNbr);
        if (t != null) {

          // The -1 entry is added first, before the per-waiter entries, so it heads the list.
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("858 " + t.getNumber() + " -1").functionName("Tisch freischalten für alle Kellner").withAction();

          // Waiters come from WaiterDao.readAll and are filtered by isActive, not by terminal.
          for (Waiter w : (Waiter[]) WaiterDao.getInstance().readAll(appctx, null)) {
            if (w.isActive()) {
              FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("858 " + t.getNumber() + " " + w.getNumber()).functionName(
                      "Tisch freischalten für " + w.getName() + " auf " + t.getName()).withAction();
            }
          }
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };

    }

  }

  /**
   * Kellner sperren
   * 
   * @param appctx
   * @param command
   * @param functNbr
   * @return
   */
  public Result[] ddDisallowWaiter(ApplicationContext appctx, Command command, String functNbr) {

    // anmeldung geprüft - auch wenn keine rechte
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    // Blocks a waiter on a dispenser terminal. Unlike the table handlers, its stages turn on p1
    // and p2 alone: no p1 lists terminals, p1 without p2 lists waiters, and p1 with p2 sends
    // CLOSEWAITER. Guard order and failure results match the other handlers; the flag is
    // WR_DISALLOW_WAITER.
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellner? - auch wenn keine rechte
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // berechtigungen pruefen
    if (!"Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_DISALLOW_WAITER.name()))) {
      // No command params are read before this check passes.
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // p3 is not read anywhere in this handler, so a table number sent along has no effect.
    if (command.getParams().get("p1") == null) {

      // nach terminals listen: 857 -> 857 <terminalnr>
      Section functionListDetails = factory.createSection("function.list.details");
      // Terminal list for the first call; entries take the form '857 <terminal>'.
      for (Terminal t : (Terminal[]) TerminalDao.getInstance().readAll(appctx, null)) {
        if (t.isActive() && t.getTerminalType().isDrinkDispenser()) {
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("857 " + t.getNumber()).functionName("Kellner sperren für " + t.getName()).withAction();
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };

    } else if (command.getParams().get("p2") == null) {

      // liste für 8x8 erzeugen => 857 <terminalnr> <kellnernr>
      Section functionListDetails = factory.createSection("function.list.details");

      // terminal finden?
      int terminalNbr;
      try {
        // Second call: p1 present, p2 absent. Example: p1='12' lists waiters for terminal 12,
        // while p1='0' or 'x' both give 0 and an empty section.
        terminalNbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        terminalNbr = 0;
      }
      if (terminalNbr != 0) {

        // terminal?
        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, terminalNbr);
        if (t != null) {
          // '857 12 -1' for terminal 12 is the 'alle Kellner' choice; passing -1 as p2 later sends
          // waiter '-1'.
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("857 " + t.getNumber() + " -1").functionName("Kellner sperren für alle Kellner").withAction();

          // Inactive waiters are left out of the list; the action stage does not test isActive, it
          // needs the lookup to return a waiter or the number to be -1.
          for (Waiter w : (Waiter[]) WaiterDao.getInstance().readAll(appctx, null)) {
            if (w.isActive()) {
              FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("857 " + t.getNumber() + " " + w.getNumber()).functionName(
                      "Kellner sperren für " + w.getName() + " auf " + t.getName()).withAction();
            }
          }
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };

    } else {

      // aktion auslösen

      // terminal validieren
      int terminalNbr;
      try {
        // Third call: p1 and p2 present. The terminal number is validated first and the waiter
        // second, matching the nesting that follows.
        terminalNbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        terminalNbr = 0;
      }
      if (terminalNbr != 0) {

        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, terminalNbr);
        if (t != null) {
          // kellner-parameter validieren
          int waiterNbr;
          try {
            // 'x' becomes 0; the request then goes through only if a waiter numbered 0 is found.
            waiterNbr = Integer.valueOf((String) command.getParams().get("p2"));
          } catch (java.lang.NumberFormatException exc) {
            waiterNbr = 0;
          }
          Waiter w = (Waiter) WaiterDao.getInstance().readByNumber(appctx, waiterNbr);
          if (w != null || waiterNbr == -1) {

            // push-ausloesung:
            PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
            Map<String, Object> params = new HashMap<String, Object>();
            // The payload has just the waiter key; no table number is sent when blocking a waiter.
            params.put("waiter", w != null ? String.valueOf(w.getNumber()) : "-1");
            // CLOSEWAITER to the terminal identified by its number String, with message id,
            // organisation id and ACF arguments built as in the table pushes.
            SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.CLOSEWAITER, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t
                    .getAcf(appctx).getGlobalAcf(), 0);
            pr.sendPushMessage(appctx, pm);
            // ergebnis
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] { functNbr, "okay" });
            return new Result[] { result };
          }
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      // Fallback for a zero or unknown terminal or an unmatched waiter number; same INFO/SUCCESS
      // shape as the sent case.
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay" });
      return new Result[] { result };

    }

  }

  /**
   * Kellner freischalten
   * 
   * @param appctx
   * @param command
   * @param functNbr
   * @return
   */
  public Result[] ddAllowWaiter(ApplicationContext appctx, Command command, String functNbr) {

    // anmeldung geprüft - auch wenn keine rechte
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    // Releases a waiter: the same stages and validation as ddDisallowWaiter, but it needs
    // WR_ALLOW_WAITER, lists '856' entries and sends OPENWAITER.
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellner? - auch wenn keine rechte
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // berechtigungen pruefen
    if (!"Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_ALLOW_WAITER.name()))) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // Dispatches on p1 and p2 only, as in ddDisallowWaiter.
    if (command.getParams().get("p1") == null) {

      // nach terminals listen: 856 -> 856 <terminalnr>
      Section functionListDetails = factory.createSection("function.list.details");
      for (Terminal t : (Terminal[]) TerminalDao.getInstance().readAll(appctx, null)) {
        if (t.isActive() && t.getTerminalType().isDrinkDispenser()) {
          // Example: active dispenser terminal 5 named 'Keller' appears as '856 5'.
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("856 " + t.getNumber()).functionName("Kellner freischalten für " + t.getName()).withAction();
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };

    } else if (command.getParams().get("p2") == null) {

      // liste für 8x8 erzeugen => 856 <terminalnr> <kellnernr>
      Section functionListDetails = factory.createSection("function.list.details");

      // terminal finden?
      int terminalNbr;
      try {
        // Terminal number for the waiter list; a parse failure gives 0 and an empty but still
        // returned section.
        terminalNbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        terminalNbr = 0;
      }
      if (terminalNbr != 0) {

        // terminal?
        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, terminalNbr);
        if (t != null) {
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("856 " + t.getNumber() + " -1").functionName("Kellner freischalten für alle Kellner").withAction();

          // Active waiters only, one entry each after the -1 entry.
          for (Waiter w : (Waiter[]) WaiterDao.getInstance().readAll(appctx, null)) {
            if (w.isActive()) {
              FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("856 " + t.getNumber() + " " + w.getNumber()).functionName(
                      "Kellner freischalten für " + w.getName() + " auf " + t.getName()).withAction();
            }
          }
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };

    } else {

      // aktion auslösen: 856 <terminalnr> <kellnernr>

      // terminal validieren
      int terminalNbr;
      try {
        // Action call with p1 and p2; numbers are validated in the same order as in the
        // block-waiter action.
        terminalNbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        terminalNbr = 0;
      }
      if (terminalNbr != 0) {

        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, terminalNbr);
        if (t != null) {
          // kellner-parameter validieren
          int waiterNbr;
          try {
            waiterNbr = Integer.valueOf((String) command.getParams().get("p2"));
          } catch (java.lang.NumberFormatException exc) {
            waiterNbr = 0;
          }
          Waiter w = (Waiter) WaiterDao.getInstance().readByNumber(appctx, waiterNbr);
          // An existing waiter, or -1 from the 'alle Kellner' entry, lets the OPENWAITER push go
          // out.
          if (w != null || waiterNbr == -1) {
            // push-ausloesung:
            PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("waiter", w != null ? String.valueOf(w.getNumber()) : "-1");
            // OPENWAITER is the counterpart action to CLOSEWAITER; the other message fields match
            // ddDisallowWaiter.
            SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.OPENWAITER, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t
                    .getAcf(appctx).getGlobalAcf(), 0);
            pr.sendPushMessage(appctx, pm);
            // ergebnis
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] { functNbr, "okay" });
            return new Result[] { result };

          }
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay" });
      return new Result[] { result };

    }

  }

  /**
   * Alle Kredite zurücksetzen
   * 
   * @param appctx
   * @param command
   * @param functNbr
   * @return
   */
  public Result[] ddResetAnyCredits(ApplicationContext appctx, Command command, String functNbr) {

    // anmeldung geprüft - auch wenn keine rechte
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    // Resets credits on a dispenser terminal for one waiter or for the -1 'alle Kellner' entry. It
    // needs WR_RESET_ALL_CREDITS and follows the p1/p2 stages of the waiter handlers, with prefix
    // '855' and push action DELETECREDITS.
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellner? - auch wenn keine rechte
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // berechtigungen pruefen
    if (!"Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_RESET_ALL_CREDITS.name()))) {
      // Only WR_RESET_ALL_CREDITS is accepted here; a waiter holding just WR_RESET_OWN_CREDITS
      // must use ddResetOwnCredits, which cannot target other waiters.
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    if (command.getParams().get("p1") == null) {

      // nach terminals listen: 855 -> 855 <terminalnr>
      Section functionListDetails = factory.createSection("function.list.details");
      for (Terminal t : (Terminal[]) TerminalDao.getInstance().readAll(appctx, null)) {
        if (t.isActive() && t.getTerminalType().isDrinkDispenser()) {
          // Example: active dispenser terminal 2 gives the entry '855 2'.
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("855 " + t.getNumber()).functionName("Kredit zurücksetzen für " + t.getName()).withAction();
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };

    } else if (command.getParams().get("p2") == null) {

      // liste für 8x8 erzeugen => 855 <terminalnr> <kellnernr>
      Section functionListDetails = factory.createSection("function.list.details");

      // terminal finden?
      int terminalNbr;
      try {
        // p2 absent: list waiters for the terminal in p1; an invalid p1 gives 0 and an empty list.
        terminalNbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        terminalNbr = 0;
      }
      if (terminalNbr != 0) {

        // terminal?
        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, terminalNbr);
        if (t != null) {
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("855 " + t.getNumber() + " -1").functionName("Kredit zurücksetzen für alle Kellner").withAction();

          // Waiters from WaiterDao.readAll, filtered by isActive; each becomes '855 <terminal>
          // <waiter>'.
          for (Waiter w : (Waiter[]) WaiterDao.getInstance().readAll(appctx, null)) {
            if (w.isActive()) {
              FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("855 " + t.getNumber() + " " + w.getNumber()).functionName(
                      "Kredit zurücksetzen für " + w.getName() + " auf " + t.getName()).withAction();
            }
          }
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };

    } else {

      // aktion auslösen

      // terminal validieren
      int terminalNbr;
      try {
        terminalNbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        terminalNbr = 0;
      }
      if (terminalNbr != 0) {

        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, terminalNbr);
        if (t != null) {
          // kellner-parameter validieren
          int waiterNbr;
          try {
            // Waiter number from p2; -1 is the value carried by the 'alle Kellner' entry.
            waiterNbr = Integer.valueOf((String) command.getParams().get("p2"));
          } catch (java.lang.NumberFormatException exc) {
            waiterNbr = 0;
          }
          Waiter w = (Waiter) WaiterDao.getInstance().readByNumber(appctx, waiterNbr);
          if (w != null || waiterNbr == -1) {

            // push-ausloesung:
            PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
            Map<String, Object> params = new HashMap<String, Object>();
            // The waiter key holds the found waiter's number or '-1'; credits are addressed per
            // waiter through this one key.
            params.put("waiter", w != null ? String.valueOf(w.getNumber()) : "-1");
            // DELETECREDITS to the terminal; ddResetOwnCredits sends the same action and differs
            // in where the waiter number comes from.
            SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.DELETECREDITS, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t
                    .getAcf(appctx).getGlobalAcf(), 0);
            pr.sendPushMessage(appctx, pm);
            // ergebnis
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] { functNbr, "okay" });
            return new Result[] { result };
          }
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay" });
      return new Result[] { result };

    }

  }

  /**
   * Eigene Kredite zurücksetzen
   * 
   * @param appctx
   * @param command
   * @param functNbr
   * @return
   */
  public Result[] ddResetOwnCredits(ApplicationContext appctx, Command command, String functNbr) {

    // anmeldung geprüft - auch wenn keine rechte
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    // Resets the requesting waiter's own credits on a chosen dispenser terminal. It has two
    // stages, not three: no p1 lists terminals and any p1 triggers the action, because the waiter
    // is taken from the session instead of from p2.
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellner? - auch wenn keine rechte
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // berechtigungen pruefen
    if (!"Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_RESET_OWN_CREDITS.name()))) {
      // WR_RESET_OWN_CREDITS suffices here; WR_RESET_ALL_CREDITS alone does not grant this
      // function.
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // Any p2 or p3 sent along is ignored; p1 alone decides between list and action.
    if (command.getParams().get("p1") == null) {

      // nach terminals listen: 854 -> 854 <terminalnr>
      Section functionListDetails = factory.createSection("function.list.details");
      for (Terminal t : (Terminal[]) TerminalDao.getInstance().readAll(appctx, null)) {
        if (t.isActive() && t.getTerminalType().isDrinkDispenser()) {
          // Example: terminal 4 named 'Bar' gives '854 4' labelled 'Eigenen Kredit zurücksetzen
          // für Bar'.
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("854 " + t.getNumber()).functionName("Eigenen Kredit zurücksetzen für " + t.getName()).withAction();
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };

    } else {

      // aktion auslösen

      // terminal validieren
      int nbr;
      try {
        // p1 parses as in the other handlers: '4' gives 4, while unparsable text gives 0 and no
        // push.
        nbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        nbr = 0;
      }
      if (nbr != 0) {

        // When the terminal number is unknown the push is skipped and the shared fallback result
        // is returned.
        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, nbr);
        if (t != null) {

          // Session suchen
          AmadeusSessionManagerImpl.getInstance().getSession(appctx, t);
          if (t != null) {

            // push-ausloesung:
            PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
            Map<String, Object> params = new HashMap<String, Object>();
            // The waiter number comes from the session, not the command, so the push names only
            // the waiter logged in on this session; the earlier waiter guard keeps getWaiter()
            // non-null here.
            params.put("waiter", String.valueOf(session.getWaiter().getNumber()));
            // Same DELETECREDITS action as ddResetAnyCredits, so the dispenser receives the same
            // message shape either way.
            SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.DELETECREDITS, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t
                    .getAcf(appctx).getGlobalAcf(), 0);
            pr.sendPushMessage(appctx, pm);

            // ergebnis
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] { functNbr, "okay" });
            return new Result[] { result };

          }
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay" });
      return new Result[] { result };

    }

  }

  /**
   * Alle Umsätze zurücksetzen
   * 
   * @param appctx
   * @param command
   * @param functNbr
   * @return
   */
  public Result[] ddResetAnySales(ApplicationContext appctx, Command command, String functNbr) {

    // anmeldung geprüft - auch wenn keine rechte
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    // Resets sales on a dispenser terminal for a chosen waiter or the -1 entry; the structure
    // matches ddResetAnyCredits with WR_RESET_ALL_SALES, prefix '853' and action DELETESALES.
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellner? - auch wenn keine rechte
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellnerrollen - berechtigungen pruefen
    if (!"Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_RESET_ALL_SALES.name()))) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // Branches on p1 and p2; p3 plays no role.
    if (command.getParams().get("p1") == null) {

      // nach terminals listen: 853 -> 853 <terminalnr>
      Section functionListDetails = factory.createSection("function.list.details");
      for (Terminal t : (Terminal[]) TerminalDao.getInstance().readAll(appctx, null)) {
        if (t.isActive() && t.getTerminalType().isDrinkDispenser()) {
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("853 " + t.getNumber()).functionName("Umsatz zurücksetzen für " + t.getName()).withAction();
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };

    } else if (command.getParams().get("p2") == null) {

      // liste für 8x8 erzeugen => 853 <terminalnr> <kellnernr>
      Section functionListDetails = factory.createSection("function.list.details");

      // terminal finden?
      int terminalNbr;
      try {
        // Waiter-list stage for terminal p1; for example p1='8' lists '853 8 -1' and then an '853
        // 8 <waiter>' entry per active waiter.
        terminalNbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        terminalNbr = 0;
      }
      if (terminalNbr != 0) {

        // terminal?
        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, terminalNbr);
        if (t != null) {
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("853 " + t.getNumber() + " -1").functionName("Umsatz zurücksetzen für alle Kellner").withAction();

          for (Waiter w : (Waiter[]) WaiterDao.getInstance().readAll(appctx, null)) {
            if (w.isActive()) {
              FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("853 " + t.getNumber() + " " + w.getNumber()).functionName(
                      "Umsatz zurücksetzen für " + w.getName() + " auf " + t.getName()).withAction();
            }
          }
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };

    } else {

      // aktion auslösen

      // terminal validieren
      int terminalNbr;
      try {
        terminalNbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        terminalNbr = 0;
      }
      if (terminalNbr != 0) {

        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, terminalNbr);
        if (t != null) {

          // kellner-parameter validieren
          int waiterNbr;
          try {
            // p2 parse; a failure gives 0, which passes only if a waiter numbered 0 exists.
            waiterNbr = Integer.valueOf((String) command.getParams().get("p2"));
          } catch (java.lang.NumberFormatException exc) {
            waiterNbr = 0;
          }
          Waiter w = (Waiter) WaiterDao.getInstance().readByNumber(appctx, waiterNbr);
          if (w != null || waiterNbr == -1) {

            // push-ausloesung:
            PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("waiter", w != null ? String.valueOf(w.getNumber()) : "-1");
            // DELETESALES with the waiter key as the sole payload entry.
            SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.DELETESALES, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t
                    .getAcf(appctx).getGlobalAcf(), 0);
            pr.sendPushMessage(appctx, pm);

            // ergebnis
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] { functNbr, "okay" });
            return new Result[] { result };
          }
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      // Zero or unknown terminal, or an unmatched waiter: no push, and the same success-shaped
      // result.
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay" });
      return new Result[] { result };

    }

  }

  /**
   * Eigene Umsätze zurücksetzen
   * 
   * @param appctx
   * @param command
   * @param functNbr
   * @return
   */
  public Result[] ddResetOwnSales(ApplicationContext appctx, Command command, String functNbr) {

    // anmeldung geprüft - auch wenn keine rechte
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    // Own-sales counterpart of ddResetOwnCredits: two stages keyed on p1, WR_RESET_OWN_SALES as
    // the flag, and the waiter number taken from the session.
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellner? - auch wenn keine rechte
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellnerrollen - berechtigungen pruefen
    if (!"Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_RESET_OWN_SALES.name()))) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    if (command.getParams().get("p1") == null) {

      // nach terminals listen: 852 -> 852 <terminalnr>
      Section functionListDetails = factory.createSection("function.list.details");
      for (Terminal t : (Terminal[]) TerminalDao.getInstance().readAll(appctx, null)) {
        if (t.isActive() && t.getTerminalType().isDrinkDispenser()) {
          // Example: '852 4' labelled 'Eigenen Umsatz zurücksetzen für' followed by the name of
          // terminal 4.
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("852 " + t.getNumber()).functionName("Eigenen Umsatz zurücksetzen für " + t.getName()).withAction();
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };

    } else {

      // aktion auslösen

      // terminal validieren
      int nbr;
      try {
        // Only p1 is parsed; 0 after a failure skips the push.
        nbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        nbr = 0;
      }
      if (nbr != 0) {

        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, nbr);
        if (t != null) {

          // push-ausloesung:
          PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
          Map<String, Object> params = new HashMap<String, Object>();
          // The session waiter's number again, so the push names only the logged-in waiter; p2 is
          // not consulted.
          params.put("waiter", String.valueOf(session.getWaiter().getNumber()));
          // DELETESALES, the same action ddResetAnySales sends, addressed to the terminal number.
          SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.DELETESALES, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t.getAcf(appctx)
                  .getGlobalAcf(), 0);
          pr.sendPushMessage(appctx, pm);

          // ergebnis
          Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
          result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
          result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
          result.setParams(new Object[] { functNbr, "okay" });
          return new Result[] { result };

        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay" });
      return new Result[] { result };

    }

  }

  /**
   * Systemdatum/-zeit synchronisieren
   * 
   * @param appctx
   * @param command
   * @param functNbr
   * @return
   */
  public Result[] ddSyncTime(ApplicationContext appctx, Command command, String functNbr) {

    // anmeldung geprüft - auch wenn keine rechte
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    // Pushes a time-setting request to one dispenser terminal; needs WR_SET_DATETIME and has two
    // stages keyed on p1.
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellner? - auch wenn keine rechte
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    // kellnerrollen - berechtigungen pruefen
    if (!"Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_SET_DATETIME.name()))) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "syntax" });
      return new Result[] { result };
    }

    if (command.getParams().get("p1") == null) {

      // nach terminals listen: 851 -> 851 <terminalnr>
      Section functionListDetails = factory.createSection("function.list.details");
      for (Terminal t : (Terminal[]) TerminalDao.getInstance().readAll(appctx, null)) {
        if (t.isActive() && t.getTerminalType().isDrinkDispenser()) {
          // Example: terminal 6 named 'Terrasse' becomes '851 6' labelled 'Zeit setzen für
          // Terrasse'.
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("851 " + t.getNumber()).functionName("Zeit setzen für " + t.getName()).withAction();
        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };

    } else {

      // aktion auslösen

      // terminal validieren
      int nbr;
      try {
        // Only the terminal number is needed; p2 and p3 are not read.
        nbr = Integer.valueOf((String) command.getParams().get("p1"));
      } catch (java.lang.NumberFormatException exc) {
        nbr = 0;
      }
      if (nbr != 0) {

        Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, nbr);
        if (t != null) {

          // push-ausloesung:
          PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
          // The map stays empty: the request carries no date or time value, just the SETTIME
          // action.
          Map<String, Object> params = new HashMap<String, Object>();
          // Message id, organisation id, target and ACF arguments are built as in the other
          // dispenser pushes.
          SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.SETTIME, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t.getAcf(appctx)
                  .getGlobalAcf(), 0);
          pr.sendPushMessage(appctx, pm);

          // ergebnis
          Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
          result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
          result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
          result.setParams(new Object[] { functNbr, "okay" });
          return new Result[] { result };

        }
      }

      // ergebnis
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
      result.setParams(new Object[] { functNbr, "okay" });
      return new Result[] { result };

    }

  }

  /**
   * Metadaten für terminaltypen cachen
   */
  private String ddTypes = null;

  /**
   * Terminaltypen cachen
   */
  @SuppressWarnings("unchecked")
  private void initializeDDTypes() {
    // Fills the ddTypes cache from the database. The master session is closed right after list(),
    // so the ids are already read when the loop runs; the @SuppressWarnings silences the unchecked
    // conversion of the raw query result to List<Integer>.
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    // Selects the ids of terminal types whose device column is DRINKDISPENSER; the loop below
    // expects Integer elements.
    List<Integer> tts = ps.createNativeQuery("SELECT id FROM TerminalTypes WHERE device = 'DRINKDISPENSER';").list();
    ApplicationController.getInstance().closeMasterPersistencySession(ps);
    // Starts from an empty String rather than null, so an empty result still marks the cache as
    // loaded and getDDTypes does not query again.
    ddTypes = "";
    for (Integer i : tts) {
      // Each id is prefixed with a comma, e.g. ids 3 and 7 build ',3,7'.
      ddTypes += "," + String.valueOf(i);
    }
    // The length check guards substring(1) on an empty result; with ids 3 and 7 the leading comma
    // is cut to give '3,7'.
    if (ddTypes.length() > 0) {
      ddTypes = ddTypes.substring(1);
    }
  }

  /**
   * Ermittelt Terminaltypen des Gerätetypes DRINKDISPENSER
   * 
   * @return
   */
  public String getDDTypes() {
    // Loads on the first call only; later calls return the cached String, so changes to
    // TerminalTypes after that are not picked up by this instance.
    if (ddTypes == null) {
      initializeDDTypes();
    }
    // Ids joined by commas without spaces, e.g. '3,7', or an empty String when no type matches.
    return ddTypes;
  }

}
