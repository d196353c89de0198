/*
 * Answers two terminal commands about a table's payments. One lists the finance types that have a
 * usable financial service provider. The other replaces the single open payment on a billed table
 * with another finance type. Both entry points first reject a missing session or waiter, then
 * return a one-element Result array whose params hold the function number, a status word ("syntax"
 * on failure, "okay" on success) and, on success, a section or table details. The change path
 * finds the payment row with getNumberOfFinance and checks the old and new types with
 * isChangeableFinance. It then rebooks the payment, regenerates the billing data and its MD5
 * signature, and reloads the table.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.impl.BillCommandHandler;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.booking.AccountingType;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;
import amadeus.tools.MD5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Its only fields are the shared instance and the object factory, so all request data reaches it
 * through the ApplicationContext and Command arguments of each call.
 */
public final class FinanceStatusHandler
{
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static FinanceStatusHandler instance = new FinanceStatusHandler();

    private FinanceStatusHandler() {}

    public static FinanceStatusHandler getInstance()
    {
        return instance;
    }

    /**
     * Builds the Section objects that success results carry as their third param.
     */
    private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

    /**
     * Looks up the session under the key "AMADEUS_SESSION" and checks it before building the
     * provider list, so a call without a session or waiter never reads finance types.
     */
    public Result[] getFinanceStatus(final ApplicationContext appctx, final Command command, final String functNbr)
    {
        final AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");

        // With no session, the result is INVALID_SESSION with the UNKNOWN amadeus code, and the
        // params hold only the function number and "syntax".
        if (session == null)
        {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }

        if (session.getWaiter() == null)
        {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }

        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
        // The provider list is rebuilt on every call from the current finance types; it is not
        // cached.
        result.setParams(new Object[]{functNbr, "okay", getFinanceTypesWithProvider(appctx, functNbr)});
        return new Result[]{result};
    }

    /**
     * Adds one list entry for each finance type that has at least one provider for which
     * FinanceCoordinator returns a service provider. For functNbr "70" and type number 5, the
     * entry number is "70 5" and the action is "70 5 #ID#".
     */
    private Section getFinanceTypesWithProvider(final ApplicationContext appctx, final String functNbr)
    {
        final Section functionListDetails = factory.createSection("function.list.details");
        // Reads all finance types with a null filter; a null array leaves the section empty
        // instead of failing.
        final FinanceType[] fintypes = (FinanceType[]) FinanceTypeDao.getInstance().readAll(appctx, null);
        if (fintypes != null)
        {
            for (final FinanceType fintype : fintypes)
            {
                // Types whose provider collection is null are skipped, not treated as having no
                // usable provider.
                if (fintype.getFinancialserviceProviders() != null)
                {
                    for (final FinancialServiceProvider fsp : fintype.getFinancialserviceProviders())
                    {
                        if (FinanceCoordinator.getInstance().getServiceProvider(appctx, fsp) != null)
                        {
                            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                                    .functionNumber(functNbr + " " + fintype.getNumber())
                                    .functionName(fintype.getName())
                                    .withAction(functNbr + " " + fintype.getNumber() + " #ID#");
                            // Stops at the first usable provider, so a type with several usable
                            // providers is listed only once.
                            break;
                        }
                    }
                }
            }
        }
        return functionListDetails;
    }

    /**
     * Builds the choices offered by changeFinance when no target is given: active types with
     * clearing factor -1 that pass isChangeableFinance and are not the current payment's type. The
     * action carries no argument, unlike the provider list.
     */
    private Section getFinanceTypesWithoutProvider(final ApplicationContext appctx, final String functNbr, FinanceType original)
    {
        final Section functionListDetails = factory.createSection("function.list.details");
        final FinanceType[] fintypes = (FinanceType[]) FinanceTypeDao.getInstance().readAll(appctx, null);
        if (fintypes != null)
        {
            for (final FinanceType fintype : fintypes)
            {
                if (fintype.isActive())
                {
                    // original must be non-null here; changeFinance only calls this after
                    // isChangeableFinance accepted it, which rejects null.
                    if (fintype.getClearingFactor() == -1 && isChangeableFinance(appctx, fintype) && fintype.getId() != original.getId())
                    {
                        FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                                .functionNumber(functNbr + " " + fintype.getNumber())
                                .functionName(fintype.getName())
                                .withAction();
                    }
                }
            }
        }
        return functionListDetails;
    }

    /**
     * Runs a chain of guards in a fixed order: session, waiter, table, a single open BILL payment,
     * a changeable type, and no extended info. With no "p1" param it lists the alternatives; with
     * "p1" it performs the swap.
     */
    public Result[] changeFinance(final ApplicationContext appctx, final Command command, final String functNbr)
    {
        final AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
        if (session == null)
        {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }

        if (session.getWaiter() == null)
        {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }
        // A table that is missing, or whose document number is 0, is refused before its rows are
        // read.
        if (session.getTable() == null || session.getTable().getDocumentNumber() == 0)
        {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FINANCE_CHANGE_NOT_POSSIBLE.toString());
            result.setAmadeusMessage(CodeDefinition.FINANCE_CHANGE_NOT_POSSIBLE.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }

        // Each entry is [booking id as Long, finance type id, extended-info id or null]; see
        // getNumberOfFinance.
        final List<List<Object>> finances = getNumberOfFinance(session.getTable(), appctx);
        // Zero or several open payments are refused, as is any accounting type other than BILL, so
        // exactly one payment row is in play below.
        if (finances.size() != 1 || session.getTable().getAccountingType() != AccountingType.BILL)
        {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FINANCE_CHANGE_NOT_POSSIBLE.toString());
            result.setAmadeusMessage(CodeDefinition.FINANCE_CHANGE_NOT_POSSIBLE.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }

        // Index 1 of the entry is the finance type id; the type is read fresh from the DAO.
        final FinanceType original = (FinanceType) FinanceTypeDao.getInstance().read(appctx, (Integer) finances.get(0).get(1));
        if (!isChangeableFinance(appctx, original))
        {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FINANCE_CHANGE_NOT_POSSIBLE.toString());
            result.setAmadeusMessage(CodeDefinition.FINANCE_CHANGE_NOT_POSSIBLE.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }
        // A payment that carries extended finance info (index 2 non-null) cannot be changed.
        if (finances.get(0).get(2) != null)
        {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FINANCE_CHANGE_NOT_POSSIBLE.toString());
            result.setAmadeusMessage(CodeDefinition.FINANCE_CHANGE_NOT_POSSIBLE.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }

        // Without a target number the call only reports choices and changes nothing.
        if (command.getParams().get("p1") == null)
        {
            Section functionListDetails = getFinanceTypesWithoutProvider(appctx, functNbr, original);
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[]{functNbr, "okay", null == functionListDetails ? "" : functionListDetails});
            return new Result[]{result};
        }
        else
        {
            try
            {
                // "p1" is read as a finance type number, not an id. Input that is not a number
                // makes Integer.valueOf throw, and the catch below then reports invalid input.
                final FinanceType fintype = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, Integer.valueOf((String) command.getParams().get("p1")));
                if (isChangeableFinance(appctx, fintype))
                {
                    // Index 0 of the entry is the booking id of the payment row to replace.
                    long id = (Long) finances.get(0).get(0);
                    TableData td = TableDataDao.getInstance().read(appctx, id);
                    // The old payment is removed before the new booking is prepared. The new row
                    // copies the count, amount, unit price and balance of the old one, so only the
                    // finance type and the article name change.
                    session.getTable().removePayment(appctx, td, session);
                    TableData insert = BookingManagerImpl.getInstance().prepareBooking(appctx, session.getTable(), session);
                    insert.setFinanceType(fintype);
                    insert.setCount(td.getCount());
                    insert.setAmount(td.getAmount());
                    insert.setPricePerUnit(td.getPricePerUnit());
                    insert.setBalance(td.getBalance());
                    insert.setSite(session.getSite());
                    insert.setArticleName(fintype.getName());
                    BookingManagerImpl.getInstance().storeBookingInternal(appctx, session, insert, false);
                    // Billing data is regenerated only after the new booking is stored, so it
                    // reflects the swapped payment; the signature is the MD5 of that exact text.
                    final String billingData = ((BillCommandHandler) BillCommandHandler.getInstance()).generateBillingData(appctx, session.getTable());
                    final String signature = MD5.md5(billingData);
                    session.getTable().setBillingdata(billingData);
                    session.getTable().setSignature(signature);
                    // quotes in the billing data are doubled so the SQL literal stays intact
                    appctx.getPersistencySession().executeJdbcCommand("UPDATE TableHeaders SET billingdata = '" + (billingData == null ? null : billingData.replace("'", "''")) + "', signature = '" + signature + "' WHERE organization_id = " + session.getOrganization().getId() + " AND id = " + session.getTable().getId() + ";\r\n");
                    // Refreshes the table after the direct JDBC update so the in-memory header
                    // matches the row just written.
                    appctx.getPersistencySession().refresh(session.getTable());
                    // Success returns the reloaded table details instead of a function list.
                    final List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, session.getTable().getId(), false, -1L);
                    final Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                    result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
                    result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
                    result.setParams(new Object[]{functNbr, "okay", status});
                    return new Result[]{result};
                }

            }
            catch (final Exception exc)
            {
                // Any exception is only printed, and control falls through to the invalid-input
                // result below.
                exc.printStackTrace();
            }
            // The requested finance type is unknown or not changeable
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
            result.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            return new Result[]{result};
        }
    }

    /**
     * Finds the open payment rows in two passes. The first pass maps each referenced id to the id
     * of the non-article row that points to it. The second pass keeps non-article finance rows
     * that have no reference of their own, are not referenced by another row, and are not one of
     * the five special finance type numbers. Example: payment 10 and a row 11 with reference 10
     * give the map {10=11}. Row 10 is dropped because it is referenced, row 11 because it has a
     * reference, so the result is empty.
     */
    private List<List<Object>> getNumberOfFinance(final TableHeader table, final ApplicationContext appctx)
    {
        final List<List<Object>> fts = new ArrayList<List<Object>>();
        final Map<Long, Long> cancelfinance = new HashMap<Long, Long>();
        if (this != null)
        {

            final TableData[] tabledata = table.getData(appctx);
            for (final TableData td : tabledata)
            {
                // An article id of 0 is treated the same as having no article.
                if ((td.getArticle() == null || td.getArticle().getId() == 0) && td.getReferenceId() != null)
                    cancelfinance.put(td.getReferenceId().longValue(), td.getId());
            }
            for (final TableData td : tabledata)
            {
                if ((td.getArticle() == null || td.getArticle().getId() == 0) && td.isFinance())
                {
                    final FinanceType ft = td.getFinanceType();
                    // Assumes every finance row has a non-null finance type, since ft is
                    // dereferenced straight away.
                    if (td.getReferenceId() == null && !cancelfinance.containsKey(td.getId()) && ft.getNumber() != FinanceType.FINANCE_TYPE_DRAWBACK && ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_HANDOVER && ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_TAKEOVER && ft.getNumber() != FinanceType.FINANCE_TYPE_SUBTOTAL && ft.getNumber() != FinanceType.FINANCE_TYPE_ROUNDINGDIFF)
                    {
                        List<Object> entry = new ArrayList<Object>();
                        entry.add(td.getId());
                        entry.add(td.getFinanceType().getId());
                        if (td.getFinanceExtendedInfo() == null)
                            entry.add(null);
                        else
                            entry.add(td.getFinanceExtendedInfo().getId());
                        fts.add(entry);
                    }
                }
            }
        }
        return fts;
    }

    /**
     * Returns true only for a non-null type that has no providers, or exactly one provider whose
     * id is 0, whose category type is CASH or NONCASH, and whose id is not 21, 27 or 2. A null
     * type returns false; the category must be non-null for any type that reaches the category
     * check.
     */
    private boolean isChangeableFinance(final ApplicationContext appctx, final FinanceType fintype)
    {
        if (fintype != null &&
                (fintype.getFinancialserviceProviders() == null || fintype.getFinancialserviceProviders().size() == 0 ||
                        fintype.getFinancialserviceProviders().size() == 1 && ((FinancialServiceProvider) fintype.getFinancialserviceProviders().toArray()[0]).getId() == 0) &&
                (fintype.getCategory().getType() == FinanceCategoryType.CASH || fintype.getCategory().getType() == FinanceCategoryType.NONCASH) &&
                fintype.getId() != 21 && fintype.getId() != 27 && fintype.getId() != 2)
            return true;
        return false;
    }
}
