/*
 * Routes the delayed receipt-printing functions 31 to 35 to one handler each, but only after
 * checking that a session exists, that the PLU_ALLOWED waiter-role parameter is "Y" and that a
 * waiter is logged in. The handlers for 32 to 35 are driven by the positional command parameters
 * p1, p2 and p3. With fewer parameters they answer with a list section whose entries lead to the
 * next stage (for example "33 12" and then "33 12 7"). With enough parameters they ask the
 * BookingManager business service to print. Every path returns a one-element Result array whose
 * params start with the function number and a status text such as "okay" or "syntax", and list
 * answers add the Section as a third element. The class is a singleton whose only other field is
 * the shared section factory.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.dao.WaiterTeamDao;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Handles the functions for delayed receipt printing (Bondruck, functions 31 to 35).
 * </p>
 */
public final class BonPrintDelayHandler {

    /** static instance. */
    private static final BonPrintDelayHandler INSTANCE = new BonPrintDelayHandler();

    /** factory for the result sections. */
    private final ConvenienceObjectFactory factory;

    /**
     * Constructor.
     */
    private BonPrintDelayHandler() {
        super();
        // The shared factory creates the Section objects that carry list entries back to the
        // caller as the third result parameter.
        factory = ConvenienceObjectFactory.INSTANCE;

    }

    /**
     * Returns the singleton instance.
     *
     * @return the instance.
     */
    public static BonPrintDelayHandler getInstance() {
        // The instance is created eagerly when the class loads; its only state is the shared
        // factory.
        return INSTANCE;
    }

    /**
     * Checks session, waiter and permission and dispatches to the delayed print function with the given number.
     *
     * @param appctx
     *            the application context (provider).
     * @param cmd
     *            the current command.
     * @param functNbr
     *            function number.
     * @return results (if function is found it is executed/if not found 'FUNCTION_NO_PERMISSION' is returned).
     */
    @SuppressWarnings("PMD.NPathComplexity")
    public Result[] bonPrintDelaysFunctions(final ApplicationContext appctx, final Command cmd, final String functNbr) {

        // get amadeus session
        final AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
        // Without a session nothing below can be read, so the command fails with INVALID_SESSION
        // and the generic UNKNOWN code; like every refusal here, the params carry the function
        // number and "syntax" but no list section.
        if (session == null) {
            final Result result = new SimpleResult(cmd.getId(), Severity.FAIL, Code.INVALID_SESSION, cmd.getSubject(), cmd.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[] {}));
            result.setParams(new Object[] { functNbr, "syntax" });
            return new Result[] { result };
        }
        // Only the exact value "Y" grants access; a missing parameter (null) or any other value,
        // such as "N" or "y", is refused. Calling equals on the literal keeps a null parameter
        // from throwing.
        if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.PLU_ALLOWED.name()))) {
            final Result result = new SimpleResult(cmd.getId(), Severity.FAIL, Code.NOTALLOWED, cmd.getSubject(), cmd.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {}));
            result.setParams(new Object[] { functNbr, "syntax" });
            return new Result[] { result };
        }
        // Function 31 with a waiter is handled before the waiter check below. A table already read into the
        // session narrows the list to that table.
        if ("31".equals(functNbr) && session.getWaiter() != null) {
            // Function 31 only builds selection lists and prints nothing; its entries lead on to
            // functions 32 to 35.
            if (session.getTable() != null) {
                // tisch ist eingelesen also keine Kellnerzuordnung notwendig
                return bonPrintDelayListTable(appctx, session, cmd, functNbr, session.getTable());
            } else {
                // gibt eine Liste aller Bondruck-Funktionen
                return bonPrintDelayList(appctx, session, cmd, functNbr);
            }
        }
        // Functions 31 to 35 all act on behalf of the session's waiter, so a terminal without a
        // waiter is refused here.
        if (session.getWaiter() == null) {
            // The result uses INVALID_WAITER with TERMINAL_OPEN_NO_WAITER; a 31 request lands here
            // too, since only the case with a waiter was answered above.
            final Result result = new SimpleResult(cmd.getId(), Severity.FAIL, Code.INVALID_WAITER, cmd.getSubject(), cmd.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale(), new Object[] {}));
            result.setParams(new Object[] { functNbr, "syntax" });
            return new Result[] { result };

        }
        if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.PLU_ALLOWED.name()))) {
            final Result result = new SimpleResult(cmd.getId(), Severity.FAIL, Code.NOTALLOWED, cmd.getSubject(), cmd.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {}));
            result.setParams(new Object[] { functNbr, "syntax" });
            return new Result[] { result };
        }
        // Function 31 never gets here, because it either returned above with a waiter or was
        // refused without one. Each branch below reads the command params p1 to p3 to pick its
        // stage.
        if ("32".equals(functNbr)) {
            return bonPrintDelayExcuteTable(appctx, session, cmd, functNbr);
        } else if ("35".equals(functNbr)) {
            return bonPrintDelayExcuteTeam(appctx, session, cmd, functNbr);
        } else if ("33".equals(functNbr)) {
            return bonPrintDelayTableArticle(appctx, session, cmd, functNbr);
        } else if ("34".equals(functNbr)) {
            return bonPrintDelaySortOrder(appctx, session, cmd, functNbr);

        }

        // Any other number, for example "36" or an empty string, falls through to a NOTPOSSIBLE
        // failure that reuses the FUNCTION_NO_PERMISSION code and message.
        final Result result = new SimpleResult(cmd.getId(), Severity.FAIL, Code.NOTPOSSIBLE, cmd.getSubject(), cmd.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {}));
        result.setParams(new Object[] { functNbr, "syntax" });
        return new Result[] { result };
    }

    /**
     * Funktion 31 mit eingelesenem Tisch: Liste der Bondruck-Funktionen (Tisch/Aufrechnungen/Gänge) dieses Tisches
     * @param appctx
     *            the application context (provider).
     * @param session
     *            the amadeus session.
     * @param cmd
     *            the current command.
     * @param functNbr
     *            the function number
     * @param table
     *            tableheader
     *
     * @return the results.
     */
    private Result[] bonPrintDelayListTable(final ApplicationContext appctx, final AmadeusSession session, final Command cmd, final String functNbr, final TableHeader table) {

        // The booking manager is fetched by name from the application controller for this context;
        // it supplies both lists below.
        BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");

        // The team id is null for a waiter without a team; it is passed on to narrow the course
        // list below.
        Integer waiterteamid = session.getWaiter().getTeam() == null ? null : session.getWaiter().getTeam().getId();

        final Section functionListDetails = factory.createSection();
        String tableNbr = table.getTableNumber();
        // The first entry covers the whole table; for table "12" its action is "32 12", which
        // function 32 reads as p1 and prints at once.
        FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                .functionNumber("32 " + "Bondruck auslösen Tisch" + tableNbr).functionName("Tisch " + tableNbr).withAction("32 " + tableNbr);

        // The floating guest check supplies its number for the event lookup and its id for the
        // course lookup.
        FloatingGuestCheckNumber fgc = session.getFGC(appctx);
        // Aufrechnungen des Tisches auflisten
        for (String eventnumbertime : bm.getListEventNumberManualPrinting(appctx, session.getWaiter(), tableNbr, fgc.getNumber())) {
            // Each event comes as "number|time"; for "7|18:30" this gives event "7" and time
            // "18:30". Without a "|", StringUtils returns the whole string as the number and an
            // empty time.
            String eventnumber = StringUtils.substringBefore(eventnumbertime, "|");
            String time = StringUtils.substringAfter(eventnumbertime, "|");

            // The action "33 12 7" carries both table and event, so function 33 skips its two list
            // stages and prints that event directly.
            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                    .functionNumber("33 " + "Bondruck auslösen Aufrechnung " + eventnumber).functionName("Tisch " + tableNbr + " Uhrzeit " + time)
                    .withAction("33 " + tableNbr + " " + eventnumber);
        }

        // Maps each course (sort-order) number to its name for this table, here narrowed by the
        // waiter's team id when there is one.
        Map<Integer, String> sortOrderTable = bm.getListSortOrdersManualPrinting(appctx, session.getWaiter(), waiterteamid, tableNbr, fgc.getId());
        int sonr;
        String soname;
        // Entries appear in the iteration order of the map the booking manager returns.
        for (Map.Entry<Integer, String> e : sortOrderTable.entrySet()) {
            sonr = e.getKey();
            soname = e.getValue();
            // For course 3 on table 12 the action is "34 12 3"; function 34 takes 12 as p1 and 3
            // as p2 and, with no p3, prints that course.
            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                    .functionNumber("34 " + "Bondruck auslösen Gänge " + tableNbr + " " + sonr).functionName("Tisch " + tableNbr + " " + sonr + " " + soname)
                    .withAction("34 " + tableNbr + " " + sonr);
        }

        // The list answer is FUNCTION_EXECUTED with the section as the third param; a table with
        // no events or courses still succeeds, with only the table entry listed.
        final Result result = new SimpleResult(cmd.getId(), Severity.INFO, Code.SUCCESS, cmd.getSubject(), cmd.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
        result.setParams(new Object[] { functNbr, "okay", functionListDetails });
        return new Result[] { result };
    }

    /**
     * Funktion 31 ohne Tisch: Liste aller Funktionen (Tische/Aufrechnung/Gänge/Teamtische)
     * @param appctx
     *            the application context (provider).
     * @param session
     *            the amadeus session.
     * @param cmd
     *            the current command.
     * @param functNbr
     *            the function number
     *
     * @return the results.
     */
    private Result[] bonPrintDelayList(final ApplicationContext appctx, final AmadeusSession session, final Command cmd, final String functNbr) {

        // This menu is fixed: it asks the booking manager for nothing and lists functions rather
        // than tables.
        final Section functionListDetails = factory.createSection();

        // Used only to decide whether the team entry is offered.
        Integer waiterteamid = session.getWaiter().getTeam() == null ? null : session.getWaiter().getTeam().getId();

        // Produces entries for 32, 33 and 34 and, for a waiter in a team, 35, in that order.
        for (int functionNumber = 32; functionNumber <= 35; functionNumber++) {

            // Function 32 keeps this default name; the switch only overrides it for 33 to 35.
            String functionName = "Bondruck auslösen Tisch";
            switch (functionNumber) {
                case 32:
                    break;
                case 33:
                    functionName = "Bondruck auslösen Aufrechnung ";
                    break;
                case 34:
                    functionName = "Bondruck auslösen Gänge";
                    break;
                case 35:
                    functionName = "Bondruck auslösen Teamtische";
                    // This continue applies to the for loop, so the add below is skipped and a
                    // waiter without a team gets no entry 35, matching the refusal in
                    // bonPrintDelayExcuteTeam.
                    if (null == waiterteamid) {
                        continue;
                    }
                    break;
                default:
                    break;
            }
            // The entries carry the numeric function number, and their action names no table or
            // event, unlike the entries built by bonPrintDelayListTable.
            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functionNumber).functionName(functionName).withAction();
        }

        // Returned as a success whether three or four entries were added.
        final Result result = new SimpleResult(cmd.getId(), Severity.INFO, Code.SUCCESS, cmd.getSubject(), cmd.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
        result.setParams(new Object[] { functNbr, "okay", functionListDetails });
        return new Result[] { result };
    }

    /**
     * Funktion 35: Team Tische Drucken
     *
     * @param appctx
     *            the application context (provider).
     * @param session
     *            the amadeus session.
     * @param cmd
     *            the current command.
     * @param functNbr
     *            the function number
     *
     * @return the results.
     */
    private Result[] bonPrintDelayExcuteTeam(final ApplicationContext appctx, final AmadeusSession session, final Command cmd, final String functNbr) {

        // Function 35 prints by team, so it needs the waiter's team id.
        Integer waiterteamid = session.getWaiter().getTeam() == null ? null : session.getWaiter().getTeam().getId();

        // Kellner ohne Team
        if (waiterteamid == null) {
            // A waiter without a team is refused with NOTPOSSIBLE and the FUNCTION_NO_PERMISSION
            // code.
            final Result result = new SimpleResult(cmd.getId(), Severity.FAIL, Code.NOTPOSSIBLE, cmd.getSubject(), cmd.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {}));
            result.setParams(new Object[] { functNbr, "syntax" });
            return new Result[] { result };

        }

        // ohne Teamnummer: Team des Kellners anzeigen
        if (cmd.getParams().get("p1") == null) {
            // Without p1 the answer is one entry for the waiter's own team, showing its number and
            // name; that team number is what a later call must send as p1 to print.
            final WaiterTeam team = (WaiterTeam) WaiterTeamDao.getInstance().read(appctx, waiterteamid);
            final Section functionListDetails = factory.createSection();
            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                    .functionNumber(functNbr + " " + team.getNumber() + " " + team.getName()).functionName("Team " + team.getName()).withAction();
            final Result result = new SimpleResult(cmd.getId(), Severity.INFO, Code.SUCCESS, cmd.getSubject(), cmd.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
            result.setParams(new Object[] { functNbr, "okay", functionListDetails });
            return new Result[] { result };
        }
        // p1 is cast to String, so the params map must hold strings here.
        String teamnr = (String) cmd.getParams().get("p1");
        int tnr;
        // Trace output goes to standard output, not to a logger; the same holds for the prints
        // below.
        System.out.println("getteamnr " + teamnr);
        // Prüfen ob es sich wirklich um eine Zahl handelt

        if (!StringUtils.isNumeric(teamnr.trim())) {
            // Only digit characters pass after trimming, so "-4" or "4a" are refused, with the
            // message "Illegal Team Number received !" in place of "syntax".
            System.out.println("getteamnr no Numeric");
            final Result result = new SimpleResult(cmd.getId(), Severity.FAIL, Code.NOTPOSSIBLE, cmd.getSubject(), cmd.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {}));
            result.setParams(new Object[] { functNbr, "Illegal Team Number received !" });
            return new Result[] { result };
        } else {
            // The text is trimmed again because the check above looked at the trimmed text; " 4 "
            // parses to 4.
            tnr = new Integer(teamnr.trim()).intValue();
        }

        // The team is read again by the waiter's own team id, so the typed number is only compared
        // with it and never used to look up another team.
        WaiterTeam team = (WaiterTeam) WaiterTeamDao.getInstance().read(appctx, waiterteamid);
        System.out.println("Waitertemaid = " + waiterteamid + " teamnr= " + team.getNumber());
        // Prüfe ob Kellner Team Nummer kennt
        if (team.getNumber() != tnr) {
            // falsches Team Nummer
            final Result result = new SimpleResult(cmd.getId(), Severity.FAIL, Code.NOTPOSSIBLE, cmd.getSubject(), cmd.getAction());
            // A number that differs from the waiter's team number is refused; with team number 4,
            // the input "4" goes on and "5" returns "Waiter is not in this team !".
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {}));
            result.setParams(new Object[] { functNbr, "Waiter is not in this team !" });
            return new Result[] { result };
        }

        BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");

        // Passes no waiter id but the team id, the reverse of function 32, which passes the waiter
        // id and no team id.
        String[] opentables = bm.getTableHeaderManualPrinting(appctx, session, null, waiterteamid);

        FloatingGuestCheckNumber fgc = session.getFGC(appctx);

        // drucke alle offenen Tische des Teams
        for (String tables : opentables) {
            System.out.println("print out from table " + tables);
            // Passes null for both sort order and event, the same call function 32 makes for one
            // table, so each open table of the team is printed that way in turn.
            bm.executeManualPrinting(appctx, session, session.getWaiter(), tables, fgc.getId(), null, null);
        }

        // Reported as DELAYED_BONS_PRINTED even when the team has no open tables and nothing was
        // printed; there is no list section.
        final Result result = new SimpleResult(cmd.getId(), Severity.INFO, Code.SUCCESS, cmd.getSubject(), cmd.getAction());
        result.setAmadeusCode(CodeDefinition.DELAYED_BONS_PRINTED.toString());
        result.setAmadeusMessage(CodeDefinition.DELAYED_BONS_PRINTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));

        result.setParams(new Object[] { functNbr, "okay" });
        return new Result[] { result };
    }

    /**
     * Funktion 32: Listet alle offenen Tische des Kellners oder druckt den angegebenen Tisch
     *
     * @param appctx
     *            the application context (provider).
     * @param session
     *            the amadeus session.
     * @param cmd
     *            the current command.
     *
     * @param functNbr
     *            the function number
     *
     * @return the results.
     */
    private Result[] bonPrintDelayExcuteTable(final ApplicationContext appctx, final AmadeusSession session, final Command cmd, final String functNbr) {

        BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");

        // Stays null in both branches, so the table list below is based on the waiter id alone.
        Integer waiterteamid = null;

        // Without p1 the answer lists the waiter's open tables, one entry such as "32 12" per
        // table.
        if (cmd.getParams().get("p1") == null) {
            // Unlike bonPrintDelayList and bonPrintDelayListTable, the section here is created
            // with the name "function.list.details".
            final Section functionListDetails = factory.createSection("function.list.details");
            // Waiterteam wird noch nicht mitgesendet
            String[] opentables = bm.getTableHeaderManualPrinting(appctx, session, session.getWaiter().getId(), waiterteamid);

            for (String tablenumber : opentables) {

                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                        .functionNumber(functNbr + " " + tablenumber).functionName("Tisch " + tablenumber).withAction();

            }
            final Result result = new SimpleResult(cmd.getId(), Severity.INFO, Code.SUCCESS, cmd.getSubject(), cmd.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
            result.setParams(new Object[] { functNbr, "okay", functionListDetails });
            return new Result[] { result };

        }

        if (cmd.getParams().get("p1") != null) {

            String tableNbr = (String) cmd.getParams().get("p1");
            // A decimal comma is turned into a point, so a table typed as "12,1" is looked up as
            // "12.1".
            tableNbr = tableNbr.replace(',', '.');

            FloatingGuestCheckNumber fgc = session.getFGC(appctx);
            // Prints the given table with neither a sort order nor an event selected.
            bm.executeManualPrinting(appctx, session, session.getWaiter(), tableNbr, fgc.getId(), null, null);

            // The print answer has no section, only the function number and "okay".
            final Result result = new SimpleResult(cmd.getId(), Severity.INFO, Code.SUCCESS, cmd.getSubject(), cmd.getAction());
            result.setAmadeusCode(CodeDefinition.DELAYED_BONS_PRINTED.toString());
            result.setAmadeusMessage(CodeDefinition.DELAYED_BONS_PRINTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));

            result.setParams(new Object[] { functNbr, "okay" });

            return new Result[] { result };
        }

        final Result result = new SimpleResult(cmd.getId(), Severity.FAIL, Code.NOTPOSSIBLE, cmd.getSubject(), cmd.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {}));
        result.setParams(new Object[] { functNbr, "syntax" });
        return new Result[] { result };

    }

    /**
     * Funktion 33: Listet alle offenen Tische, dann die Aufrechnungen eines Tisches, oder druckt eine Aufrechnung
     *
     * @param appctx
     *            the application context (provider).
     * @param session
     *            the amadeus session.
     * @param cmd
     *            the current command.
     *
     * @param functNbr
     *            the function number
     *
     * @return the results.
     */
    private Result[] bonPrintDelayTableArticle(final ApplicationContext appctx, final AmadeusSession session, final Command cmd, final String functNbr) {

        // Function 33 has three stages keyed on p1 and p2: without p1 it lists the open tables,
        // with p1 alone it lists that table's events, and with p1 and p2 it prints one event.
        BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");

        Integer waiterteamid = null;
        if (cmd.getParams().get("p1") == null) {
            final Section functionListDetails = factory.createSection("function.list.details");

            // Unlike function 32, the table list here also passes the waiter's team id when there
            // is one.
            waiterteamid = session.getWaiter().getTeam() == null ? null : session.getWaiter().getTeam().getId();
            String[] opentables = bm.getTableHeaderManualPrinting(appctx, session, session.getWaiter().getId(), waiterteamid);

            for (String tablenumber : opentables) {

                // Each open table becomes an entry such as "33 12"; sending it back supplies p1
                // and leads to the event list.
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                        .functionNumber(functNbr + " " + tablenumber).functionName("Tisch " + tablenumber).withAction();

            }
            final Result result = new SimpleResult(cmd.getId(), Severity.INFO, Code.SUCCESS, cmd.getSubject(), cmd.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
            result.setParams(new Object[] { functNbr, "okay", functionListDetails });
            return new Result[] { result };

        } else {
            if (cmd.getParams().get("p2") == null) {
                // hole events raus
                final Section functionListDetails = factory.createSection("function.list.details");
                // p1 is the table number, with a decimal comma turned into a point as in function
                // 32.
                String tableNbr = (String) cmd.getParams().get("p1");
                tableNbr = tableNbr.replace(',', '.');
                FloatingGuestCheckNumber fgc = session.getFGC(appctx);
                // The event lookup uses the floating guest check number, while printing below uses
                // its id.
                String[] events = bm.getListEventNumberManualPrinting(appctx, session.getWaiter(), tableNbr, fgc.getNumber());

                for (String eventnumbertime : events) {
                    String eventnumber = StringUtils.substringBefore(eventnumbertime, "|");
                    String time = StringUtils.substringAfter(eventnumbertime, "|");
                    // The action "33 12 7" repeats the table, so the next call arrives with both
                    // p1 and p2 and reaches the print stage.
                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                            .functionNumber(functNbr + " " + eventnumber).functionName("Tisch " + tableNbr + " Uhrzeit " + time)
                            .withAction(functNbr + " " + tableNbr + " " + eventnumber);

                }

                // A table without events still returns success, with an empty section.
                final Result result = new SimpleResult(cmd.getId(), Severity.INFO, Code.SUCCESS, cmd.getSubject(), cmd.getAction());
                result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
                result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
                result.setParams(new Object[] { functNbr, "okay", functionListDetails });
                return new Result[] { result };
            } else {
                if ((cmd.getParams().get("p2") != null) && (cmd.getParams().get("p1") != null)) {
                    String tableNbr = (String) cmd.getParams().get("p1");
                    tableNbr = tableNbr.replace(',', '.');
                    // p2 must be a decimal integer; text such as "7a" makes the Integer
                    // constructor throw NumberFormatException, which is not turned into a result
                    // here.
                    int eventnr = new Integer(((String) cmd.getParams().get("p2"))).intValue();
                    FloatingGuestCheckNumber fgc = session.getFGC(appctx);

                    // The event number is passed as the last argument and the sort order stays
                    // null, so only that event is selected.
                    bm.executeManualPrinting(appctx, session, session.getWaiter(), tableNbr, fgc.getId(), null, eventnr);

                    final Result result = new SimpleResult(cmd.getId(), Severity.INFO, Code.SUCCESS, cmd.getSubject(), cmd.getAction());
                    result.setAmadeusCode(CodeDefinition.DELAYED_BONS_PRINTED.toString());
                    result.setAmadeusMessage(CodeDefinition.DELAYED_BONS_PRINTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));

                    result.setParams(new Object[] { functNbr, "okay" });

                    return new Result[] { result };
                }
            }
        }

        final Result result = new SimpleResult(cmd.getId(), Severity.FAIL, Code.NOTPOSSIBLE, cmd.getSubject(), cmd.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {}));
        result.setParams(new Object[] { functNbr, "syntax" });
        return new Result[] { result };

    }

    /**
     * Funktion 34: Listet alle offenen Tische, dann die Gänge eines Tisches, oder druckt einen Gang
     *
     * @param appctx
     *            the application context (provider).
     * @param session
     *            the amadeus session.
     * @param cmd
     *            the current command.
     * @param functNbr
     *            the function number
     *
     * @return the results.
     */
    private Result[] bonPrintDelaySortOrder(final ApplicationContext appctx, final AmadeusSession session, final Command cmd, final String functNbr) {

        // Function 34 has the same stages as 33, with courses in place of events: without p1 it
        // lists tables, with p1 it lists that table's courses, and with p1 and p2 it prints one
        // course.
        BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");

        Integer waiterteamid = null;
        if (cmd.getParams().get("p1") == null) {
            final Section functionListDetails = factory.createSection("function.list.details");

            waiterteamid = session.getWaiter().getTeam() == null ? null : session.getWaiter().getTeam().getId();
            // Tables come from a separate course-oriented lookup, not the one used by functions 32
            // and 33.
            String[] opentables = bm.getTableHeaderSortOrderManualPrinting(appctx, session, session.getWaiter().getId(), waiterteamid);

            for (String tablenumber : opentables) {

                // Each table entry, such as "34 12", is sent back as p1 to reach the course list.
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                        .functionNumber(functNbr + " " + tablenumber).functionName("Tisch " + tablenumber).withAction();

            }
            final Result result = new SimpleResult(cmd.getId(), Severity.INFO, Code.SUCCESS, cmd.getSubject(), cmd.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
            result.setParams(new Object[] { functNbr, "okay", functionListDetails });
            return new Result[] { result };

        } else {
            if (cmd.getParams().get("p2") == null) {
                // hole Gänge raus
                final Section functionListDetails = factory.createSection("function.list.details");
                String tableNbr = (String) cmd.getParams().get("p1");
                tableNbr = tableNbr.replace(',', '.');
                FloatingGuestCheckNumber fgc = session.getFGC(appctx);
                // Unlike the course list in bonPrintDelayListTable, no team id is passed here.
                Map<Integer, String> sortOrderTable = bm.getListSortOrdersManualPrinting(appctx, session.getWaiter(), null, tableNbr, fgc.getId());
                int sonr;
                String soname;
                for (Map.Entry<Integer, String> e : sortOrderTable.entrySet()) {
                    sonr = e.getKey();
                    soname = e.getValue();
                    // For course 3 of table 12 the entry reads "34 12 3", and its display name
                    // adds the course name.
                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                            .functionNumber(functNbr + " " + tableNbr + " " + sonr).functionName("Tisch " + tableNbr + " " + sonr + " " + soname).withAction();
                }
                final Result result = new SimpleResult(cmd.getId(), Severity.INFO, Code.SUCCESS, cmd.getSubject(), cmd.getAction());
                result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
                result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
                result.setParams(new Object[] { functNbr, "okay", functionListDetails });
                return new Result[] { result };
            } else {
                // The print stage needs exactly p1 and p2; a call that also carries p3 is refused
                // below.
                if (cmd.getParams().get("p3") == null) {
                    String tableNbr = (String) cmd.getParams().get("p1");
                    tableNbr = tableNbr.replace(',', '.');
                    // p2 is the course number as listed, not a database id; non-numeric text
                    // throws NumberFormatException from the Integer constructor.
                    int sonr = new Integer(((String) cmd.getParams().get("p2"))).intValue();
                    FloatingGuestCheckNumber fgc = session.getFGC(appctx);
                    // The number is resolved to a SortOrder to obtain the id that
                    // executeManualPrinting takes.
                    SortOrder so = (SortOrder) SortOrderDao.getInstance().readByNumber(appctx, sonr);
                    // An unknown course number prints nothing, yet the answer below still reports
                    // DELAYED_BONS_PRINTED.
                    if (so != null) {
                        bm.executeManualPrinting(appctx, session, session.getWaiter(), tableNbr, fgc.getId(), so.getId(), null);
                    }
                    final Result result = new SimpleResult(cmd.getId(), Severity.INFO, Code.SUCCESS, cmd.getSubject(), cmd.getAction());
                    result.setAmadeusCode(CodeDefinition.DELAYED_BONS_PRINTED.toString());
                    result.setAmadeusMessage(CodeDefinition.DELAYED_BONS_PRINTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));

                    result.setParams(new Object[] { functNbr, "okay" });

                    return new Result[] { result };
                }
            }
        }

        // Reached when p3 is present, for example "34 12 3 1", giving the NOTPOSSIBLE "syntax"
        // failure.
        final Result result = new SimpleResult(cmd.getId(), Severity.FAIL, Code.NOTPOSSIBLE, cmd.getSubject(), cmd.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {}));
        result.setParams(new Object[] { functNbr, "syntax" });
        return new Result[] { result };

    }

}
