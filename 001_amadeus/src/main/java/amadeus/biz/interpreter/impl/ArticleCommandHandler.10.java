package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.interpreter.impl.functions.GuestNumberHandler;
import amadeus.biz.interpreter.impl.functions.PagerStaffHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.FinanceType;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.dao.VoucherLocalDao;
import amadeus.branch.dao.VoucherTransactionDao;
import amadeus.branch.voucher.VoucherLocal;
import amadeus.branch.voucher.VoucherTransaction;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

/**
 * Validates the table, finance type, count and voucher cover before an article is booked. The
 * checks report failures by appending a FAIL result to the caller's list and returning null or 0,
 * never by throwing.
 */
public final class ArticleCommandHandler implements CommandHandler {

    /**
     * Determines the finance type to book with. Returns null and adds a failure to reslist
     * if the table has captive supply, the finance input is invalid or unknown, or booking
     * after finance is not allowed.
     */
    private FinanceType isFinanceTypeValid4book(ApplicationContext appctx, Command command, AmadeusSession session, String financeobj, SalesArticle article, BookingManager bm, TableHeader table, ArrayList<Result> reslist) {
        // This INFO/SUCCESS result is never added to the list. Each failure branch builds its own
        // result, so only failures reach the caller.
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        // Captive supply on the table is checked before any finance input. Such a table rejects
        // every booking, even when no finance is given.
        if (hasCaptiveSupply(appctx, table)) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_CAPTIVE_SUPPLY_RESTRICTIONS.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_CAPTIVE_SUPPLY_RESTRICTIONS.getLongText(appctx.getLocale(), new Object[] { article.getNumber() }));
            reslist.add(sr);
            return null;
        }
        FinanceType financeType = null;
        if (financeobj == null) {
            // no finance given: use the article's one, otherwise the default sales finance
            financeType = article.getFinanceType();
            if (financeType == null)
                financeType = bm.getFinanceTypeSales(appctx);
        } else {
            // A finance number of 0 is treated as 1. For example, "0" books with finance type 1,
            // while "abc" fails as invalid input.
            int finance = 0;
            try {
                finance = Integer.parseInt(financeobj);
                if (finance == 0)
                    finance = 1;
            } catch (NumberFormatException ex) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { financeobj }));
                sr.setParams(new Object[] { financeobj });
                reslist.add(sr);
                return null;
            }
            financeType = bm.getFinanceType(appctx, finance);
            // An explicitly chosen finance type must not be captive supply. A lookup that finds
            // nothing falls through to the unknown-finance check below.
            if (financeType != null && financeType.isCaptiveSupply()) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_CAPTIVE_SUPPLY.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_CAPTIVE_SUPPLY.getLongText(appctx.getLocale(), new Object[] { financeobj }));
                sr.setParams(new Object[] { financeobj });
                reslist.add(sr);
                return null;
            }
        }
        // This is reached with null when no finance was given and neither the article nor the
        // default sales finance supplied one. It is also reached when the given number matched no
        // finance type.
        if (financeType == null) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_FINANCE, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_UNKNOWN_FINANCE.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_UNKNOWN_FINANCE.getLongText(appctx.getLocale(), new Object[] { financeobj }));
            reslist.add(sr);
            return null;
        }
        // This runs only after a finance type is resolved, so a bad finance input is reported
        // ahead of this restriction.
        if (!isBookAfterFinanceAllowed(appctx, table)) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_FINANCE.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_FINANCE.getLongText(appctx.getLocale(), new Object[0]));
            reslist.add(sr);
            return null;
        }
        return financeType;
    }

    /**
     * Parses the count and checks it against the waiter's maximum multiplication.
     * Returns 0 and adds a failure to reslist if the count is not valid.
     */
    private long isCountValid4book(ApplicationContext appctx, Command command, AmadeusSession session, String countstr, Map<String, TableData> refidmap, ArrayList<Result> reslist) {
        // As in the finance check, this success result is never added to the list. A return value
        // of 0 always means a failure has been recorded.
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        long count = 0L;
        try {
            count = Long.parseLong(countstr);
        } catch (NumberFormatException ex) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { countstr }));
            sr.setParams(new Object[] { countstr });
            reslist.add(sr);
            return 0L;
        }
        // The waiter's maximum applies only when the booking is not a menu tender and the session
        // parameter is non-empty. An unparsable maximum is reported as an invalid count, using the
        // count text rather than the parameter text.
        if (!isMenuTender(refidmap) && !session.getParameter(ParameterDefinition.WaiterRolePermissions.MAX_MULTIPLICATION.name()).isEmpty()) {
            long maxcount = 0L;
            try {
                maxcount = Long.parseLong(session.getParameter(ParameterDefinition.WaiterRolePermissions.MAX_MULTIPLICATION.name()));
            } catch (NumberFormatException ex) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { countstr }));
                sr.setParams(new Object[] { countstr });
                reslist.add(sr);
                return 0L;
            }
            // a maximum of 0 means no limit
            if (maxcount != 0L && count > maxcount) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_MAXCOUNT_EXCEEDED.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_MAXCOUNT_EXCEEDED.getLongText(appctx.getLocale(), new Object[] { countstr }));
                sr.setParams(new Object[] { countstr });
                reslist.add(sr);
                return 0L;
            }
        }
        // Zero is rejected after the maximum check, so "0" gets the invalid-input message, not
        // max-exceeded. Negative counts are not rejected here.
        if (count == 0L) {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { countstr }));
            sr.setParams(new Object[] { countstr });
            reslist.add(sr);
            return 0L;
        }
        return count;
    }

    /**
     * This overload is for ordinary bookings and reports a shortfall as not-enough-deposit rather
     * than a split failure.
     */
    public void isVoucheronTableValid(ApplicationContext appctx, Command command, TableHeader table, Long pricePerUnit, long count, FinanceType financeType, String name, ArrayList<Result> resList) {
        isVoucheronTableValid(appctx, command, table, pricePerUnit, count, financeType, name, resList, false);
    }

    /**
     * Checks whether the voucher card on the table covers the table balance plus the new booking.
     * If not, a failure is added to resList.
     */
    public void isVoucheronTableValid(ApplicationContext appctx, Command command, TableHeader table, Long pricePerUnit, long count, FinanceType financeType, String name, ArrayList<Result> resList, boolean fromsplit) {
        // Tables without a card id are not checked and never add a result.
        if (table.getCardId() != null) {
            try {
                // A card id that is not numeric throws NumberFormatException. The catch below only
                // prints it, so the booking is not blocked.
                VoucherLocal vl = (VoucherLocal) VoucherLocalDao.getInstance().read(appctx, new Integer(table.getCardId()));
                long balanct2book = 0L;
                for (TableData t : table.getDataFromDB(appctx)) {
                    balanct2book += t.getBalance();
                }
                // The required amount is the current balance of all table lines plus the new line.
                // For example, lines of 500 and 300 plus 2 × 150 give 1100.
                balanct2book += count * pricePerUnit;
                VoucherTransaction[] trans = VoucherTransactionDao.getInstance().readAll4Voucher(appctx, vl.getId());
                // The voucher's available amount is its start amount plus the signed balances of
                // all its transactions.
                long voucherbalance = vl.getStart_amount();
                for (VoucherTransaction t : trans) {
                    voucherbalance += t.getBalance();
                }
                Long ng = vl.getNegative_amount();
                // The negative amount is an allowed overdraft. For example, with 1000 on the
                // voucher, 1100 needed and an overdraft of 200, 1000 − 1100 + 200 = 100 ≥ 0, so
                // the booking passes. The overdraft is unboxed here, so it must not be null.
                if (voucherbalance - balanct2book + ng >= 0L)
                    return;
                DecimalFormat df = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);
                // The message shows the spendable amount (balance plus overdraft), not the
                // shortfall. It is converted from internal long units and formatted with the
                // master-data decimal format.
                String balanceText = df.format(MathImpl.getInstance().convert(appctx, Long.valueOf(voucherbalance + ng.longValue())));
                // Splits and bookings share this check but report it under different codes. Both
                // use the name and the amount text as message arguments.
                if (fromsplit) {
                    SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_SPLIT_NOT_ALLOWED_VOUCHER.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_SPLIT_NOT_ALLOWED_VOUCHER.getLongText(appctx.getLocale(), new Object[] { name, balanceText }));
                    sr.setParams(new Object[0]);
                    resList.add(sr);
                    return;
                }
                SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_VOUCHER_NOT_ENOUGH_DEPOSIT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_VOUCHER_NOT_ENOUGH_DEPOSIT.getLongText(appctx.getLocale(), new Object[] { name, balanceText }));
                sr.setParams(new Object[0]);
                resList.add(sr);
                return;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Returns the table to book on, reopening or opening one where permitted.
     * Returns null and adds a failure to reslist if no table can be used.
     */
    private TableHeader isTableValid4book(ApplicationContext appctx, Command command, AmadeusSession session, String countstr, ArrayList<Result> reslist) {
        // This success result is never added to the list.
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        TableHeader table = session.getTable();
        // table already billed: reopen it only if the waiter may do so
        if (table != null && table.getDocumentNumber() != 0) {
            // The null test repeats the check in the outer condition and is always false here.
            if (table == null || !"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_AUTOOPEN_TABLE_ON_BILLS.name()))) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.getLongText(appctx.getLocale(), new Object[0]));
                reslist.add(sr);
                return null;
            }
            // Reopening replaces the session's table, and the session is saved so later commands
            // see the reopened table.
            BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
            table = bm.openTable(appctx, table.getTableNumber(), session);
            session.setTable(table);
            ((AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, session);
            // Setting "table.details" to "Y" in the command params asks for table details after
            // the reopen. The anonymous table below sets the same flag.
            command.getParams().put("table.details", "Y");
        }
        if (table == null) {
            // When the session requires the waiter to enter a table, no table is opened
            // automatically.
            if (session.isTableInputRequired()) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
                sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_REQUIRED.getLongText(appctx.getLocale(), new Object[0]));
                reslist.add(sr);
                return null;
            }
            BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
            // "." is the waiter's own table, "*" the anonymous table
            if (session.useWaitersOwnTable() && session.isTableInputAllowed()) {
                // The waiter's own table needs the COMMA_TABLE permission and the anonymous table
                // needs STAR_TABLE. Any value other than "Y" denies it.
                if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.COMMA_TABLE.name()))) {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
                    sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] { "." }));
                    reslist.add(sr);
                    return null;
                }
                table = bm.openTable(appctx, ".", session);
            } else {
                if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name()))) {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
                    sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] { "*" }));
                    reslist.add(sr);
                    return null;
                }
                command.getParams().put("table.details", "Y");
                table = bm.openTable(appctx, "*", session);
            }
            session.setTable(table);
            ((AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, session);
        }
        // Guest counts are required only for real, unsplit tables. The "." and "*" tables and
        // split tables are exempt. The failure carries the guest-number function list in its
        // params so the client can ask for the numbers. This reads the table from the session,
        // which was set above whenever a table was opened here.
        if (session.isGuestNumber4Tablemandatory() && session.getTable().getSplitId() == null && !table.getTableNumber().equalsIgnoreCase(".") && !table.getTableNumber().equalsIgnoreCase("*") && table.getNumberOfAdults() == 0 && table.getNumberOfInfants() == 0 && table.getNumberOfKids() == 0) {
            Section functionList = GuestNumberHandler.getFunctioList(table.getTableNumber());
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PERSONS.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PERSONS.getLongText(appctx.getLocale(), new Object[] { countstr }));
            sr.setParams(new Object[] { countstr, functionList });
            reslist.add(sr);
            return null;
        }
        // The same exemptions as the guest check apply to the pager requirement. The guest check
        // runs first, so a table missing both gets only the guest-number failure.
        if (session.isPagerNumber4Tablemandatory() && session.getTable().getSplitId() == null && !table.getTableNumber().equalsIgnoreCase(".") && !table.getTableNumber().equalsIgnoreCase("*") && table.getPagerNumber() == null) {
            Section functionList = PagerStaffHandler.getInstance().getFunctioList(table.getTableNumber());
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PAGER.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PAGER.getLongText(appctx.getLocale(), new Object[] { countstr }));
            sr.setParams(new Object[] { countstr, functionList });
            reslist.add(sr);
            return null;
        }
        return table;
    }
}
