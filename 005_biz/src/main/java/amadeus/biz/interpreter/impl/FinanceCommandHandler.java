/*
 * Processes finance commands on the session's current table and answers each with a one-element
 * Result array. OPEN without an id lists the finance types that can be chosen. With a number,
 * openFinance checks session, table (opening one when permitted), mandatory site and category
 * exclusions, then doPayment either books the payment itself or hands it to a service provider.
 * Real-time providers run at once; others run on a thread while the session holds a transaction id
 * that CANCEL clears. CLOSE books the remaining balance as cash, drawback or subtotal. Command
 * params and id carry flags and follow-up state back to the client.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.interpreter.impl.finance.ElPay;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.functions.CourseRequirementArticleHandler;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.Waiter;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.branch.article.dao.VatDao;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.booking.dao.TableHeaderDao;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.booking.impl.CompressionManagerImpl;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.dao.VoucherLocalDao;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.branch.profiles.Parameter;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.impl.WaiterTeamManagerImpl;
import amadeus.branch.voucher.VoucherLocal;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.dao.NaturalPersonDao;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Singleton: the constructor is private and getInstance returns the one static instance, so
 * per-request data travels in the ApplicationContext, the session object and the Command, not in
 * fields. The only instance field is the object factory. Instance initializers run inside the
 * constructor, so factory is set even though INSTANCE is declared above it.
 */
public final class FinanceCommandHandler implements CommandHandler {

    private static final CommandHandler INSTANCE = new FinanceCommandHandler();

    private FinanceCommandHandler() {
    }

    /**
     * Creates the Section objects that carry function lists back to the client: site choices,
     * cover-charge choices and menu requirement entries.
     */
    private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

    public static CommandHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Routes on the command's action alone; the subject is not examined. Any action other than
     * OPEN, CLOSE or CANCEL yields a FAIL result with Code.UNKNOWN_OPTION and Actions.UNKNOWN. Its
     * code and message text are those of CodeDefinition.TERMINAL_NOT_STARTED, filled with the
     * command id.
     */
    @Override
    public Result[] handleCommand(final ApplicationContext appctx, final Command command) {
        switch (command.getAction()) {
            case OPEN:
                return openFinance(appctx, command);
            case CLOSE:
                return closeFinance(appctx, command);
            case CANCEL:
                return abortFinance(appctx, command);
            default:
                final Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.ORGANIZATION, Actions.UNKNOWN);
                sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
                sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), command.getId()));
                return new Result[]{sr};
        }
    }

    /**
     * Derives a nine-digit int from the current time in milliseconds. The value marks a session as
     * busy during a non-real-time provider payment, and abortFinance later compares against it.
     * When the clock's decimal string is longer than nine characters, the method keeps the nine
     * digits that come before the last digit. Shorter strings are parsed whole. Two calls within
     * the same ten-millisecond step return the same value.
     */
    private int getTransactionId() {
        final String transid = Long.toString(System.currentTimeMillis());

        if (transid.length() > 9) {
            // Example: 1234567890123 has 13 characters, so substring(3, 12) yields "456789012",
            // giving 456789012. At most nine digits are kept, so the result stays below
            // Integer.MAX_VALUE and parseInt cannot overflow.
            return Integer.parseInt(transid.substring(transid.length() - 10, transid.length() - 1));
        }
        return Integer.parseInt(transid);
    }

    /**
     * Handles OPEN in two modes chosen by the command id. A blank or null id returns the list of
     * payable finance types. A numeric id selects a finance type by number; after session, table,
     * site and permission checks the number is passed to doPayment. Each failed check returns a
     * single FAIL result whose code names the reason. The checks run in the order written, so a
     * closed table is reported before an unparseable number.
     */
    @SuppressWarnings("unchecked")
    private Result[] openFinance(final ApplicationContext appctx, final Command command) {
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

        // trimToNull covers both null and whitespace-only ids, so an id of "  " also enters list
        // mode.
        if (command.getId() == null || StringUtils.trimToNull(command.getId()) == null) {
            String exclude[] = null;
            final AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
            // The category exclusion list is read only when the session exposes WR_FINCAT_EXCLUDE.
            // The value comes from the role of the master waiter when one is set, otherwise from
            // the session waiter, and is split on commas into category ids. A NullPointerException
            // anywhere in this chain, for example a waiter without a role, is printed and leaves
            // exclude null, so no category is excluded.
            if (session != null && session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_FINCAT_EXCLUDE.name()) != null) {
                try {
                    Waiter waiter = null;
                    if (session.getMasterWaiter() != null) {
                        waiter = session.getMasterWaiter();
                    }
                    else {
                        waiter = session.getWaiter();
                    }
                    final Parameter param = waiter.getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.WR_FINCAT_EXCLUDE.name());
                    String excludesft = null;
                    if (param != null) {
                        excludesft = param.getValue();
                    }

                    if (excludesft != null) {
                        exclude = StringUtils.split(excludesft, ",");
                    }
                }
                catch (final NullPointerException e) {
                    e.printStackTrace();
                }
            }

            final FinanceType[] financeTypes = FinanceTypeDao.getInstance().readAll(appctx, null);
            final List<Object[]> result = new ArrayList<Object[]>();

            // A nonzero cover charge on the table puts the cover-charge finance type at the head
            // of the list. That type is added without the active, category or exclusion filters
            // applied to the others below.
            if (session != null && session.getTable() != null && session.getTable().getCoverCharge() != null && session.getTable().getCoverCharge() != 0) {
                final FinanceType ftcc = (FinanceType)FinanceTypeDao.getInstance().readByNumber(appctx, FinanceType.FINANCE_TYPE_COVER_CHARGE);
                // Each list row has six entries: id, name, number, amount, account id, and the
                // additional-info flag as the string "true" or "false". The two "--" entries mark
                // amount and account as not yet known. getTerminals and the prompts in doPayment
                // fill the same positions.
                result.add(new Object[]{ftcc.getId(), ftcc.getName(), ftcc.getNumber(), "--", "--", ftcc.isAdditionalInfoRequired() ? "true" : "false"});
            }

            if (financeTypes != null) {
                for (final FinanceType ft : financeTypes) {
                    // A type is offered only when all of these hold: the type and its category are
                    // active, the category number is not 1, the category type is CASH, NONCASH,
                    // CAPTIVE_SUPPLY or PAYMENT, and the type id is not 21.
                    if (ft.isActive() && ft.getCategory().isActive() && ft.getCategory().getNumber() != 1 && (ft.getCategory().getType() == FinanceCategoryType.CASH || ft.getCategory().getType() == FinanceCategoryType.NONCASH || ft.getCategory().getType() == FinanceCategoryType.CAPTIVE_SUPPLY || ft.getCategory().getType() == FinanceCategoryType.PAYMENT) && ft.getId() != 21) {
                        boolean isexclude = false;
                        if (exclude != null) {
                            for (final String id : exclude) {
                                // Tokens are trimmed and compared as text with the category id.
                                // With an exclude value of "3, 7", a type in category 7 is left
                                // out. The match is on category id, not on the finance type's id
                                // or number.
                                if (id.trim().equals("" + ft.getCategory().getId())) {
                                    isexclude = true;
                                    break;
                                }
                            }
                        }
                        if (!isexclude) {
                            result.add(new Object[]{ft.getId(), ft.getName(), ft.getNumber(), "--", "--", ft.isAdditionalInfoRequired() ? "true" : "false"});
                        }
                    }
                }
            }

            sr.setAmadeusCode(CodeDefinition.FINANCE_LIST_OK.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_LIST_OK.getLongText(appctx.getLocale()));
            // The first param slot stays null and the second holds the row list. The doPayment
            // prompts add a third slot, Boolean.TRUE, which this listing does not set.
            sr.setParams(new Object[]{null, result});
            return new Result[]{sr};
        }

        // Numeric mode needs a session with a waiter. Without one, the answer is
        // FINANCE_OPEN_INVALID_SESSION before the id is parsed.
        final AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if (session == null || session.getWaiter() == null) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_SESSION.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_SESSION.getLongText(appctx.getLocale()));
            return new Result[]{sr};
        }

        TableHeader table = session.getTable();
        // A table that already has a nonzero document number is treated as closed and cannot take
        // another payment.
        if (table != null && table.getDocumentNumber() != 0) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.getLongText(appctx.getLocale()));
            return new Result[]{sr};
        }

        // With no current table, the handler either demands one (isTableInputRequired) or opens
        // one itself. It opens the "." table when the waiter's own table is used and table input
        // is allowed, otherwise the "*" table. Each choice needs its role permission, COMMA_TABLE
        // or STAR_TABLE, equal to "Y" as read through session.getParameter. The new table is
        // stored in the session and the session is saved, so the checks below and later commands
        // work on it.
        if (table == null) {
            if (session.isTableInputRequired()) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
                sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_REQUIRED.getLongText(appctx.getLocale()));
                return new Result[]{sr};
            }
            else {
                final BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
                if (session.useWaitersOwnTable() && session.isTableInputAllowed()) {
                    if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.COMMA_TABLE.name()))) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
                        sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), "."));
                        return new Result[]{sr};
                    }
                    table = bm.openTable(appctx, ".", session);
                }
                else {
                    if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name()))) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
                        sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), "*"));
                        return new Result[]{sr};
                    }
                    table = bm.openTable(appctx, "*", session);
                }
                session.setTable(table);
                ((AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, session);
            }
        }

        int finance = 0;
        try {
            // Parsing happens only after a table is known. A non-numeric id on a session that must
            // first open a table is therefore reported as TABLE_OPEN_REQUIRED, not as invalid
            // input.
            finance = Integer.parseInt(command.getId());
        }
        catch (final NumberFormatException ex) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
            sr.setParams(new Object[]{command.getId()});
            return new Result[]{sr};
        }
        // check if finance type is valid:
        final FinanceType fin = FinanceTypeDao.getInstance().readByNumber(appctx, finance);
        // A number that parses but matches no finance type gets the same answer as a non-numeric
        // id, echoing the raw id.
        if (fin == null) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
            sr.setParams(new Object[]{command.getId()});
            return new Result[]{sr};
        }

        // prüfe ob pflicht Sites gesetzt wurde.
        final String askSite = session.getParameter(ParameterDefinition.CommonStuff.ASK_SITE_MANDATORY.name());
        // ASK_SITE_MANDATORY holds a comma-separated list of site numbers. The check applies when
        // that list is non-empty, contains no "*", and the table has not yet been asked for its
        // site. Payment is then refused, and the client receives a function list with one entry
        // per active site, each with the action "71 " plus the site number. SHOWFUNCLIST is set in
        // the command params. The refusal happens even when no listed site is found or active,
        // which leaves the list empty.
        if (askSite != null && !askSite.isEmpty() && !table.isSiteAsked() && !askSite.contains("*")) {
            final List<Site> sites = new ArrayList<Site>();
            for (final String n : askSite.split(",")) {
                try {
                    // Tokens are parsed without trimming. With "1, 2", the token " 2" raises
                    // NumberFormatException, which is printed, and the token is skipped.
                    final int nbr = Integer.valueOf(n);
                    final Site p = ((DataAccessObject<Site>)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, nbr);
                    if (p != null && p.isActive()) {
                        sites.add(p);
                    }
                }
                catch (final NumberFormatException exc) {
                    exc.printStackTrace();
                }
            }

            final Section functionListDetails = factory.createSection("function.list.details");
            for (final Site p : sites) {
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(p.getNumber()).functionName(p.getName()).withAction("71 " + p.getNumber());
            }
            command.getParams().put("SHOWFUNCLIST", true);
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_SELECTSITE.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_SELECTSITE.getLongText(appctx.getLocale()));
            sr.setParams(new Object[]{functionListDetails});
            return new Result[]{sr};
        }

        // Ten finance numbers (1, 2, 10, 11, 12 and 21 to 25) cannot be opened by number here.
        // They fall through to FINANCE_OPEN_NOT_ALLOWED at the end of the method; every other
        // existing number continues.
        if (finance != 1 && finance != 2 && finance != 10 && finance != 11 && finance != 12 && finance != 21 && finance != 22 && finance != 23 && finance != 24 && finance != 25) {
            String exclude[] = null;
            // Repeats the category exclusion for the chosen type, again preferring the master
            // waiter's role. A missing role or parameter ends in the NullPointerException path,
            // which sets exclude to null and lets the type through. A token equal to the type's
            // category id refuses it with FINANCE_OPEN_NOT_ALLOWED.
            if (session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_FINCAT_EXCLUDE.name()) != null) {
                Waiter waiter = null;
                if (session.getMasterWaiter() != null) {
                    waiter = session.getMasterWaiter();
                }
                else {
                    waiter = session.getWaiter();
                }
                String excludesft = null;
                try {
                    excludesft = waiter.getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.WR_FINCAT_EXCLUDE.name()).getValue();
                    exclude = StringUtils.split(excludesft, ",");
                }
                catch (final NullPointerException e) {
                    exclude = null;
                }
                if (exclude != null) {
                    final FinanceType ft1 = FinanceTypeDao.getInstance().readByNumber(appctx, finance);
                    for (final String id : exclude) {
                        if (id.trim().equals("" + ft1.getCategory().getId())) {
                            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                            sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_NOT_ALLOWED.toString());
                            sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale()));
                            return new Result[]{sr};
                        }
                    }
                }
            }

            // For types that are not captive supply, finalizeBookingsForAllWaiters runs on the
            // current table with the flags true and false before doPayment. Captive-supply types
            // reach doPayment with the bookings left as they are.
            if (session.getTable() != null) {
                final FinanceType ft = FinanceTypeDao.getInstance().readByNumber(appctx, finance);
                if (!ft.isCaptiveSupply()) {
                    final ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
                    tables.add(session.getTable());
                    final BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
                    bm.finalizeBookingsForAllWaiters(appctx, session, tables, true, false);
                }
            }

            // table is either the session's table or the one just opened. finance is the parsed
            // number, which doPayment resolves again through the BookingManager.
            return doPayment(appctx, command, session, table, finance);
        }

        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_NOT_ALLOWED.toString());
        sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale()));
        return new Result[]{sr};
    }

    /**
     * Finds course-compilation articles on the table whose requirement articles are still to be
     * acquired. The table data is reloaded from the database and compressed. For each compressed
     * entry whose main row holds a COURSE_COMPILATION article, CourseRequirementArticleHandler is
     * asked for the articles to acquire. Each hit adds an entry with function number "900 " plus
     * the main row id and the name "Anspruch Artikel". The section is returned only if at least
     * one entry was added; otherwise the method returns null, which doPayment takes as nothing
     * outstanding.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Section menurequirementisUsed(final ApplicationContext appctx, final Command command, final TableHeader table) {
        final ArrayList<TableDataRefImpl> allrefs = (ArrayList)CompressionManagerImpl.getInstance().getCompressedData4Articles(appctx, table.getDataFromDB(appctx));

        final Section functionListDetails = factory.createSection("function.list.details");
        final String functNbr = "900";
        boolean found = false;
        for (final TableDataRefImpl td : allrefs) {
            if (td != null && td.getMainTableData() != null && td.getMainTableData().getArticle() != null && td.getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION) {
                final Section articles4Acquire = CourseRequirementArticleHandler.getInstance().getArticles4Acquire(appctx, td, td.getMainTableData().getId());
                if (articles4Acquire != null) {
                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " " + td.getMainTableData().getId()).functionName("Anspruch Artikel").withAction();
                    found = true;
                }
            }
        }

        if (found) {
            return functionListDetails;
        }
        return null;
    }

    /**
     * Decides whether the requested type may join the payments already on the table. A null table
     * allows it. The cover-charge type is allowed outright when the table has a nonzero cover
     * charge. Otherwise, rows without an article (article null or id 0) count as finance rows.
     * Finance rows that point to, or are pointed to by, another row through referenceId are
     * ignored. Any other finance row blocks the payment unless its type is exempt or both types
     * allow mixed finance. Exempt types are drawback, table handover, table takeover, cover
     * charge, subtotal and rounding difference.
     */
    private boolean isMixedFinanceAllowed(final ApplicationContext appctx, final TableHeader table, final FinanceType financetype) {
        if (table != null) {
            // Gastro Chip (Finanztyp 14) bei gesetzter Cover Charge ist immer erlaubt.
            if (financetype.getNumber() == FinanceType.FINANCE_TYPE_COVER_CHARGE && table.getCoverCharge() != null && table.getCoverCharge() != 0) {
                return true;
            }
            final TableData[] tabledata = table.getData(appctx);
            // Maps each referenced row id to the id of the row that refers to it, so the second
            // pass can skip both ends of such a pair. Example: a cash row 5 and a row 6 with
            // referenceId 5 put 5→6 in the map. Row 5 is then skipped because it is a key, and row
            // 6 because its referenceId is set.
            final Map<Long, Long> cancelfinance = new HashMap<Long, Long>();
            for (final TableData td : tabledata) {
                if (td.getArticle() == null || td.getArticle().getId() == 0) {
                    if (td.getReferenceId() != null) {
                        cancelfinance.put(td.getReferenceId(), td.getId());
                    }
                }
            }
            for (final TableData td : tabledata) {
                if (td.getArticle() == null || td.getArticle().getId() == 0) {
                    final FinanceType ft = td.getFinanceType();
                    if (td.getReferenceId() == null && !cancelfinance.containsKey(td.getId())) {
                        if (ft.getNumber() != FinanceType.FINANCE_TYPE_DRAWBACK && ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_HANDOVER && ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_TAKEOVER && ft.getNumber() != FinanceType.FINANCE_TYPE_COVER_CHARGE && ft.getNumber() != FinanceType.FINANCE_TYPE_SUBTOTAL && ft.getNumber() != FinanceType.FINANCE_TYPE_ROUNDINGDIFF && (!financetype.isMixedFinanceAllowed() || !ft.isMixedFinanceAllowed())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds the terminal selection list for a provider with several terminals. Each terminal name
     * gives one row, with the name in both the name and the account-id positions, the type's id
     * and number, and the given amount text. The third param Boolean.TRUE and the null command id
     * match the other prompts in doPayment.
     */
    private Result[] getTerminals(final ApplicationContext appctx, final Command command, final List<String> terminals, final FinanceType ft, final String balance) {
        final List<Object[]> result = new ArrayList<Object[]>();
        for (final String art : terminals) {
            result.add(new Object[]{ft.getId(), art, ft.getNumber(), balance, art, ft.isAdditionalInfoRequired() ? "true" : "false"});
        }

        final SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.FINANCE_LIST_OK.toString());
        sr.setAmadeusMessage(CodeDefinition.FINANCE_LIST_OK.getLongText(appctx.getLocale()));
        sr.setParams(new Object[]{null, result, Boolean.TRUE});
        ((SimpleCommand)command).setId(null);

        return new Result[]{sr};
    }

    /**
     * Runs the payment for a finance number on the given table. Checks and prompts run in this
     * order, and the first to trigger returns: payment permission, required subtotal, type
     * validity, mixed finance, zero balance, cover-charge claim, negative balance, open menu
     * requirements, provider account, additional info, amount, local voucher limit, voucher card,
     * zero amount, minimum sales and captive supply. After that, a captive-supply type converts
     * sales rows. A type with a provider goes to that provider. Any other type is booked directly,
     * together with any change due.
     */
    @SuppressWarnings("unchecked")
    public Result[] doPayment(final ApplicationContext appctx, final Command command, final AmadeusSession session, final TableHeader table, final int finance) {
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

        // Payment needs PAYMENT_ALLOWED to be visible on the session and the session waiter's own
        // role parameter to equal "Y". The master waiter's role is not consulted here.
        if (session.getParameter(ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name()) == null || session.getWaiter().getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name()) == null || !"Y".equals(session.getWaiter().getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name()).getValue())) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_NOT_ALLOWED.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale()));
            return new Result[]{sr};
        }

        // When WR_SUBTOTAL_REQUIRED is "Y", the newest table row must be the latest finance
        // subtotal. Example: rows with ids 10, 11 and 12 pass only if lastFinanceSubTotalId
        // returns 12. An empty table fails.
        if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_SUBTOTAL_REQUIRED.name()))) {
            final CompressionManager cm = (CompressionManager)ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
            final TableData[] tabledata = table.getData(appctx);
            final long ftid = cm.lastFinanceSubTotalId(cm.getAllTableDataRef(appctx, tabledata));
            if (tabledata == null || tabledata.length == 0 || ftid != tabledata[tabledata.length - 1].getId()) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_SUBTOTAL_NECESSARY.toString());
                sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_SUBTOTAL_NECESSARY.getLongText(appctx.getLocale()));
                return new Result[]{sr};
            }
        }

        final BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
        // The type is resolved again through the BookingManager. It is rejected when it is
        // missing, numbered 0, or neither a voucher nor active, so an inactive voucher type still
        // passes. The message names the type when one was found, otherwise the raw command id.
        FinanceType financeType = bm.getFinanceType(appctx, finance);
        if (financeType == null || financeType.getNumber() == 0 || !(financeType.isVoucher() || financeType.isActive())) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), financeType == null ? String.valueOf(command.getId()) : financeType.getName()));
            sr.setParams(new Object[]{financeType == null ? String.valueOf(command.getId()) : financeType.getName()});
            return new Result[]{sr};
        }

        // Sind in der Tabelle Finanztypen vorhanden die kein Trinkgeld,Bon oder
        // Zimmerbuchung sind?
        if (!isMixedFinanceAllowed(appctx, table, financeType)) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_MIXED_NOT_ALLOWED.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_MIXED_NOT_ALLOWED.getLongText(appctx.getLocale()));
            return new Result[]{sr};
        }

        // A zero balance is refused unless the type is a payment category or a voucher, or the
        // table holds a single RKSV article as tested by isRKSVandRKSVarticle.
        final Long sessionbalance = bm.getBalance(appctx, table);
        if (sessionbalance == 0L && !financeType.isPaymentCat() && !financeType.isVoucher() && !isRKSVandRKSVarticle(appctx, table)) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), String.valueOf(sessionbalance)));
            sr.setParams(new Object[]{String.valueOf(sessionbalance)});
            return new Result[]{sr};
        }

        // A negative balance on a table with a cover charge set makes the user choose before
        // paying. The offered actions are "finance 14 IGNORECLAIM;" and "finance " plus the
        // command id plus " IGNORECLAIM;". Both carry IGNORECLAIM, the key that this check and the
        // menu requirement check look for. No prompt appears when the chosen type is the
        // cover-charge type itself. The result has severity INFO with code NOT_ALLOWED.
        if (!command.getParams().containsKey("IGNORECLAIM") && !command.getParams().containsKey("ignoreclaim") && sessionbalance < 0L && (table.getCoverCharge() != null || table.getCoverCharge() != null) && !command.getParams().containsKey("IGNORECLAIM") && financeType.getNumber() != FinanceType.FINANCE_TYPE_COVER_CHARGE) {

            command.getParams().put("SHOWFUNCLIST", true);
            final Section functionListDetails = factory.createSection();
            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(0).functionName("Mindestverzehr").withActionPlain("finance 14 IGNORECLAIM;");
            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(0).functionName(financeType.getName()).withActionPlain("finance " + command.getId() + " IGNORECLAIM;");

            sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_COVER_CHARGE_IGNORE.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_COVER_CHARGE_IGNORE.getLongText(appctx.getLocale()));
            sr.setParams(new Object[]{functionListDetails});
            return new Result[]{sr};
        }

        // Apart from the cover-charge type, only types flagged isNegativeBalanceAllowed accept a
        // negative balance. The message shows the balance converted to a decimal amount by
        // MathImpl.
        if (sessionbalance < 0L && financeType.getNumber() != FinanceType.FINANCE_TYPE_COVER_CHARGE && !financeType.isNegativeBalanceAllowed()) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), MathImpl.getInstance().convert(appctx, sessionbalance)));
            sr.setParams(new Object[]{MathImpl.getInstance().convert(appctx, sessionbalance)});
            return new Result[]{sr};
        }

        // Captive-supply types, and commands carrying IGNORECLAIM or ignoreclaim, skip this check.
        if (!financeType.isCaptiveSupply() && !command.getParams().containsKey("IGNORECLAIM") && !command.getParams().containsKey("ignoreclaim")) {
            // pruefen ob noch Anspruchsartikel eines Menues offen sind
            final Section menurequirementisUsed = menurequirementisUsed(appctx, command, table);
            if (menurequirementisUsed != null) {
                command.getParams().put("SHOWFUNCLIST", true);
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_ACQUIREARTICLE.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_ACQUIREARTICLE.getLongText(appctx.getLocale()));
                sr.setParams(new Object[]{menurequirementisUsed});
                return new Result[]{sr};
            }
        }

        // A type with a service provider needs an account id first. For a provider of any class
        // other than the terminal-list provider, the client gets a one-row prompt in the listing
        // layout, keeping any amount already given, and the command id is cleared. For the
        // terminal-list provider, the outcome depends on the terminal count. A single terminal is
        // filled in as accountid automatically. Several terminals produce a terminal list. With
        // none, the request continues without an account id.
        final ServiceProvider sp = FinanceCoordinator.getInstance().getServiceProvider(appctx, financeType);
        if (sp != null && StringUtils.trimToNull((String)command.getParams().get("accountid")) == null) {
            // isInstance is true when the terminal-list provider's singleton is an instance of
            // sp's runtime class. That holds when sp is of that class or of a superclass of it.
            if (!sp.getClass().isInstance(ElPay.getInstance())) {
                final List<Object[]> result = new ArrayList<Object[]>();
                final List<Object> params = new ArrayList<Object>();
                params.add(financeType.getId());
                params.add(financeType.getName());
                params.add(financeType.getNumber());
                if (StringUtils.trimToNull((String)command.getParams().get("amount")) != null) {
                    params.add(command.getParams().get("amount"));
                }
                else {
                    params.add("--");
                }
                params.add("--");

                params.add(financeType.isAdditionalInfoRequired() ? "true" : "false");

                result.add(params.toArray(new Object[params.size()]));

                sr.setAmadeusMessage(CodeDefinition.FINANCE_LIST_OK.getLongText(appctx.getLocale()));
                sr.setParams(new Object[]{null, result, Boolean.TRUE});
                ((SimpleCommand)command).setId(null);
                return new Result[]{sr};
            }
            else {
                final List<String> elpays = ((ElPay)ElPay.getInstance()).getTerminalsbyName();

                if (elpays.size() == 1) {
                    command.getParams().put("accountid", elpays.get(0));

                }
                else if (elpays.size() > 0) {
                    // Without an amount param, the terminal list shows the session balance
                    // converted to a decimal amount and turned into a string.
                    String amountobj = (String)command.getParams().get("amount");
                    if (amountobj == null) {
                        amountobj = "" + MathImpl.getInstance().convert(appctx, sessionbalance);
                    }
                    return getTerminals(appctx, command, elpays, financeType, amountobj);
                }
            }
        }

        // A type that needs additional information is held back until addinfo is present. The
        // prompt row repeats any amount and account id already supplied in their slots, with "--"
        // where one is absent. The text supplied later is Base64-decoded on the direct booking
        // path.
        if (financeType.isAdditionalInfoRequired() && StringUtils.trimToNull((String)command.getParams().get("addinfo")) == null) {
            final List<Object[]> result = new ArrayList<Object[]>();
            final List<Object> params = new ArrayList<Object>();
            params.add(financeType.getId());
            params.add(financeType.getName());
            params.add(financeType.getNumber());
            if (StringUtils.trimToNull((String)command.getParams().get("amount")) != null) {
                params.add(command.getParams().get("amount"));
            }
            else {
                params.add("--");
            }
            if (StringUtils.trimToNull((String)command.getParams().get("accountid")) != null) {
                params.add(command.getParams().get("accountid"));
            }
            else {
                params.add("--");
            }
            params.add(financeType.isAdditionalInfoRequired() ? "true" : "false");

            // additionalInfo wird im TableData gespeichert und hier als zusatzinfo angehaengt.
            result.add(params.toArray(new Object[params.size()]));

            sr.setAmadeusCode(CodeDefinition.FINANCE_LIST_OK.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_LIST_OK.getLongText(appctx.getLocale()));
            sr.setParams(new Object[]{null, result, Boolean.TRUE});

            ((SimpleCommand)command).setId(null);

            return new Result[]{sr};
        }

        // An amount param overrides the session balance. It is parsed as a double and, if
        // positive, converted to a long by MathImpl. Zero or negative leaves balance at 0, which
        // the zero check below refuses unless the RKSV or voucher-card case applies. Any parse
        // error returns invalid input. A type that disallows open amounts rejects every explicit
        // amount, even one equal to the balance. Without the param, the full session balance is
        // paid.
        long balance = 0L;

        String amountobj = (String)command.getParams().get("amount");
        if (amountobj != null) {
            try {
                final double amount = Double.parseDouble(amountobj);
                if (amount > 0) {
                    balance = MathImpl.getInstance().convert(appctx, amount);
                }
            }
            catch (final Exception ex) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
                sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), amountobj.toString()));
                sr.setParams(new Object[]{amountobj.toString()});
                return new Result[]{sr};
            }

            if (!financeType.isOpenAmountAllowed()) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
                sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), amountobj.toString()));
                sr.setParams(new Object[]{amountobj.toString()});
                return new Result[]{sr};
            }
        }
        else {
            balance = sessionbalance;
        }

        // For a local voucher, the accountid param is the voucher name. If
        // TableHeaderDao.localVoucheriscardlimit returns a table header for that voucher, the
        // payment is refused and that header's table number is reported. An unknown voucher name
        // passes this check.
        if (financeType.isLocalVoucher()) {
            final String vouchernr = (String)command.getParams().get("accountid");

            final VoucherLocal voucher = (VoucherLocal)VoucherLocalDao.getInstance().readByName(appctx, vouchernr);

            if (voucher != null) {
                final TableHeader th = TableHeaderDao.getInstance().localVoucheriscardlimit(appctx, voucher.getId());
                if (th != null) {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.FINANCE_VOUCHER_LIMIT_ON_TABLE.toString());
                    sr.setAmadeusMessage(CodeDefinition.FINANCE_VOUCHER_LIMIT_ON_TABLE.getLongText(appctx.getLocale(), th.getTableNumber()));
                    sr.setParams(new Object[]{th.getTableNumber()});
                    return new Result[]{sr};
                }
            }
        }

        boolean isCoverCharge = false;
        // A zero balance with a voucher token or local voucher type requires a card id on the
        // table. With one, isCoverCharge is set. That lets the zero-amount check below pass and
        // sends covercharge=true to the provider.
        if (sessionbalance == 0L && financeType.isVoucherTokenOrLocal()) {
            if (StringUtils.trimToNull(table.getCardId()) == null) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.FINANCE_VOUCHER_LIMIT_ON_TABLE.toString());
                sr.setAmadeusMessage(CodeDefinition.FINANCE_VOUCHER_LIMIT_ON_TABLE.getLongText(appctx.getLocale(), String.valueOf(amountobj)));
                sr.setParams(new Object[]{session.getTable().getTableNumber()});
                return new Result[]{sr};
            }
            else {
                isCoverCharge = true;
            }
        }
        // balance here is either the entered amount or the session balance. Example: amount "0"
        // gives balance 0 and is refused unless isCoverCharge or the RKSV case holds.
        if (!isRKSVandRKSVarticle(appctx, table) && (balance == 0 && !isCoverCharge)) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), String.valueOf(sessionbalance)));
            sr.setParams(new Object[]{String.valueOf(sessionbalance)});
            return new Result[]{sr};
        }

        // Minimum sales is compared with the session balance, not the entered amount. Example: a
        // minimum of 1000 with a balance of 800 is refused even if the amount param is larger. A
        // minimum of 0 disables the check.
        if (financeType.getMinimumSales() != 0 && sessionbalance < financeType.getMinimumSales()) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_MINIMUM_SALES.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_MINIMUM_SALES.getLongText(appctx.getLocale(), MathImpl.getInstance().convert(appctx, sessionbalance)));
            sr.setParams(new Object[]{MathImpl.getInstance().convert(appctx, sessionbalance)});
            return new Result[]{sr};
        }

        // Once any row on the table carries a captive-supply type, further captive-supply types
        // and types of the PAYMENT or SALES category are refused.
        if (hasCapitiveSupply(appctx, table)) {
            if (financeType.isCaptiveSupply() || financeType.getCategory().getType() == FinanceCategoryType.PAYMENT || financeType.getCategory().getType() == FinanceCategoryType.SALES) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.FINANCE_CAPTIVE_SUPPLY_RESTRICTION.toString());
                sr.setAmadeusMessage(CodeDefinition.FINANCE_CAPTIVE_SUPPLY_RESTRICTION.getLongText(appctx.getLocale(), financeType.getNumber()));
                return new Result[]{sr};
            }
        }
        // Captive supply books no payment row. It is refused if the table already holds finance
        // rows other than subtotals, and the first such row's type is named in the message.
        // Otherwise, rows of the sales finance type are rewritten to this type through
        // swapFinanceType with justdohb true. The client then receives a fresh list of active
        // types whose category number is not 1, with only id, name and number in each row.
        if (financeType.isCaptiveSupply()) {
            final ArrayList<TableHeader> header = new ArrayList<TableHeader>();
            header.add(table);
            final CompressionManager cm = (CompressionManager)ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
            final ArrayList<TableDataRefImpl> alltd = cm.getAllTableDataRef(appctx, table.getData(appctx));

            ArrayList<TableDataRefImpl> finances = cm.includesFinances(alltd);

            // Sub-Total aus der Liste entfernen
            for (final Iterator<TableDataRefImpl> iterator = finances.iterator(); iterator.hasNext();) {
                if (iterator.next().getMainTableData().getFinanceType().isSubTotal()) {
                    iterator.remove();
                }
            }

            if (finances != null && finances.size() > 0) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_FINANCE_ON_TABLE.toString());
                sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_FINANCE_ON_TABLE.getLongText(appctx.getLocale(), finances.get(0).getMainTableData().getFinanceType().getName()));
                sr.setParams(new Object[]{finances.get(0).getMainTableData().getFinanceType().getName()});
                return new Result[]{sr};
            }

            swapFinanceType(appctx, session, bm.getFinanceTypeSales(appctx), financeType, true);

            final FinanceType[] financeTypes = FinanceTypeDao.getInstance().readAll(appctx, null);
            final List<Object[]> result = new ArrayList<Object[]>();

            if (financeTypes != null) {
                for (final FinanceType ft : financeTypes) {
                    if (ft.isActive() && ft.getCategory().isActive() && ft.getCategory().getNumber() != 1) {
                        result.add(new Object[]{ft.getId(), ft.getName(), ft.getNumber()});
                    }
                }
            }

            sr.setAmadeusCode(CodeDefinition.FINANCE_LIST_OK.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_LIST_OK.getLongText(appctx.getLocale()));
            sr.setParams(new Object[]{null, result});
            return new Result[]{sr};
        }

        // Decimal form of balance, used in the result messages. The booking and provider params
        // keep the long value.
        final double amount = MathImpl.getInstance().convert(appctx, balance);

        // Provider path. The params map carries: the account id, the amount both as a String
        // (amount) and as the Long balance, the type name as description, and the organization
        // code as branch, or its number when there is no code. It also carries the terminal and
        // waiter numbers, the type object, the optional code, the article number (0 when not
        // given), and covercharge when isCoverCharge was set. checkParams(params, false) must
        // accept these before anything is started.
        if (sp != null) {
            final String accountidobj = (String)command.getParams().get("accountid");
            final String code = (String)command.getParams().get("code");
            int transactionid = 0;
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("count", 1L);
            params.put("accountId", accountidobj);
            params.put("amount", String.valueOf(balance));
            params.put("description", financeType.getName());
            params.put("branch", appctx.getOrganization().getCode() != null ? String.valueOf(appctx.getOrganization().getCode()) : String.valueOf(appctx.getOrganization().getNumber()));
            params.put("terminal", String.valueOf(session.getTerminal().getNumber()));
            params.put("waiter", String.valueOf(session.getWaiter().getNumber()));
            params.put("balance", balance);
            params.put("financetype", financeType);
            params.put("code", code);
            int artnr = 0;
            if (StringUtils.trimToNull((String)command.getParams().get("article")) != null) {
                // The article param must be a decimal integer string. new Integer throws
                // NumberFormatException otherwise, and that exception is not caught in this
                // method.
                artnr = new Integer((String)command.getParams().get("article"));
            }
            params.put("article", artnr);
            if (isCoverCharge) {
                params.put("covercharge", true);
            }
            if (!sp.checkParams(params, false)) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_SERVICEPROVIDER_MISSINGPARAM.toString());
                sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_SERVICEPROVIDER_MISSINGPARAM.getLongText(appctx.getLocale(), financeType.getName()));
                return new Result[]{sr};
            }

            // A provider that cannot answer in real time blocks the session. A fresh transaction
            // id is set on the refreshed session and saved. The transaction is then committed,
            // flushed and reopened, so the id is stored before the thread starts. abortFinance
            // clears the id when it is called with the same value.
            if (sp.canProcessInRealTime() == false) {
                transactionid = getTransactionId();
                appctx.getPersistencySession().refresh(session);
                session.setTransactionId(transactionid);
                AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().beginTransaction();
                ApplicationController.getInstance().getEasyLogger().info("FINANCE", "Session blocked id= " + transactionid, null);
            }

            // ExecuteFinanceThread receives the session, command, provider and params. The Voucher
            // flag is put into the command params after the thread object is created but before
            // execute or start runs it.
            final ExecuteFinanceThread ft = new ExecuteFinanceThread("finance", session, command, sp, params);
            if (financeType.isVoucher()) {
                command.getParams().put("Voucher", true);
            }

            // A real-time provider runs synchronously through execute, and the answer is
            // FINANCE_OPEN_OK with the amount and type name. Otherwise the thread is started, and
            // FINANCE_OPEN_STARTED returns the transaction id, also appended to the message in
            // braces, for example " {456789012}".
            if (sp.canProcessInRealTime()) {
                ft.execute();
                sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_OK.toString());
                sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_OK.getLongText(appctx.getLocale(), amount, financeType.getName()));
                sr.setParams(new Object[]{amount, financeType.getName()});
                return new Result[]{sr};
            }
            else {
                ft.start();
                sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_STARTED.toString());
                sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_STARTED.getLongText(appctx.getLocale(), transactionid) + " {" + transactionid + "}");
                sr.setParams(new Object[]{transactionid});
                return new Result[]{sr};
            }
        }
        else {
            // Direct booking for types without a provider. A row prepared by the BookingManager
            // gets this type and the sales article, price level and sort order read with id 0. It
            // also gets the type name as article name, the session's menu card, standard site and
            // override site, and count 1. Price and balance are the clearing factor times balance:
            // with a factor of -1, a balance of 2500 is stored as -2500.
            final TableData data = bm.prepareBooking(appctx, table, session);
            data.setFinanceType(financeType);
            final SalesArticle article = (SalesArticle)((DataAccessObject<SalesArticle>)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).read(appctx, 0);
            data.setArticle(article);
            data.setArticleName(financeType.getName());
            data.setMenuCard(session.getMenucard(appctx));
            data.setSite(session.getStandardSite());
            data.setSituation(session.getOverrideSite());
            data.setCount(1L);
            data.setPricePerUnit(financeType.getClearingFactor() * balance);
            data.setBalance(financeType.getClearingFactor() * balance);
            final PriceLevelObject pl = (PriceLevelObject)PriceLevelDao.getInstance().read(appctx, 0);
            data.setPriceLevel(pl);
            final SortOrder so = (SortOrder)SortOrderDao.getInstance().read(appctx, 0);
            data.setSortOrder(so);
            // The cover-charge type takes its VAT from the provider of the table's cover-charge
            // row through getVatFromCover, which can return null. Every other type uses the VAT
            // read with id 0.
            if (financeType.getNumber() == FinanceType.FINANCE_TYPE_COVER_CHARGE) {
                // finden des vat satzes zum gastro coin
                data.setVat(getVatFromCover(appctx, table, data, financeType));
            }
            else {
                data.setVat(VatDao.getInstance().read(appctx, 0));
            }
            WaiterTeam team = null;
            if (session.getWaiter().getTeam() != null) {
                // Kellner-Team nur setzen, wenn der Tisch zu den Team-Tischen gehoert
                final List<String> teamtables = WaiterTeamManagerImpl.getInstance().getActiveInstance(appctx, session.getWaiter().getTeam()).getTeamTables();
                // A null or empty team-table list counts as covering every table; otherwise the
                // table number must be in the list. Example: with team tables "4" and "5", a row
                // on table "7" is stored with no team.
                if (teamtables == null || teamtables.isEmpty() || teamtables.contains(table.getTableNumber())) {
                    team = session.getWaiter().getTeam();
                }
            }
            data.setWaiterTeam(team);
            // addinfo arrives Base64-encoded and is stored decoded as UTF-8 text. An IOException
            // while decoding is printed, and the row is stored without additional information.
            if (StringUtils.trimToNull((String)command.getParams().get("addinfo")) != null) {
                final String addinfo = (String)command.getParams().get("addinfo");

                try {
                    data.setAdditionalInformation(new String(Base64.decode(addinfo), StandardCharsets.UTF_8));
                }
                catch (final IOException e) {
                    e.printStackTrace();
                }
            }

            bm.storeBooking(appctx, session, data, false);

            // Payment-category types book no change due. For other types, drawbackamount is
            // derived from the clearing factor, the paid amount and the session balance. Example:
            // factor -1, session balance 2000 and amount 2500 give 2500 - 2000 = 500 of change. An
            // amount of 1500 gives -500, and no change row is written. The drawback row reuses the
            // same data object with the drawback type, price and balance swapped in.
            if (financeType.isPaymentCat() == false) {
                final long drawbackamount = sessionbalance > 0 ? -financeType.getClearingFactor() * balance - sessionbalance : -financeType.getClearingFactor() * balance + sessionbalance;
                // Change due is only booked when the type can pay drawback. Otherwise a failure is
                // returned, and the payment row goes back with the failed request's rollback.
                if (drawbackamount > 0) {
                    if (financeType.canPayDrawback()) {
                        final FinanceType drawback = bm.getFinanceTypeDrawback(appctx);
                        data.setFinanceType(drawback);
                        data.setPricePerUnit(drawbackamount);
                        data.setBalance(drawback.getClearingFactor() * drawbackamount);

                        bm.storeDrawBack(appctx, session, table, data);
                    }
                    else {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_NO_DRAWBACK.toString());
                        sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_NO_DRAWBACK.getLongText(appctx.getLocale(), drawbackamount));
                        sr.setParams(new Object[]{drawbackamount});
                        return new Result[]{sr};
                    }
                }
            }

            // A type with a default document prints it, and the result becomes the table-list
            // answer from printDefaultDocument. sp is null on this branch, so doFlush is false and
            // nothing is committed before printing. The elapsed print time is written to standard
            // output.
            if (financeType.getDefaultDocument() != null) {
                final long start = System.currentTimeMillis();
                final Result[] res = new Result[]{printDefaultDocument(appctx, command, session, financeType, sp != null)};
                System.out.println("PRINT: " + (System.currentTimeMillis() - start));
                return res;
            }

            sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_OK.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_OK.getLongText(appctx.getLocale(), amount, financeType.getName()));
            sr.setParams(new Object[]{amount, financeType.getName()});
            return new Result[]{sr};
        }
    }

    /**
     * Ermittelt den Mwst.-Satz fuer den Gastro Coin aus dem Service Provider
     * der Cover-Charge-Buchung des Tisches.
     */
    private Vat getVatFromCover(final ApplicationContext appctx, final TableHeader table, final TableData data, final FinanceType ft) {
        // coverid suchen
        if (null == table.getCoverCharge()) {
            // With no cover-charge id on the table, the method returns null and the caller stores
            // the row with a null VAT.
            return null;
        }
        // table.getCoverCharge() is used as the id of the cover-charge row; that row's finance
        // type lists the providers searched below.
        final TableData td = TableDataDao.getInstance().read(appctx, table.getCoverCharge());
        FinancialServiceProvider sp1 = null;
        // The first VOUCHERLOCAL provider is taken at once. A VOUCHER provider is taken only if
        // its vtype param equals "GASTROTOKEN", and the loop then stops. Providers of every other
        // type are skipped. An exception while reading a provider's params is printed, and that
        // provider is skipped.
        for (final FinancialServiceProvider sp : td.getFinanceType().getFinancialserviceProviders()) {
            if (sp.getType() == FinancialServiceProviderType.VOUCHERLOCAL) {
                sp1 = sp;
                break;
            }
            else if (sp.getType() != FinancialServiceProviderType.VOUCHER) {
                continue;
            }
            try {
                if (!"GASTROTOKEN".equals(sp.getParams().get("vtype"))) {
                    continue;
                }
                sp1 = sp;
            }
            catch (final Exception e) {
                e.printStackTrace();
                continue;
            }
            break;
        }

        if (sp1 == null) {
            return null;
        }

        try {
            // The chosen provider's vatnumber param selects the VAT by number; a missing or
            // non-numeric value makes parseInt throw, and the method returns null. The article
            // name is set on the row only on the success path.
            final int vatnr = Integer.parseInt(sp1.getParams().get("vatnumber"));
            data.setArticleName(ft.getName());
            return VatDao.getInstance().readByNumber(appctx, vatnr);
        }
        catch (final NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns true when any row on the table already carries a captive-supply finance type. Rows
     * without a finance type are ignored.
     */
    private boolean hasCapitiveSupply(final ApplicationContext appctx, final TableHeader table) {
        final TableData[] data = table.getData(appctx);
        table.getDataFromDB(appctx);
        for (final TableData td : data) {
            if (td.getFinanceType() != null && td.getFinanceType().isCaptiveSupply()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Books the table's whole open balance as one payment row, using ft, or the cash type when ft
     * is null. A null context, session or table makes it return without doing anything. The
     * cover-charge type takes its VAT from getVatFromCover; any other type uses VAT number 0, with
     * article number 0. The balance is stored as price per unit, and the clearing factor times it
     * as balance. Example: a balance of 1800 with factor -1 is stored as -1800. With closeslip,
     * finalizeBookingsOnlyOwnWaiter then runs on the session's table.
     */
    @SuppressWarnings("unchecked")
    public void setTotal(final ApplicationContext appctx, final AmadeusSession session, final TableHeader table, final FinanceType ft, final FinanceExtendedInfo extInfo, final boolean closeslip) {
        if (appctx == null || session == null || table == null) {
            return;
        }
        final BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
        final DataAccessObject<SalesArticle> salesarticledao = (DataAccessObject<SalesArticle>)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao");
        final DataAccessObject<Vat> vatdao = (DataAccessObject<Vat>)ApplicationController.getInstance().getBusinessService(appctx, "VatDao");
        // VAT SECTION
        final SalesArticle article = salesarticledao.readByNumber(appctx, 0);

        final TableData data = bm.prepareBooking(appctx, table, session);
        final FinanceType financeType = ft == null ? bm.getFinanceTypeCash(appctx) : ft;

        Vat vat = null;
        if (financeType.getNumber() == FinanceType.FINANCE_TYPE_COVER_CHARGE) {
            // finden des vat satzes zum gastro coin
            vat = getVatFromCover(appctx, table, data, ft);
        }
        else {
            vat = vatdao.readByNumber(appctx, 0);
        }

        final long pricePerUnit = bm.getBalance(appctx, table);
        final long count = 1;
        final long balance = count * financeType.getClearingFactor() * pricePerUnit;

        data.setFinanceType(financeType);
        data.setArticle(article);
        data.setMenuCard(session.getMenucard(appctx));
        data.setSite(session.getStandardSite());
        data.setSituation(session.getOverrideSite());
        data.setCount(1L);
        data.setPricePerUnit(pricePerUnit);
        data.setBalance(balance);
        data.setVat(vat);
        bm.storeBooking(appctx, session, data, false);

        if (closeslip && session.getTable() != null) {
            final ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
            tables.add(session.getTable());
            final BookingManager bm2 = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
            bm2.finalizeBookingsOnlyOwnWaiter(appctx, session, tables, false, false);
        }
    }

    /**
     * Handles CLOSE by booking the table's remaining balance as one row. The row is a subtotal
     * when the subtotal param is present, cash when the balance is positive, and drawback when it
     * is negative. Session, closed-table and table-opening checks mirror openFinance. Payment
     * permission is then required; without it the answer is FINANCE_CLOSE_NOT_ALLOWED. A
     * non-subtotal close whose type has a default document prints it and answers with the table
     * list.
     */
    @SuppressWarnings("unchecked")
    private Result[] closeFinance(final ApplicationContext appctx, final Command command) {
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

        final AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if (session == null || session.getWaiter() == null) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_CLOSE_INVALID_SESSION.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_CLOSE_INVALID_SESSION.getLongText(appctx.getLocale()));
            return new Result[]{sr};
        }

        TableHeader table = session.getTable();
        // table closed
        if (table != null && table.getDocumentNumber() != 0) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.getLongText(appctx.getLocale()));
            return new Result[]{sr};
        }

        // AUTO-OPEN (* or . processing)

        if (table == null) {
            if (session.isTableInputRequired()) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
                sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_REQUIRED.getLongText(appctx.getLocale()));
                return new Result[]{sr};
            }
            else {
                final BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
                if (session.useWaitersOwnTable() == true && session.isTableInputAllowed()) {
                    // Unlike openFinance, the permission here must exist on the session and must
                    // be "Y" on the session waiter's own role.
                    if (session.getParameter(ParameterDefinition.WaiterRolePermissions.COMMA_TABLE.name()) == null || !"Y".equals(session.getWaiter().getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.COMMA_TABLE.name()).getValue())) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
                        sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), "."));
                        return new Result[]{sr};
                    }
                    table = bm.openTable(appctx, ".", session);
                }
                else {
                    if (session.getParameter(ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name()) == null || !"Y".equals(session.getWaiter().getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name()).getValue())) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
                        sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), "*"));
                        return new Result[]{sr};
                    }
                    table = bm.openTable(appctx, "*", session);
                }
                session.setTable(table);
                ((AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, session);
            }
        }

        // Checked again after the table is opened, so a table returned by openTable that already
        // has a document number is also refused.
        if (table != null && table.getDocumentNumber() != 0) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.getLongText(appctx.getLocale()));
            return new Result[]{sr};
        }

        if (session.getParameter(ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name()) != null && session.getWaiter().getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name()) != null && "Y".equals(session.getWaiter().getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name()).getValue())) {
            // Subtotal mode is chosen by the presence of the subtotal key, whatever its value. A
            // subtotal request skips the required-subtotal check below.
            final boolean subtotal = command.getParams().get("subtotal") != null;
            if (!subtotal && "Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_SUBTOTAL_REQUIRED.name()))) {
                final CompressionManager cm = (CompressionManager)ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
                final TableData[] tabledata = table.getData(appctx);
                final long ftid = cm.lastFinanceSubTotalId(cm.getAllTableDataRef(appctx, tabledata));

                if (tabledata == null || tabledata.length == 0 || ftid != tabledata[tabledata.length - 1].getId()) {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.FINANCE_CLOSE_SUBTOTAL_NECESSARY.toString());
                    sr.setAmadeusMessage(CodeDefinition.FINANCE_CLOSE_SUBTOTAL_NECESSARY.getLongText(appctx.getLocale()));
                    return new Result[]{sr};
                }
            }
            final BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
            final DataAccessObject<SalesArticle> salesarticledao = (DataAccessObject<SalesArticle>)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao");
            final DataAccessObject<Vat> vatdao = (DataAccessObject<Vat>)ApplicationController.getInstance().getBusinessService(appctx, "VatDao");
            // VAT SECTION
            final SalesArticle article = salesarticledao.readByNumber(appctx, 0);
            final Vat vat = vatdao.readByNumber(appctx, 0);

            // sessionbalance and balance start equal. The cash branch may negate sessionbalance,
            // and balance is recomputed from it before booking.
            Long sessionbalance = bm.getBalance(appctx, table);

            FinanceType financeType = null;
            long balance = sessionbalance;

            // If the newest row is already a subtotal, nothing is booked. Its id goes into
            // subtotalid, and the result reports the negated balance: a balance of 1500 is shown
            // as the decimal form of -1500. Otherwise a zero balance is refused, and a new
            // subtotal row is booked further down.
            if (subtotal) {
                financeType = bm.getFinanceTypeSubTotal(appctx);
                final TableData t = table.getlastData();
                if (t != null && t.getFinanceType().isSubTotal()) {
                    command.getParams().put("subtotalid", t.getId());
                    final double amount = subtotal ? MathImpl.getInstance().convert(appctx, -sessionbalance) : MathImpl.getInstance().convert(appctx, balance);
                    sr.setAmadeusCode(CodeDefinition.FINANCE_CLOSE_OK.toString());
                    sr.setAmadeusMessage(CodeDefinition.FINANCE_CLOSE_OK.getLongText(appctx.getLocale(), amount, financeType.getName()));
                    sr.setParams(new Object[]{amount, financeType.getName()});
                    return new Result[]{sr};
                }
                if (sessionbalance == 0L) {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), MathImpl.getInstance().convert(appctx, sessionbalance)));
                    sr.setParams(new Object[]{MathImpl.getInstance().convert(appctx, sessionbalance)});
                    return new Result[]{sr};
                }
            }
            else {
                // Cash pays a positive balance. A negative balance switches to the drawback type
                // and is negated, so -300 is booked as a drawback with price 300. The type must
                // then exist, be mixable with the finance rows already on the table, and have a
                // nonzero balance that meets its minimum sales.
                financeType = bm.getFinanceTypeCash(appctx);
                if (sessionbalance < 0L) {
                    financeType = bm.getFinanceTypeDrawback(appctx);
                    sessionbalance = -sessionbalance;
                }

                if (financeType == null) {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), String.valueOf(sessionbalance)));
                    sr.setParams(new Object[]{String.valueOf(sessionbalance)});
                    return new Result[]{sr};
                }

                if (!isMixedFinanceAllowed(appctx, table, financeType)) {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_MIXED_NOT_ALLOWED.toString());
                    sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_MIXED_NOT_ALLOWED.getLongText(appctx.getLocale()));
                    return new Result[]{sr};
                }

                if (sessionbalance == 0L) {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_BALANCE_ZERO.toString());
                    sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_BALANCE_ZERO.getLongText(appctx.getLocale(), String.valueOf(sessionbalance)));
                    sr.setParams(new Object[]{String.valueOf(sessionbalance)});
                    return new Result[]{sr};
                }

                if (sessionbalance < 0 && !financeType.isNegativeBalanceAllowed()) {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), MathImpl.getInstance().convert(appctx, sessionbalance)));
                    sr.setParams(new Object[]{MathImpl.getInstance().convert(appctx, sessionbalance)});
                    return new Result[]{sr};
                }

                if (financeType.getMinimumSales() != 0 && sessionbalance < financeType.getMinimumSales()) {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_MINIMUM_SALES.toString());
                    sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_MINIMUM_SALES.getLongText(appctx.getLocale(), MathImpl.getInstance().convert(appctx, sessionbalance)));
                    sr.setParams(new Object[]{MathImpl.getInstance().convert(appctx, sessionbalance)});
                    return new Result[]{sr};
                }
            }

            // Before booking, open bookings on the session's table are finalized for all waiters.
            // The first flag is true only when the cash type has a default document with a nonzero
            // id. This lookup uses the cash type even when the drawback type is booked.
            if (session.getTable() != null) {
                final FinanceType ft = FinanceTypeDao.getInstance().readByNumber(appctx, FinanceType.FINANCE_TYPE_CASH);
                final ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
                tables.add(session.getTable());
                final BookingManager bm2 = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
                bm2.finalizeBookingsForAllWaiters(appctx, session, tables, ft != null && ft.getDefaultDocument() != null && ft.getDefaultDocument().getId() != 0, false);
            }

            final long count = 1;
            // The booked row uses article and VAT number 0, sessionbalance as price per unit, and
            // the clearing factor times it as balance. Example: price 300 with factor -1 gives a
            // balance of -300. The signature is calculated after count, price, balance and VAT are
            // set, and before the article name is set.
            balance = financeType.getClearingFactor() * sessionbalance;
            final TableData data = bm.prepareBooking(appctx, table, session);
            data.setFinanceType(financeType);
            data.setArticle(article);
            data.setMenuCard(session.getMenucard(appctx));
            data.setSite(session.getStandardSite());
            data.setSituation(session.getOverrideSite());
            data.setCount(1L);
            data.setPricePerUnit(sessionbalance);
            data.setBalance(balance);
            data.setVat(vat);
            data.setSignature(data.getCalculatedSignature());
            data.setArticleName(financeType.getName());
            // Drawback rows are stored through storeDrawBack and other rows through storeBooking.
            // For a subtotal, the id returned by storeBooking is passed back as subtotalid.
            if (financeType.isDrawBack()) {
                bm.storeDrawBack(appctx, session, table, data);
            }
            else {
                final long tabledataid = bm.storeBooking(appctx, session, data, false);
                if (subtotal) {
                    command.getParams().put("subtotalid", tabledataid);
                }
            }
            // Flushes so the new row is written before printDefaultDocument reloads and refreshes
            // the table.
            appctx.getPersistencySession().flush();

            // Subtotals never print. Any other type with a default document prints it with doFlush
            // false, and the command becomes a table-list request.
            if (!subtotal && financeType.getDefaultDocument() != null) {
                return new Result[]{printDefaultDocument(appctx, command, session, financeType, false)};
            }

            // For a subtotal, the amount shown is the negated balance; otherwise it is the
            // clearing factor times the balance, in decimal form.
            final double amount = subtotal ? MathImpl.getInstance().convert(appctx, -sessionbalance) : MathImpl.getInstance().convert(appctx, balance);
            sr.setAmadeusCode(CodeDefinition.FINANCE_CLOSE_OK.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_CLOSE_OK.getLongText(appctx.getLocale(), amount, financeType.getName()));
            sr.setParams(new Object[]{amount, financeType.getName()});
        }
        else {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_CLOSE_NOT_ALLOWED.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_CLOSE_NOT_ALLOWED.getLongText(appctx.getLocale()));
            return new Result[]{sr};
        }

        return new Result[]{sr};
    }

    /**
     * Prints the type's default document for the session's table, then detaches the table from the
     * session. With doFlush, the current transaction is first committed, flushed and restarted.
     * The table is reloaded by id and refreshed before BillCommandHandler prints it. The session's
     * table is then set to null and the session saved. The command is rewritten to subject TABLE,
     * action OPEN and a null id, matching the TABLE_LIST_OK result. On a protected station, the
     * params carry the waiter id and team id (or null); otherwise both are null.
     */
    private SimpleResult printDefaultDocument(final ApplicationContext appctx, final Command command, final AmadeusSession session, final FinanceType financeType, final boolean doFlush) {
        if (doFlush) {
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            appctx.getPersistencySession().beginTransaction();
        }

        final TableHeader tbl = BookingManagerImpl.getInstance().getTable(appctx, session.getTable().getId());
        appctx.getPersistencySession().refresh(tbl);

        ((BillCommandHandler)BillCommandHandler.getInstance()).print(appctx, session, tbl, financeType.getDefaultDocument(), false);

        if (session.getTable() != null) {
            session.setTable(null);
            ((AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, session);
        }

        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, Subjects.TABLE, Actions.OPEN);
        sr.setAmadeusCode(CodeDefinition.TABLE_LIST_OK.toString());
        sr.setAmadeusMessage(CodeDefinition.TABLE_LIST_OK.getLongText(appctx.getLocale()));
        if (session.isProtectedStation()) {
            sr.setParams(new Object[]{session.getWaiter().getId(), session.getWaiter().getTeam() != null ? session.getWaiter().getTeam().getId() : null});
        }
        else {
            sr.setParams(new Object[]{null, null});
        }
        // Kommando auf Tischliste umstellen
        ((SimpleCommand)command).setAction(Actions.OPEN);
        ((SimpleCommand)command).setSubject(Subjects.TABLE);
        ((SimpleCommand)command).setId(null);

        return sr;
    }

    /**
     * Handles CANCEL by releasing a session blocked by a non-real-time provider payment. The
     * command id must equal the session's transaction id as text. Example: with transaction id
     * 456789012, the id "456789012" clears it and answers FINANCE_ABORT_OK. The id "123", or a
     * session without a transaction id, gives FINANCE_ABORT_INVALID_INPUT.
     */
    private Result[] abortFinance(final ApplicationContext appctx, final Command command) {
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

        final AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if (session == null || session.getWaiter() == null) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_ABORT_INVALID_SESSION.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_ABORT_INVALID_SESSION.getLongText(appctx.getLocale()));
            return new Result[]{sr};
        }

        if (session.getTransactionId() != null && command.getId().equals(session.getTransactionId().toString())) {
            ApplicationController.getInstance().getEasyLogger().info("FINANCE", "Session free id= " + session.getTransactionId(), null);
            session.setTransactionId(null);
            sr.setAmadeusCode(CodeDefinition.FINANCE_ABORT_OK.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_ABORT_OK.getLongText(appctx.getLocale(), command.getId()));
            sr.setParams(new Object[]{command.getId()});
        }
        else {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.FINANCE_ABORT_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.FINANCE_ABORT_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
            sr.setParams(new Object[]{command.getId()});
        }

        return new Result[]{sr};
    }

    /**
     * Moves article rows from finance type fromft to toft. Without explicit rows, it uses the
     * session table's data. The rows are compressed, and each article entry whose main row has
     * fromft is compared with its stored count. Equal counts rewrite the entry through
     * updateFinanceType with event number 0. Different counts split it: updateCount cuts the
     * stored rows to the difference, and insertFinanceType books the entry under toft. Example:
     * stored count 5 and compressed count 3 give diff 2. Null arguments or a missing table return
     * at once. The table is then saved and flushed.
     */
    public void swapFinanceType(final ApplicationContext appctx, final AmadeusSession session, final FinanceType fromft, final FinanceType toft, TableData[] data) {
        if (appctx == null || session == null || session.getTable() == null || fromft == null || toft == null) {
            return;
        }

        final CompressionManager cm = (CompressionManager)ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
        if (data == null) {
            data = session.getTable().getData(appctx);
        }
        final ArrayList<TableDataRefImpl> dataref = cm.getAllTableDataRef(appctx, data);
        final BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");

        int eventnr = 0;
        for (final TableDataRefImpl tdref : dataref) {
            if (tdref.isArticle() && tdref.getMainTableData() != null && tdref.getMainTableData().getFinanceType().getId() == fromft.getId()) {
                final TableData orgtd = bm.getTableDataById(data, tdref.getMainTableData().getId());
                final long diff = orgtd.getCount() - tdref.getMainTableData().getCount();
                if (diff == 0) {
                    updateFinanceType(appctx, tdref, toft, session, 0);
                }
                else {
                    updateCount(appctx, tdref, diff);
                    insertFinanceType(appctx, session, tdref, toft);
                }
            }
        }

        appctx.getPersistencySession().save(session.getTable());
        appctx.getPersistencySession().flush();
    }

    /**
     * Drives the captive-supply conversion over the whole session table. An entry is skipped when
     * its linked rows already carry captive-supply balances that sum to a nonzero value. For each
     * other entry, the main row is read from the database. If its count differs from the
     * compressed count and justdohb is false, the entry is split: a clone with the compressed
     * count is stored, the original is reduced to the remainder, and the clone's rows go through
     * the array overload. Otherwise the entry's main and linked rows go straight to that overload.
     * doPayment passes justdohb true, so it takes the direct route.
     */
    public void swapFinanceType(final ApplicationContext appctx, final AmadeusSession session, final FinanceType fromft, final FinanceType toft, final boolean justdohb) {

        final TableData[] datas = session.getTable().getData(appctx);
        final CompressionManager cm = (CompressionManager)ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
        final BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");

        final ArrayList<TableDataRefImpl> dataref = cm.getAllTableDataRef(appctx, datas);
        for (final TableDataRefImpl td : dataref) {
            if (td.getRefTableData() != null) {
                long sum = 0;
                for (final TableData t : td.getRefTableData()) {
                    if (t.getCaptiveSupplyfinanceType() != null) {
                        sum += t.getBalance();
                    }
                }
                if (sum != 0) {
                    continue;
                }
            }
            final TableData orgdatadb = TableDataDao.getInstance().read(appctx, td.getMainTableData().getId());
            final long orgcount = td.getMainTableData().getCount();
            long updatecount = td.getMainTableData().getCount();
            final long toinsert = td.getMainTableData().getCount();
            final TableData[] tabledata = session.getTable().getData(appctx);
            if (orgdatadb.getCount() != orgcount && !justdohb) {
                if (orgdatadb.getCount() != orgcount) {
                    // split because mixed
                    final long insertcount = updatecount;
                    // Example: a database count of 5 and a compressed count of 2 give a clone of
                    // count 2 and an original reduced to 3. The original gets amount 3 * 1000000
                    // and balance 3 times the clearing factor times the unit price, and its linked
                    // rows are set to count 3 the same way.
                    updatecount = orgdatadb.getCount() - updatecount;
                    final TableDataRefImpl tdinsert = td.clone();
                    tdinsert.setCount(appctx, insertcount);
                    tdinsert.getMainTableData().setBalance((insertcount) * tdinsert.getMainTableData().getFinanceType().getClearingFactor() * td.getMainTableData().getPricePerUnit());
                    if (tdinsert.getMainTableData() != null) {
                        final long dataid = tdinsert.getMainTableData().getId();
                        bm.storeBookingInternal(appctx, session, tdinsert, false, true);

                    }
                    td.getMainTableData().setCount(updatecount);
                    td.getMainTableData().setAmount(updatecount * 1000000);
                    td.getMainTableData().setBalance((updatecount) * td.getMainTableData().getFinanceType().getClearingFactor() * td.getMainTableData().getPricePerUnit());
                    if (td.getRefTableData() != null) {
                        for (final TableData r : td.getRefTableData()) {
                            r.setCount(updatecount);
                            r.setAmount(updatecount * 1000000);
                            r.setBalance(updatecount * r.getFinanceType().getClearingFactor() * r.getPricePerUnit());
                        }
                    }
                    bm.updateBooking(appctx, tabledata, td);
                    List<TableData> data = new ArrayList<TableData>();
                    data = new ArrayList<TableData>();
                    data.add(tdinsert.getMainTableData());
                    if (tdinsert.getRefTableData() != null) {
                        data.addAll(tdinsert.getRefTableData());
                    }
                    if (data != null && data.size() > 0) {
                        swapFinanceType(appctx, session, fromft, toft, data.toArray(new TableData[data.size()]));
                    }
                }
            }
            else {
                List<TableData> data = new ArrayList<TableData>();
                data = new ArrayList<TableData>();
                data.add(td.getMainTableData());
                if (td.getRefTableData() != null) {
                    data.addAll(td.getRefTableData());
                }
                if (data != null && data.size() > 0) {
                    swapFinanceType(appctx, session, fromft, toft, data.toArray(new TableData[data.size()]));
                }
            }
        }
    }

    /**
     * Rewrites a sales row and its linked rows into captive-supply rows of type ft that hold a
     * balance difference. ft's clearing-relative value, converted to decimal, is treated as a
     * percentage: tmpfaktor = (100 - faktor) / 100, so 20 gives 0.8. The new balance is the old
     * balance, taken through MathImpl to decimal and back, times tmpfaktor times the clearing
     * factor of the article's own finance type. The row keeps only the difference. Example:
     * balance 1000, tmpfaktor 0.8 and factor 1 give 800, stored as -200.
     */
    private void updateFinanceType(final ApplicationContext appctx, final TableDataRefImpl tdref, final FinanceType ft, final AmadeusSession session, final int enumber) {
        final double faktor = MathImpl.getInstance().convert(appctx, ft.getClearingRelative());
        // The method leaves some rows untouched. These are rows whose finance type is not sales,
        // and non-menu rows whose balance would not change. It also skips articles whose price has
        // isRabattable false, and entries whose linked rows already carry captive-supply balances.
        if (tdref.getMainTableData().getFinanceType().isSales() == false) {
            return;
        }
        final double tmpfaktor = (100 - faktor) / 100;
        final int clearfactor = tdref.getMainTableData().getArticle().getFinanceType().getClearingFactor();
        double d = MathImpl.getInstance().convert(appctx, tdref.getMainTableData().getAmount()) * (tmpfaktor);
        final long amount = MathImpl.getInstance().convert(appctx, d);
        d = MathImpl.getInstance().convert(appctx, tdref.getMainTableData().getBalance()) * (tmpfaktor) * clearfactor;
        final long balance = MathImpl.getInstance().convert(appctx, d);

        final boolean isMenu = tdref.getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION;
        if (((balance - tdref.getMainTableData().getBalance()) == 0) && !isMenu) {
            return;
        }
        final SalesArticlePrice pr = tdref.getMainTableData().getArticle().getPriceWithFallback(session, tdref.getMainTableData().getMenuCard().getId(), tdref.getMainTableData().getSituation().getId());
        if (!pr.isRabattable()) {
            return;
        }

        final BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");

        if (tdref.getRefTableData() != null) {
            long sum = 0;
            for (final TableData td : tdref.getRefTableData()) {
                if (td.getCaptiveSupplyfinanceType() != null) {
                    sum += td.getBalance();
                }
            }
            if (sum != 0) {
                return;
            }
        }

        // The main row is made to reference its own id. Its name, captive-supply type, event
        // number, waiter, master waiter and book time are updated before storeBookingInternal;
        // when there is no master waiter, the records read with id 0 are used. The unit price
        // becomes balance divided by count with integer division, so -200 over 3 gives -66.
        final long refid = tdref.getMainTableData().getId();
        tdref.getMainTableData().setArticleName(ft.getName());
        tdref.getMainTableData().setArticleName(ft.getName());
        if (isMenu) {
            // For a menu, the printed course unit price is scaled the same way and replaced by its
            // difference.
            final long mb = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx, tdref.getMainTableData().getCourseUnitPricePrint()) * (tmpfaktor) * clearfactor);
            tdref.getMainTableData().setCourseUnitPricePrint(mb - tdref.getMainTableData().getCourseUnitPricePrint());
        }
        tdref.getMainTableData().setBalance(balance - tdref.getMainTableData().getBalance());
        tdref.getMainTableData().setPricePerUnit(tdref.getMainTableData().getBalance() / tdref.getMainTableData().getCount());
        tdref.getMainTableData().setReferenceId(refid);
        tdref.getMainTableData().setSignature(tdref.getCalculatedSignature());
        tdref.getMainTableData().setCaptiveSupplyfinanceType(ft);
        tdref.getMainTableData().setEventNumber(enumber);
        tdref.getMainTableData().setSortOrder(tdref.getMainTableData().getSortOrder());
        tdref.getMainTableData().setWaiter(session.getWaiter(), session.getWaiter().getPerson(appctx));
        if (session.getMasterWaiter() != null) {
            tdref.getMainTableData().setMasterWaiter(session.getMasterWaiter(), session.getMasterWaiter().getPerson(appctx));
        }
        else {
            tdref.getMainTableData().setMasterWaiter(WaiterDao.getInstance().read(appctx, 0), NaturalPersonDao.getInstance().read(appctx, 0));
        }
        tdref.getMainTableData().setBookDateTime(new Date());

        // Provision-free stays true once set; otherwise it becomes true when ft is not
        // provision-able. Linked rows take the same value.
        final boolean provfree = tdref.getMainTableData().isProvisionFree() ? true : !ft.isProvisionAble();
        tdref.getMainTableData().setProvisionFree(provfree);

        bm.storeBookingInternal(appctx, session, tdref.getMainTableData(), false);
        // Linked rows follow the same rule using their own article's clearing factor. A linked row
        // is skipped when its count is 0, it has no article, it already carries a captive-supply
        // type, its price has isRabattable false, or its balance would not change. Each converted
        // row points to the main row through referenceId.
        for (final TableData td : tdref.getRefTableData()) {
            if (td.getCount() == 0) {
                continue;
            }
            if (td.getArticle() == null || td.getCaptiveSupplyfinanceType() != null) {
                continue;
            }
            final SalesArticlePrice prt = td.getArticle().getPriceWithFallback(session, td.getMenuCard().getId(), td.getSituation().getId());
            if (!prt.isRabattable()) {
                continue;
            }
            final int clearfactor1 = td.getArticle().getFinanceType().getClearingFactor();

            long tdbalance = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx, td.getBalance()) * (tmpfaktor) * clearfactor1);
            if ((tdbalance - td.getBalance()) == 0) {
                continue;
            }
            if (isMenu) {
                final long mb = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx, td.getCourseUnitPricePrint()) * (tmpfaktor) * clearfactor1);
                td.setCourseUnitPricePrint(mb - td.getCourseUnitPricePrint());
            }
            td.setArticleName(ft.getName());
            td.setCaptiveSupplyfinanceType(ft);
            td.setReferenceId(refid);
            td.setBalance(tdbalance - td.getBalance());
            td.setPricePerUnit(td.getBalance() / td.getCount());
            td.setSignature(td.getCalculatedSignature());
            td.setEventNumber(enumber);
            td.setWaiter(session.getWaiter(), session.getWaiter().getPerson(appctx));
            if (session.getMasterWaiter() != null) {
                td.setMasterWaiter(session.getMasterWaiter(), session.getMasterWaiter().getPerson(appctx));
            }
            else {
                td.setMasterWaiter(WaiterDao.getInstance().read(appctx, 0), NaturalPersonDao.getInstance().read(appctx, 0));
            }
            td.setProvisionFree(provfree);
            td.setBookDateTime(new Date());
            bm.storeBookingInternal(appctx, session, td, false);
        }
    }

    /**
     * Scales a compressed entry down to diff units through direct SQL updates restricted to the
     * organization and row id. countfactor is diff divided by the main row's count: count 5 and
     * diff 2 give 0.4. The main row's amount and balance are multiplied by 0.4, and its count is
     * set to 2 directly. Linked rows have count, amount and balance scaled by the same factor and
     * rounded through MathImpl. The objects held in tdref are not changed by this method.
     */
    private void updateCount(final ApplicationContext appctx, final TableDataRefImpl tdref, final long diff) {
        final double countfactor = (double)diff / (double)tdref.getMainTableData().getCount();
        final long amount = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx, tdref.getMainTableData().getAmount()) * (countfactor));
        final long balance = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx, tdref.getMainTableData().getBalance()) * (countfactor));

        appctx.getPersistencySession().createNativeQuery("UPDATE TableData SET count = :count, amount = :amount, balance = :balance WHERE organization_id = :orgid AND id = :id").setParameter("orgid", appctx.getOrganizationId()).setParameter("id", tdref.getMainTableData().getId()).setParameter("count", diff).setParameter("amount", amount).setParameter("balance", balance).executeUpdate();
        long tdcount, tdamount, tdbalance;

        for (final TableData td : tdref.getRefTableData()) {
            tdcount = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx, td.getCount()) * (countfactor));
            tdamount = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx, td.getAmount()) * (countfactor));
            tdbalance = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx, td.getBalance()) * (countfactor));
            appctx.getPersistencySession().createNativeQuery("UPDATE TableData SET count = :count, amount = :amount, balance = :balance WHERE organization_id = :orgid AND id = :id").setParameter("orgid", appctx.getOrganizationId()).setParameter("id", td.getId()).setParameter("count", tdcount).setParameter("amount", tdamount).setParameter("balance", tdbalance).executeUpdate();
        }
    }

    /**
     * Sets ft on the main row and every linked row of the entry, then hands the entry to
     * storeBooking.
     */
    private void insertFinanceType(final ApplicationContext appctx, final AmadeusSession session, final TableDataRefImpl tdref, final FinanceType ft) {
        final BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
        tdref.getMainTableData().setFinanceType(ft);
        for (final TableData td : tdref.getRefTableData()) {
            td.setFinanceType(ft);
        }
        bm.storeBooking(appctx, session, tdref);
    }

    /**
     * Returns true only when RKSV is active, the table holds exactly one row, that row's article
     * name starts with "RKSV_", and a sales article with that exact name exists. doPayment uses it
     * to let such a table be paid with a zero balance. The boxed result is never null.
     */
    private Boolean isRKSVandRKSVarticle(final ApplicationContext applicationContext, final TableHeader tableHeader) {
        Boolean rv = false;

        if (MasterDataManagerImpl.getInstance().getRKSVactive(applicationContext)) {
            final TableData[] tableData = tableHeader.getData(applicationContext);
            if (tableData.length == 1) {
                final String tableDataArticleName = tableData[0].getArticleName();
                if (tableDataArticleName.startsWith("RKSV_")) {
                    final SalesArticle rksvArticle = SalesArticleDao.getInstance().readByName(applicationContext, tableDataArticleName);
                    if (rksvArticle != null) {
                        return true;
                    }
                }
            }

        }

        return rv;
    }
}
