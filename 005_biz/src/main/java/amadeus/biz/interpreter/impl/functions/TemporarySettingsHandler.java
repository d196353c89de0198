/*
 * Lets a waiter with the CHANGE_SITE permission see and switch the sales site that applies to the
 * current session's table. Both methods read the session stored in the ApplicationContext under
 * "AMADEUS_SESSION", check that it and its waiter are set, and return a single Result whose params
 * start with functNbr and "syntax" on failure or "okay" on success. listTemporarySettings offers
 * entry 71. changeSituation with no "p1" lists the allowed active sites; with "p1" it records the
 * chosen site as the session's override site, recalculates the slip, saves the session and returns
 * the refreshed slip sections.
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
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.booking.impl.RefreshSectionType;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * Single eagerly created instance reached through getInstance; apart from the shared section
 * factory it holds no state, so everything a call works on comes from the ApplicationContext and
 * Command passed in.
 */
public final class TemporarySettingsHandler {
    private static TemporarySettingsHandler instance = new TemporarySettingsHandler();

    private TemporarySettingsHandler(){}

    public static TemporarySettingsHandler getInstance() {
        return instance;
    }

    private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

    /**
     * Returns one Result. It fails with INVALID_SESSION or INVALID_WAITER when the session or its
     * waiter is missing; otherwise it returns FUNCTION_EXECUTED with functNbr as message argument
     * and a "function.list.details" section as third param.
     */
    public Result[] listTemporarySettings(ApplicationContext appctx, Command command, String functNbr) {

        AmadeusSession as = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
        if (as == null) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }
        if (as.getWaiter() == null) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }
        Section functionListDetails = this.factory.createSection("function.list.details");
        // "Y".equals is null-safe, so an unset CHANGE_SITE parameter counts as not granted; the
        // section then stays empty but the call still reports success.
        if ("Y".equals(as.getParameter(ParameterDefinition.WaiterRolePermissions.CHANGE_SITE.name()))) {
            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                    .functionNumber(71)
                    .functionName("Verkaufssituation einstellen")
                    .withAction();
        }
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
        result.setParams(new Object[]{functNbr, "okay", functionListDetails});
        return new Result[]{result};
    }

    /**
     * Checks run in this order: session, waiter, open table, CHANGE_SITE permission; the first
     * failing one decides the returned code. Then the presence of "p1" picks the mode: listing the
     * allowed sites or switching to one of them.
     */
    public Result[] changeSituation(ApplicationContext appctx, Command command, String functNbr) {
        AmadeusSession as = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
        if (as == null) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }
        if (as.getWaiter() == null) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }
        if (as.getTable() == null) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_TABLE.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_TABLE.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }
        // Unlike listTemporarySettings, a missing permission here is an error (NOTALLOWED) and not
        // just a shorter list.
        if (!("Y".equals(as.getParameter(ParameterDefinition.WaiterRolePermissions.CHANGE_SITE.name())))) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }
        // Listing mode. The OP_ALLOWED_SITES parameter decides which sites are shown; if it is
        // null the list stays empty and the call still returns FUNCTION_DETAILS_LISTED with an
        // empty section.
        if (command.getParams().get("p1") == null) {
            String allowedSites = as.getParameter(ParameterDefinition.OperationsProfileOverrideSettings.OP_ALLOWED_SITES.name());
            List<Site> sites = new ArrayList<>();
            if (allowedSites != null) {
                // A value containing "*" anywhere lists the site that SiteDao.read returns for 0,
                // followed by every active site from readAll; no number parsing is done in this
                // case.
                if (allowedSites.contains("*")) {
                    Site site0 = (Site) ((DataAccessObject)
                            ApplicationController.getInstance().getBusinessService(appctx, "SiteDao"))
                            .read(appctx, 0);
                    sites.add(site0);
                    Site[] all = (Site[]) ((DataAccessObject)
                            ApplicationController.getInstance().getBusinessService(appctx, "SiteDao"))
                            .readAll(appctx, null);
                    if (all != null) {
                        for (Site site : all) {
                            if (site.isActive()) sites.add(site);
                        }
                    }
                } else {
                    // Otherwise the value is read as comma-separated site numbers, e.g. "2,5,x"
                    // looks up sites 2 and 5 and skips "x". Integer.valueOf does not trim, so an
                    // entry like " 5" also throws and is skipped. Unknown or inactive sites are
                    // left out.
                    String[] nbrs = allowedSites.split(",");
                    for (String n : nbrs) {
                        try {
                            int nbr = Integer.valueOf(n);
                            Site site = (Site) ((DataAccessObject)
                                    ApplicationController.getInstance().getBusinessService(appctx, "SiteDao"))
                                    .readByNumber(appctx, nbr);

                            if (site != null && site.isActive()) sites.add(site);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
            // Each site becomes one entry with its number, its name and the action text "71 " plus
            // the number, e.g. site 5 gives "71 5".
            Section functionListDetails = this.factory.createSection("function.list.details");
            for (Site site : sites) {
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                        .functionNumber(site.getNumber())
                        .functionName(site.getName())
                        .withAction("71 " + site.getNumber());
            }
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "okay", functionListDetails});
            return new Result[]{result};
        }
        String siteNbr = (String) command.getParams().get("p1");

        // A "p1" that is not an integer leaves nbr at 0, so it goes through the allowed-sites
        // check as site number 0 and is not rejected as bad syntax.
        int nbr = 0;
        try {
            nbr = Integer.parseInt(siteNbr);
        } catch (NumberFormatException exc) {
        }
        // isInParameter decides whether nbr is allowed by the session's OP_ALLOWED_SITES setting;
        // if it is not, the call fails with NOTPOSSIBLE and the FUNCTION_NO_PERMISSION code before
        // any site is read.
        if (!as.isInParameter(ParameterDefinition.OperationsProfileOverrideSettings.OP_ALLOWED_SITES.name(), nbr)) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }

        amadeus.branch.Site s = null;
        // Only non-negative numbers change anything. A negative allowed number skips the lookup
        // and the transaction but still goes on to refresh parameters, save the session and return
        // success.
        if (nbr >= 0) {
            s = (amadeus.branch.Site) ((DataAccessObject)
                    ApplicationController.getInstance().getBusinessService(appctx, "SiteDao"))
                    .readByNumber(appctx, nbr);
            if (s == null) {
                Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.FUNCTION_PROFILE_UNKNOWN.toString());
                result.setAmadeusMessage(CodeDefinition.FUNCTION_PROFILE_UNKNOWN.getLongText(appctx.getLocale()));
                result.setParams(new Object[]{functNbr, "syntax"});
                return new Result[]{result};
            }
            // The table is flagged as site-asked both on the in-memory header and, inside the
            // transaction, on its TableHeaders row, selected by organization id and table id.
            as.getTable().setSiteAsked(true);

            try {
                appctx.getPersistencySession().beginTransaction();
                appctx.getPersistencySession()
                        .executeJdbcCommand("UPDATE TableHeaders SET site_asked = 'Y' " +
                                "WHERE organization_id = " + appctx.getOrganizationId() +
                                " AND id = " + as.getTable().getId() +";");
                // Choosing the standard site clears the override, so the session falls back to its
                // standard site. Any other site is stored as the override.
                if (as.getStandardSite().getId() != s.getId()) {
                    as.setOverrideSite(s);
                } else {
                    as.setOverrideSite(null);
                }
                // The slip is recalculated for the chosen site inside the same transaction as the
                // header update, so both are committed together or rolled back together.
                BookingManagerImpl.getInstance().recalcSlip(appctx, as, s);
                appctx.getPersistencySession().commitTransaction();
            } catch (AmadeusConfigurationException e) {
                appctx.getPersistencySession().rollbackTransaction();

                Result result = new SimpleResult(command.getId(), Severity.INFO, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.FUNC_NOT_POSSIBLE_VOUCHER_VALUE_TO_SMALL.toString());
                result.setAmadeusMessage(CodeDefinition.FUNC_NOT_POSSIBLE_VOUCHER_VALUE_TO_SMALL.getLongText(appctx.getLocale(), new Object[]{s.getName()}));
                result.setParams(new Object[]{functNbr, "okay"});
                return new Result[]{result};
            }
            // The session is saved through the persistency session only after a successful commit,
            // outside the transaction.
            appctx.getPersistencySession().save(as);
        }
        // These steps run for every site number that gets this far: terminal parameters are
        // refreshed for the new site setting, the session is saved through AmadeusSessionManager,
        // and the slip refresh sections become the third result param.
        as.refreshTerminalParameters(appctx);


        ((AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, as);
        BookingManager bm = (BookingManager)
                ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
        List<Section> sections = bm.getTableRefreshSection(appctx, as, RefreshSectionType.SLIP);
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_PROFILE_CHANGED.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_PROFILE_CHANGED.getLongText(appctx.getLocale()));
        result.setParams(new Object[]{functNbr, "okay", sections});
        return new Result[]{result};
    }
}
