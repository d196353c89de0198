/*
 * Moves open tables between waiters: taking a colleague's table over to the session's waiter, or
 * handing one of the session waiter's tables to a colleague. Each entry point first checks the
 * session, its waiter and a role permission. It then reads the optional command params p1 (a
 * waiter number) and p2 (a table number, or -1 for all) and takes one of three steps: list
 * candidate waiters, list candidate tables, or perform the move. The listings return function-list
 * sections whose function numbers append the waiter number and then the table number to functNbr,
 * the same values the later steps read from p1 and p2. Each move goes through takeover or
 * handover, which write two bookings for the table's balance, then reassign the table's waiter and
 * team and save it.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Waiter;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.dao.VatDao;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.timereporting.impl.TimeReportingManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless apart from the shared object factory, so one eagerly created instance serves every
 * caller; the private constructor keeps other code from creating more.
 */
public final class TableTakeOverHandler {

    /**
     * Created when the class initialises, so getInstance needs no locking.
     */
    private static TableTakeOverHandler instance = new TableTakeOverHandler();

    private TableTakeOverHandler() {
        super();
    }

    public static TableTakeOverHandler getInstance() {
        return instance;
    }

    /**
     * Builds the function-list sections returned by the listing steps.
     */
    private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

    /**
     * Takes a table from another waiter over to the session's waiter, driven by p1 and p2: neither
     * gives the waiter list, p1 alone gives that waiter's tables plus an all entry, and both
     * perform the move. Every failure returns a single FAIL result whose params are functNbr and
     * "syntax", and every success returns a single INFO result whose params are functNbr, "okay"
     * and a section or a table list.
     */
    public Result[] takeOverTable(final ApplicationContext appctx, final Command command, final String functNbr) {
        // The session is looked up under this key in the application context; without one the code
        // cannot know the acting waiter, so the result carries INVALID_SESSION.
        AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
        if (session == null) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[] { functNbr, "syntax" });
            return new Result[] { result };
        }
        if (session.getWaiter() == null) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[] { functNbr, "syntax" });
            return new Result[] { result };
        }
        // Permission requires the parameter to equal "Y" exactly; any other value, including a
        // missing one, refuses the function.
        if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_TAKEOVER_TABLE.name()))) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] { functNbr, "syntax" });
            return new Result[] { result };
        }
        // First step: with no waiter chosen, answer with the list of waiters whose tables can be
        // taken.
        if (command.getParams().get("p1") == null) {
            Section functionListDetails = factory.createSection("function.list.details");
            // Collects the waiter ids that own a header with document = 0 in this organisation and
            // in the session's floating guest check number; the same id may appear many times,
            // which is harmless because the list is only searched.
            List<List<Object>> waiterIds = appctx.getPersistencySession().executeJdbcQueryArray("SELECT waiter_id FROM TableHeaders WHERE organization_id = "
                    + appctx.getOrganizationId() + " AND floatingguestchecknumber_id = " + session.getFGC(appctx).getId() + " AND document = 0;");
            List<Integer> ids = new ArrayList<Integer>();
            for (List<Object> waiterId : waiterIds) {
                // The first column is cast to Integer, so the query must return it as that type or
                // the cast throws.
                ids.add((Integer) waiterId.get(0));
            }
            Waiter[] waiters = (Waiter[]) WaiterDao.getInstance().readAll(appctx, null);
            if (waiters != null) {
                for (Waiter waiter: waiters) {
                    // The session's own waiter is left out, as are waiters that hold no matching
                    // header.
                    if (waiter.getId() != session.getWaiter().getId() && ids.contains(waiter.getId())) {
                        // Example: functNbr "52" and waiter number 7 give the function number "52
                        // 7", which comes back as p1 = 7.
                        FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " " + waiter.getNumber()).functionName("Tische von " + waiter.getName()).withAction();
                    }
                }
            }
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] { functNbr, "okay", functionListDetails });
            return new Result[] { result };
        } else {
            Waiter waiter = null;
            try {
                // p1 must be a numeric String; text such as "abc" throws NumberFormatException and
                // leaves waiter null.
                int waiterNbr = Integer.parseInt((String) command.getParams().get("p1"));
                waiter = (Waiter) WaiterDao.getInstance().readByNumber(appctx, waiterNbr);
            } catch (NumberFormatException nfe) {
                // an unparsable waiter number ends in the invalid waiter result below
            }
            // Rejects a waiter number not found, a waiter with id 0, or the session's own waiter,
            // since a waiter cannot take over from themselves.
            if (waiter == null || waiter.getId() == 0 || waiter.getId() == session.getWaiter().getId()) {
                Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_PERMISSION.toString());
                result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_PERMISSION.getLongText(appctx.getLocale()));
                result.setParams(new Object[] { functNbr, "syntax" });
                return new Result[] { result };
            }
            // Second step: waiter chosen but no table, so list that waiter's tables with the all
            // entry first.
            if (command.getParams().get("p2") == null) {
                Section functionListDetails = factory.createSection();
                // The "-1" entry, e.g. "52 7 -1", selects every open table of the waiter in the
                // final step.
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " " + waiter.getNumber() + " -1").functionName("Alle von " + waiter.getName()).withAction();
                List<List<Object>> opentables;
                // On a protected station only the chosen waiter's headers are requested; otherwise
                // null is passed in place of a waiter id.
                if (session.isProtectedStation()) {
                    opentables = BookingManagerImpl.getInstance().getTableHeader(appctx, session, waiter.getId(), null);
                } else {
                    opentables = BookingManagerImpl.getInstance().getTableHeader(appctx, session, null, null);
                }
                for (List<Object> table: opentables) {
                    String tablenumber = (String) table.get(0);
                    // Headers whose table number is exactly ".", "," or "*" are left out of the
                    // list.
                    if (tablenumber.equals(".") || tablenumber.equals(",") || tablenumber.equals("*")) {
                        continue;
                    }
                    // Example: functNbr "52", waiter number 7 and table "12" give "52 7 12",
                    // labelled with the table number and the waiter's name.
                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " " + waiter.getNumber() + " " + tablenumber).functionName("T " + tablenumber + " von " + waiter.getName()).withAction();
                }
                Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
                result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
                result.setParams(new Object[] { functNbr, "okay", functionListDetails });
                return new Result[] { result };
            } else {
                TableHeader table = null;
                String tableNumber = (String) command.getParams().get("p2");
                // A comma is turned into a dot before the lookup, so "12,1" is searched as "12.1";
                // "-1" contains no comma and is unchanged.
                tableNumber = tableNumber.replace(',', '.');
                if ("-1".equals(tableNumber)) {
                    // All mode: every OPENTABLE header of table_type STANDARD with document = 0
                    // that belongs to the chosen waiter in this organisation; unlike the
                    // single-table lookup below, this query has no floating guest check number
                    // condition.
                    List<List<Object>> opentables = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM TableHeaders WHERE organization_id = "
                            + appctx.getOrganizationId() + " AND waiter_id = " + waiter.getId() + " AND accounting_type = 'OPENTABLE' AND table_type = 'STANDARD' AND document = 0;");
                    for (List<Object> opentable: opentables) {
                        // Ids are cast to Long; an id that resolves to no header is skipped, and
                        // an empty result still ends in the success reply.
                        table = BookingManagerImpl.getInstance().getTable(appctx, (Long) opentable.get(0));
                        if (table != null) {
                            takeover(appctx, session, table);
                        }
                    }
                } else {
                    // A single table is found by its owning waiter, its number and the session's
                    // floating guest check number; a miss yields INVALID_TABLE before anything is
                    // booked.
                    table = BookingManagerImpl.getInstance().getTable(appctx, waiter, tableNumber, session.getFGC(appctx).getId());
                    if (table == null) {
                        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                        result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_PERMISSION.toString());
                        result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_PERMISSION.getLongText(appctx.getLocale()));
                        result.setParams(new Object[] { functNbr, "syntax" });
                        return new Result[] { result };
                    }
                    takeover(appctx, session, table);
                }
                // The reply carries the session's refreshed table list as a string, built only
                // after the moves are written, so it shows the new ownership.
                StringBuffer sb = new StringBuffer(4096);
                sb.append(BookingManagerImpl.getInstance().getTableListSection(appctx, session));
                Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.FUNC_TABLE_TAKEOVER_OKAY.toString());
                result.setAmadeusMessage(CodeDefinition.FUNC_TABLE_TAKEOVER_OKAY.getLongText(appctx.getLocale(), functNbr));
                result.setParams(new Object[] { functNbr, "okay", sb.toString() });
                return new Result[] { result };
            }
        }
    }

    /**
     * Moves one table to the session's waiter by booking its current balance out with the handover
     * finance type and back in with the takeover finance type, then changing the table's waiter
     * and team. It returns at once when the session's waiter already owns the table, so repeating
     * the call books nothing twice. The table's waiter and the session's waiter must be set, since
     * both are dereferenced.
     */
    public static void takeover(ApplicationContext appctx, AmadeusSession session, TableHeader table) {
        if (table.getWaiter().getId() == session.getWaiter().getId()) {
            return;
        }
        // The balance is read once, before either booking, so both bookings use the same amount
        // even though the first one is written against the same table.
        Long sessionbalance = BookingManagerImpl.getInstance().getBalance(appctx, table);
        // Finance types are read by their fixed numbers; their clearing factors set the sign or
        // scale of each booking.
        FinanceType handover = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, FinanceType.FINANCE_TYPE_TABLE_HANDOVER);
        FinanceType takeover = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, FinanceType.FINANCE_TYPE_TABLE_TAKEOVER);
        // Article and VAT are read by number 0 and shared by both bookings.
        SalesArticle article = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, 0);
        Vat vat = (Vat) VatDao.getInstance().readByNumber(appctx, 0);
        TableData data = BookingManagerImpl.getInstance().prepareBooking(appctx, table, session);
        // The first booking is written in the name of the table's current waiter and team,
        // overriding what prepareBooking set, so the outgoing amount lands on the giving waiter;
        // the second booking leaves prepareBooking's waiter in place.
        data.setWaiter(table.getWaiter(), table.getWaiter().getPerson(appctx));
        data.setWaiterTeam(table.getWaiterTeam());
        data.setFinanceType(handover);
        data.setArticle(article);
        data.setMenuCard(session.getMenucard(appctx));
        data.setSite(session.getStandardSite());
        data.setSituation(session.getOverrideSite());
        data.setCount(1L);
        data.setPricePerUnit(sessionbalance);
        // Example: with a balance of 2500 and a clearing factor of -1, this booking's balance is
        // -2500 while its price per unit stays 2500.
        data.setBalance(handover.getClearingFactor() * sessionbalance);
        data.setVat(vat);
        // Calculated only after every other field is set, so any field the calculation reads
        // already holds its final value.
        data.setSignature(data.getCalculatedSignature());
        BookingManagerImpl.getInstance().storeBooking(appctx, session, data, false);
        // A fresh TableData is prepared for the second booking instead of reusing the first, which
        // storeBooking has already been given.
        data = BookingManagerImpl.getInstance().prepareBooking(appctx, table, session);
        data.setFinanceType(takeover);
        data.setArticle(article);
        data.setMenuCard(session.getMenucard(appctx));
        data.setSite(session.getStandardSite());
        data.setSituation(session.getOverrideSite());
        data.setCount(1L);
        data.setPricePerUnit(sessionbalance);
        data.setBalance(takeover.getClearingFactor() * sessionbalance);
        data.setVat(vat);
        data.setSignature(data.getCalculatedSignature());
        BookingManagerImpl.getInstance().storeBooking(appctx, session, data, false);
        // Both bookings are flushed while the table still names the previous waiter, and the
        // ownership change is saved and flushed as its own step afterwards.
        appctx.getPersistencySession().flush();
        // The table's team follows the new waiter's team rather than keeping the old one.
        table.setWaiter(session.getWaiter());
        table.setWaiterTeam(session.getWaiter().getTeam());
        appctx.getPersistencySession().save(table);
        appctx.getPersistencySession().flush();
    }

    /**
     * Hands a table of the session's waiter to another waiter, following the same p1 and p2 steps
     * and result shapes as takeOverTable, but gated by WR_HANDOVER_TABLE. The candidate list here
     * also offers waiters who hold no table but are logged in, and tables are looked up under the
     * session's own waiter.
     */
    public Result[] handOverTable(final ApplicationContext appctx, final Command command, final String functNbr) {
        AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
        if (session == null) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[] { functNbr, "syntax" });
            return new Result[] { result };
        }
        if (session.getWaiter() == null) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[] { functNbr, "syntax" });
            return new Result[] { result };
        }
        // Same exact-"Y" rule as takeover, on the handover permission.
        if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_HANDOVER_TABLE.name()))) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] { functNbr, "syntax" });
            return new Result[] { result };
        }
        if (command.getParams().get("p1") == null) {
            Section functionListDetails = factory.createSection("function.list.details");
            // Here the waiters are read first and the header query runs only when that read
            // returns an array.
            Waiter[] waiters = (Waiter[]) WaiterDao.getInstance().readAll(appctx, null);
            if (waiters != null) {
                List<List<Object>> waiterIds = appctx.getPersistencySession().executeJdbcQueryArray("SELECT waiter_id FROM TableHeaders WHERE organization_id = "
                        + appctx.getOrganizationId() + " AND floatingguestchecknumber_id = " + session.getFGC(appctx).getId() + " AND document = 0;");
                List<Integer> ids = new ArrayList<Integer>();
                for (List<Object> waiterId : waiterIds) {
                    ids.add((Integer) waiterId.get(0));
                }
                for (Waiter waiter: waiters) {
                    if (waiter.getId() != session.getWaiter().getId()) {
                        // A colleague qualifies by owning a header in this floating guest check
                        // number or by being logged in according to time reporting, so a waiter
                        // with no tables can still receive one.
                        if (ids.contains(waiter.getId()) || TimeReportingManagerImpl.getInstance().isLoggedIn(appctx, waiter.getPerson(appctx))) {
                            // Example: functNbr "53" and waiter number 4 give "53 4", labelled
                            // with the receiving waiter's name.
                            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " " + waiter.getNumber()).functionName("Tische an " + waiter.getName()).withAction();
                        }
                    }
                }
            }
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] { functNbr, "okay", functionListDetails });
            return new Result[] { result };
        } else {
            Waiter waiter = null;
            try {
                int waiterNbr = Integer.parseInt((String) command.getParams().get("p1"));
                waiter = (Waiter) WaiterDao.getInstance().readByNumber(appctx, waiterNbr);
            } catch (NumberFormatException nfe) {
                // an unparsable waiter number ends in the invalid waiter result below
            }
            // Same rejection as takeover: unknown number, id 0, or handing over to oneself.
            if (waiter == null || waiter.getId() == 0 || waiter.getId() == session.getWaiter().getId()) {
                Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_PERMISSION.toString());
                result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_PERMISSION.getLongText(appctx.getLocale()));
                result.setParams(new Object[] { functNbr, "syntax" });
                return new Result[] { result };
            }
            if (command.getParams().get("p2") == null) {
                Section functionListDetails = factory.createSection();
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " " + waiter.getNumber() + " -1").functionName("Alle an " + waiter.getName()).withAction();
                List<List<Object>> opentables;
                // On a protected station the list holds the session waiter's own headers, the ones
                // being given away, not the target's.
                if (session.isProtectedStation()) {
                    opentables = BookingManagerImpl.getInstance().getTableHeader(appctx, session, session.getWaiter().getId(), null);
                } else {
                    opentables = BookingManagerImpl.getInstance().getTableHeader(appctx, session, null, null);
                }
                for (List<Object> table: opentables) {
                    String tablenumber = (String) table.get(0);
                    if (tablenumber.equals(".") || tablenumber.equals(",") || tablenumber.equals("*")) {
                        continue;
                    }
                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " " + waiter.getNumber() + " " + tablenumber).functionName("T " + tablenumber + " an " + waiter.getName()).withAction();
                }
                Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
                result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
                result.setParams(new Object[] { functNbr, "okay", functionListDetails });
                return new Result[] { result };
            } else {
                TableHeader table = null;
                String tableNumber = (String) command.getParams().get("p2");
                tableNumber = tableNumber.replace(',', '.');
                if ("-1".equals(tableNumber)) {
                    // All mode hands over every open STANDARD table of the session's waiter with
                    // document = 0, each to the chosen waiter.
                    List<List<Object>> opentables = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM TableHeaders WHERE organization_id = "
                            + appctx.getOrganizationId() + " AND waiter_id = " + session.getWaiter().getId() + " AND accounting_type = 'OPENTABLE' AND table_type = 'STANDARD' AND document = 0;");
                    for (List<Object> opentable: opentables) {
                        table = BookingManagerImpl.getInstance().getTable(appctx, (Long) opentable.get(0));
                        if (table != null) {
                            handover(appctx, waiter, session, table);
                        }
                    }
                } else {
                    // The table is searched under the session's waiter, so only a table the giver
                    // owns in this floating guest check number can be handed over.
                    table = BookingManagerImpl.getInstance().getTable(appctx, session.getWaiter(), tableNumber, session.getFGC(appctx).getId());
                    if (table == null) {
                        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                        result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_PERMISSION.toString());
                        result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_PERMISSION.getLongText(appctx.getLocale()));
                        result.setParams(new Object[] { functNbr, "syntax" });
                        return new Result[] { result };
                    }
                    handover(appctx, waiter, session, table);
                }
                StringBuffer sb = new StringBuffer(4096);
                sb.append(BookingManagerImpl.getInstance().getTableListSection(appctx, session));
                Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.FUNC_TABLE_HANDOVER_OKAY.toString());
                result.setAmadeusMessage(CodeDefinition.FUNC_TABLE_HANDOVER_OKAY.getLongText(appctx.getLocale(), functNbr));
                result.setParams(new Object[] { functNbr, "okay", sb.toString() });
                return new Result[] { result };
            }
        }
    }

    /**
     * Mirror of takeover with an explicit receiving waiter: the balance is booked out with the
     * handover type under prepareBooking's defaults and booked in with the takeover type under the
     * receiving waiter, then the table is reassigned. It returns without booking when the table
     * already belongs to the receiver, and the receiver's team is read for both the booking and
     * the table.
     */
    public static void handover(ApplicationContext appctx, Waiter waiter, AmadeusSession session, TableHeader table) {
        // Comparing against the receiver, not the session, makes a repeated handover of the same
        // table a no-op.
        if (table.getWaiter().getId() == waiter.getId()) {
            return;
        }
        Long sessionbalance = BookingManagerImpl.getInstance().getBalance(appctx, table);
        FinanceType handover = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, FinanceType.FINANCE_TYPE_TABLE_HANDOVER);
        FinanceType takeover = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, FinanceType.FINANCE_TYPE_TABLE_TAKEOVER);
        SalesArticle article = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, 0);
        Vat vat = (Vat) VatDao.getInstance().readByNumber(appctx, 0);
        TableData data = BookingManagerImpl.getInstance().prepareBooking(appctx, table, session);
        data.setFinanceType(handover);
        data.setArticle(article);
        data.setMenuCard(session.getMenucard(appctx));
        data.setSite(session.getStandardSite());
        data.setSituation(session.getOverrideSite());
        data.setCount(1L);
        data.setPricePerUnit(sessionbalance);
        data.setBalance(handover.getClearingFactor() * sessionbalance);
        data.setVat(vat);
        data.setSignature(data.getCalculatedSignature());
        BookingManagerImpl.getInstance().storeBooking(appctx, session, data, false);
        data = BookingManagerImpl.getInstance().prepareBooking(appctx, table, session);
        // Only the second booking names the receiver and their team, so the incoming amount lands
        // on them; this is the reverse of takeover, where the first booking is the overridden one.
        data.setWaiter(waiter, waiter.getPerson(appctx));
        data.setWaiterTeam(waiter.getTeam());
        data.setFinanceType(takeover);
        data.setArticle(article);
        data.setMenuCard(session.getMenucard(appctx));
        data.setSite(session.getStandardSite());
        data.setSituation(session.getOverrideSite());
        data.setCount(1L);
        data.setPricePerUnit(sessionbalance);
        // The same balance as the first booking, scaled by the takeover clearing factor instead of
        // the handover one.
        data.setBalance(takeover.getClearingFactor() * sessionbalance);
        data.setVat(vat);
        data.setSignature(data.getCalculatedSignature());
        BookingManagerImpl.getInstance().storeBooking(appctx, session, data, false);
        // As in takeover, both bookings are flushed before the table's owner changes.
        appctx.getPersistencySession().flush();
        // The receiver becomes the owner and the table's team is set from the receiver's team,
        // then saved and flushed.
        table.setWaiter(waiter);
        table.setWaiterTeam(waiter.getTeam());
        appctx.getPersistencySession().save(table);
        appctx.getPersistencySession().flush();
    }

}
