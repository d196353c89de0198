/*
 * Handles three terminal settings functions: switching the terminal's operations profile, writing
 * a price level into the current profile, and turning monitoring on or off in the current profile.
 * Each public method reads the session from the application context and passes the same three
 * gates: session present, waiter logged on, and the matching waiter role parameter equal to "Y".
 * With no "p1" command parameter a method returns a list of choices whose entries carry a
 * follow-up action string; with "p1" it applies that choice, refreshes the session's terminal
 * parameters and saves the session through AmadeusSessionManager. Each outcome is a one-element
 * Result array whose params begin with the function number and "okay" or "syntax".
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.PriceLevelType;
import amadeus.branch.article.impl.PriceLevelSequenceManagerImpl;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.dao.SiteDao;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.OperationsProfileOverride;
import amadeus.branch.profiles.Parameter;
import amadeus.branch.profiles.impl.ParameterImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no per-call state, so the single eagerly created instance can be shared; the only field
 * besides it is the object factory used to build result sections.
 */
public final class PermanentSettingsHandler {

///////////////////////////////////////////////////////////////////////////
//  SINGLETON PATTERN                                                    //
///////////////////////////////////////////////////////////////////////////

  private static PermanentSettingsHandler instance = new PermanentSettingsHandler();

  /**
   * Private so that getInstance is the only way to reach the handler.
   */
  private PermanentSettingsHandler() {
  }

  public static PermanentSettingsHandler getInstance() {
    return instance;
  }

  /**
   * Used by all three methods to create the detail sections attached to listing results.
   */
  private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

  /**
   * Without "p1" lists the active operations profiles the terminal/waiter may use; with "p1"
   * switches the terminal to that profile, or with 0 only reloads parameters, and persists the
   * terminal and session.
   */
  public Result[] changeOperationsProfile(final ApplicationContext appctx, final Command command, final String functNbr) {
    AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
    if (session == null) {
      Result result = new SimpleResult(
        command.getId(), Severity.FAIL, Code.INVALID_SESSION,
        command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{ functNbr, "syntax" });
      return new Result[] { result };
    }
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(
        command.getId(), Severity.FAIL, Code.INVALID_WAITER,
        command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{ functNbr, "syntax" });
      return new Result[] { result };
    }
    // Permission must be exactly "Y"; a missing parameter or any other value, such as "N" or "y",
    // is refused with NOTALLOWED.
    if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.CHANGE_PROFILE.name()))) {
      Result result = new SimpleResult(
          command.getId(), Severity.FAIL, Code.NOTALLOWED,
          command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{ functNbr, "syntax" });
      return new Result[] { result };
    }

    // Listing mode: no profile number was given, so the permitted choices are returned instead of
    // changing anything.
    if (command.getParams().get("p1") == null) {
      // Hole mir alle aktiven OperationsProfiles, die in meinen Erlaubten Profilen enthalten sind

      String allowedProfiles = session.getParameter(ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name());

      List<OperationsProfile> profiles = new ArrayList<OperationsProfile>();

      // A null PERMITTED_PROFILES parameter leaves the list empty, and the call still succeeds
      // with an empty section.
      if (allowedProfiles != null) {
        // A "*" anywhere in the value, even inside a list like "1,*", selects every active profile
        // from readAll instead of parsing numbers.
        if (allowedProfiles.contains("*")) {
          // ALLE
          // TODO nicht schön aber hat keine weitreichende Konsequenz
          OperationsProfile [] all = (OperationsProfile[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readAll(appctx, null);
          // readAll returning null is treated as no profiles rather than an error.
          if (all != null) {
            for (OperationsProfile p : all) {
              if(p.isActive()) {
                profiles.add(p);
              }
            }
          }
        } else {
          // SELECTION
          String[] nbrs = allowedProfiles.split(",");
          // Each comma-separated entry is looked up on its own; for "1,x,3" profiles 1 and 3 are
          // read and "x" is skipped by the catch below, and an entry with spaces such as " 3"
          // fails parsing and is skipped too.
          for (String n : nbrs) {
            try {
              int nbr = Integer.valueOf(n);
              OperationsProfile p = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, nbr);
              // Unknown numbers and inactive profiles are dropped silently, so the list can be
              // shorter than the permitted set.
              if (p != null && p.isActive()) {
                profiles.add(p);
              }
            } catch (NumberFormatException e) {
              // just ignore
            }
          }
        }
      }

      Section functionListDetails = factory.createSection("function.list.details");
      for (OperationsProfile p : profiles) {
        // Each entry's action is "904 " plus the profile number, e.g. profile 7 gives "904 7".
        FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
          functionNumber(p.getNumber()).functionName(p.getName()).withAction("904 " + p.getNumber());
      }

      Result result = new SimpleResult(
        command.getId(), Severity.INFO, Code.SUCCESS,
        command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };
    }

    String profileNbr = (String)command.getParams().get("p1");
    int nbr = 0;
    try {
      // A non-numeric "p1" falls back to 0, which then takes the parameters-only refresh path if 0
      // passes the permission check.
      nbr = Integer.parseInt(profileNbr);
    } catch (NumberFormatException exc) {
      nbr = 0;
    }

    // isInParameter tests the parsed number against the session's PERMITTED_PROFILES value; a
    // refusal is reported as NOTPOSSIBLE, unlike the role check above.
    if(!session.isInParameter(ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name(), nbr)) {
      Result result = new SimpleResult(
        command.getId(), Severity.FAIL, Code.NOTPOSSIBLE,
        command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{ functNbr, "syntax" });
      return new Result[] { result };
    }

    OperationsProfile profile = null;
    // profile 0: keep the current profile, only refresh the parameters
    if(0 != nbr) {
      // An unknown profile number returns FUNCTION_PROFILE_UNKNOWN before any booking, terminal or
      // site is touched.
      profile = (OperationsProfile) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, nbr);
      if (profile == null) {
        Result result = new SimpleResult(
                command.getId(), Severity.FAIL, Code.NOTPOSSIBLE,
                command.getSubject(), command.getAction()
        );
        result.setAmadeusCode(CodeDefinition.FUNCTION_PROFILE_UNKNOWN.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_PROFILE_UNKNOWN.getLongText(appctx.getLocale()));
        result.setParams(new Object[]{functNbr, "syntax"});
        return new Result[]{result};
      }


      // Zuvor allen offenen Buchungen abschliessen
      ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
      // The session's current table is wrapped in a list because the booking manager takes a list
      // of tables.
      tables.add(session.getTable());
      // Runs while the old profile is still set on the terminal, so open bookings are finalized
      // before the switch below.
      BookingManagerImpl.getInstance().finalizeBookingsOnlyOwnWaiter(appctx, session, tables, false, true);


      // The new profile is set on the terminal object in memory; it is saved through TerminalDao
      // further down.
      session.getTerminal().setProfile(profile);

      // und die Site des Profils in der Session setzen
      Parameter siteParam = profile.getParameter(ParameterDefinition.CommonStuff.SITE.name());
      // A missing SITE parameter or a blank value leaves the session's current site unchanged.
      String siteNbr = (siteParam != null) ? siteParam.getValue() : null;
      if (StringUtils.trimToNull(siteNbr) != null) {
        int snbr;
        try {
          // A non-numeric site value becomes 0, and site 0 is still read and set on the session,
          // whatever readByNumber returns for it.
          snbr = Integer.valueOf(siteNbr);
        } catch (Exception exc) {
          snbr = 0;
        }
        Site site = (Site) SiteDao.getInstance().readByNumber(appctx, snbr);
        session.setSite(site);
      }

      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).save(appctx, session.getTerminal());
      // The flush writes the saved terminal to the persistence store within this call, before
      // refreshTerminalParameters runs.
      appctx.getPersistencySession().flush();
    }
    // Reached for profile 0 as well, so a command with 0 only reloads the terminal parameters and
    // saves the session.
    session.refreshTerminalParameters(appctx);
    ((AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, session);

    Result result = new SimpleResult(
      command.getId(), Severity.INFO, Code.SUCCESS,
      command.getSubject(), command.getAction()
    );
    result.setAmadeusCode(CodeDefinition.FUNCTION_PROFILE_CHANGED.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_PROFILE_CHANGED.getLongText(appctx.getLocale()));
    result.setParams(new Object[] { functNbr, "okay" });
    return new Result[] { result };
  }

  /**
   * Without "p1" lists the SYSTEM price levels; with "p1" stores the chosen number as the
   * PRICELEVEL parameter of the terminal's current operations profile.
   */
  public Result[] changePriceLevel(final ApplicationContext appctx, final Command command, final String functNbr) {
    AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
    if (session == null) {
      Result result = new SimpleResult(
        command.getId(), Severity.FAIL, Code.INVALID_SESSION,
        command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{ functNbr, "syntax" });
      return new Result[] { result };
    }
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(
          command.getId(), Severity.FAIL, Code.INVALID_WAITER,
          command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{ functNbr, "syntax" });
      return new Result[] { result };
    }
    if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.CHANGE_PRICELEVEL.name()))) {
      Result result = new SimpleResult(
        command.getId(), Severity.FAIL, Code.NOTALLOWED,
        command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{ functNbr, "syntax" });
      return new Result[] { result };
    }

    if (command.getParams().get("p1") == null) {
      PriceLevelObject[] pricelevels = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx);
      // TODO Achtung: es sollten nur die erlaubten PriceLevels angezeigt werden
      Section functionListDetails = factory.createSection("function.list.details");
      for (PriceLevelObject p : pricelevels) {
        // Only price levels of type SYSTEM are offered; each entry's action is "905 " plus the
        // level number, e.g. "905 3".
        if(p.getType() == PriceLevelType.SYSTEM) {
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
            functionNumber(p.getNumber()).functionName(p.getName()).withAction("905 " + p.getNumber());
        }
      }

      Result result = new SimpleResult(
        command.getId(), Severity.INFO, Code.SUCCESS,
        command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };
    }

    String pricelevelNbr = (String)command.getParams().get("p1");
    int nbr = 0;
    try {
      // A non-numeric "p1" falls back to 0, and that 0 goes through the checks and lookup below.
      nbr = Integer.parseInt(pricelevelNbr);
    } catch (NumberFormatException exc) {
      nbr = 0;
    }

    // The parsed number is tested with isInParameter against PERMITTED_PROFILES; a refusal returns
    // NOTPOSSIBLE.
    if(!session.isInParameter(ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name(), nbr)) {
      Result result = new SimpleResult(
        command.getId(), Severity.FAIL, Code.NOTPOSSIBLE,
        command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{ functNbr, "syntax" });
      return new Result[] { result };
    }

    PriceLevelObject[] pricelevels = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx);
    PriceLevelObject pricelevel = null;
    // Linear search in sequence order; the first level with the requested number wins, and 0 from
    // bad input matches only if a level numbered 0 exists.
    for (PriceLevelObject p : pricelevels) {
      if(p.getNumber() == nbr) {
        pricelevel = p;
        break;
      }
    }

    OperationsProfile profile = session.getTerminal().getProfile();

    // A terminal without a profile and an unknown price level both produce the same
    // FUNCTION_PROFILE_UNKNOWN result.
    if (profile == null || pricelevel == null) {
      Result result = new SimpleResult(
          command.getId(), Severity.FAIL, Code.NOTPOSSIBLE,
          command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.FUNCTION_PROFILE_UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_PROFILE_UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{ functNbr, "syntax" });
      return new Result[] { result };
    }

    Parameter param = profile.getParameter(ParameterDefinition.CommonStuff.PRICELEVEL.name());
    // When the profile has no PRICELEVEL parameter yet, one is created through the profile, given
    // override NONE and attached before its value is set.
    if (param == null) {
      param = profile.makeParameter();
      param.setName(ParameterDefinition.CommonStuff.PRICELEVEL.name());
      param.setOverride(OperationsProfileOverride.NONE);
      profile.addParameter(param);
    }
    // Stored as the decimal string of the parsed number, e.g. "3".
    param.setValue(String.valueOf(nbr));

    ((AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, session);
    // Here the session is saved and the persistence session flushed before the parameters are
    // refreshed, so the refresh runs after the profile change has been written.
    appctx.getPersistencySession().flush();
    session.refreshTerminalParameters(appctx);

    Result result = new SimpleResult(
            command.getId(), Severity.INFO, Code.SUCCESS,
            command.getSubject(), command.getAction()
      );
    result.setAmadeusCode(CodeDefinition.FUNCTION_PROFILE_CHANGED.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_PROFILE_CHANGED.getLongText(appctx.getLocale()));
    result.setParams(new Object[] { functNbr, "okay" });
    return new Result[] { result };

  }

  /**
   * Offers two fixed choices, 0 and 1, and writes OP_MONITORING_ACTIVE as "N" or "Y" into the
   * terminal's current operations profile.
   */
  public Result[] changeMonitoringMode(final ApplicationContext appctx, final Command command, final String functNbr) {
    AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
    if (session == null) {
      Result result = new SimpleResult(
        command.getId(), Severity.FAIL, Code.INVALID_SESSION,
        command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{ functNbr, "syntax" });
      return new Result[] { result };
    }
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(
          command.getId(), Severity.FAIL, Code.INVALID_WAITER,
          command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{ functNbr, "syntax" });
      return new Result[] { result };
    }
    if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_ACTIVATE_MONITORING.name()))) {
      Result result = new SimpleResult(
        command.getId(), Severity.FAIL, Code.NOTALLOWED,
        command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{ functNbr, "syntax" });
      return new Result[] { result };
    }

    if (command.getParams().get("p1") == null) {
      // Built with the factory's no-argument createSection, unlike the named sections of the other
      // two listings.
      Section functionListDetails = factory.createSection();
      // Entries are keyed by the incoming function number plus the option, e.g. function "910"
      // gives "910 0" and "910 1"; the names are fixed German texts, not localized.
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " 0").functionName("Monitoring deaktivieren").withAction(functNbr + " 0");
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " 1").functionName("Monitoring aktivieren").withAction(functNbr + " 1");
      Result result = new SimpleResult(
        command.getId(), Severity.INFO, Code.SUCCESS,
        command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale()));
      result.setParams(new Object[] { functNbr, "okay", functionListDetails });
      return new Result[] { result };
    }

    String option = (String)command.getParams().get("p1");

    // Only the exact strings "0" and "1" are accepted; values such as "01" or " 1" are rejected
    // with NOTPOSSIBLE and the FUNCTION_NO_PERMISSION code.
    if(!"0".equals(option) && !"1".equals(option)) {
      Result result = new SimpleResult(
        command.getId(), Severity.FAIL, Code.NOTPOSSIBLE,
        command.getSubject(), command.getAction()
      );
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{ functNbr, "syntax" });
      return new Result[] { result };
    }

    // The parameter is read from the terminal's current profile; "1" maps to "Y" and "0" to "N" in
    // both branches below.
    Parameter param = session.getTerminal().getProfile().getParameter(ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_ACTIVE.name());
    if (param == null) {
      // A missing parameter is created directly as a ParameterImpl with override NONE and added to
      // the profile, instead of through makeParameter as in changePriceLevel.
      param = new ParameterImpl(ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_ACTIVE.name(), ("1".equals(option)) ? "Y" : "N",
              OperationsProfileOverride.NONE);
      session.getTerminal().getProfile().addParameter(param);
    } else {
      param.setValue(("1".equals(option)) ? "Y" : "N");
    }

    // Unlike the other two methods, no explicit flush follows; the parameters are refreshed first
    // and the session saved afterwards.
    session.refreshTerminalParameters(appctx);
    ((AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, session);

    Result result = new SimpleResult(
      command.getId(), Severity.INFO, Code.SUCCESS,
      command.getSubject(), command.getAction()
    );
    result.setAmadeusCode(CodeDefinition.FUNCTION_PROFILE_CHANGED.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_PROFILE_CHANGED.getLongText(appctx.getLocale()));
    result.setParams(new Object[] { functNbr, "okay" });
    return new Result[] { result };

  }

}
