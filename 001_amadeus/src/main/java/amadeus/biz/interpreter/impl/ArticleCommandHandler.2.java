package amadeus.biz.interpreter.impl;
import amadeus.biz.command.Command;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinanceType;
import amadeus.branch.Site;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.dao.SiteDao;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles commands against the booked articles of the session's current table; each handler
 * returns one or more Result objects, with a single FAIL result for any rejected input.
 */
public final class ArticleCommandHandler implements CommandHandler {

    /**
     * Updates price, situation, price level, sort order, on-hold flag, finance type,
     * tender or menu of a booked article on the current table.
     */
    private Result[] updateArticle(ApplicationContext appctx, Command command)
    {
        // Every failure path builds a fresh FAIL result and returns at once, so nothing is stored
        // or updated unless all parameters parse and resolve first.
        try
        {
            // Starts as the success result; it is reused for the final ARTICLE_UPDATE_OK answer
            // and is replaced whenever a check fails.
            SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
            if (session == null || session.getWaiter() == null)
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_SESSION.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_SESSION.getLongText(appctx.getLocale(), new Object[0]));
                return new Result[] { sr };
            }
            // The waiter check above must come first, because the terminal message reads the
            // terminal number from the session.
            if (!session.isTerminalOpen())
            {
                Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
                result.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), new Object[] { session.getTerminal().getNumber() }));
                result.setParams(new Object[] { command.getId(), "syntax" });
                return new Result[] { result };
            }
            TableHeader table = session.getTable();
            if (table == null)
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_TABLE.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_TABLE.getLongText(appctx.getLocale(), new Object[0]));
                return new Result[] { sr };
            }
            // A nonzero document number means the table already has a document, so its articles
            // are rejected as closed.
            if (table.getDocumentNumber() != 0)
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.getLongText(appctx.getLocale(), new Object[0]));
                return new Result[] { sr };
            }
            if (waiterNotallowedBook(appctx, table, session.getWaiter(), session, command))
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_SPLIT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_SPLIT.getLongText(appctx.getLocale(), new Object[0]));
                return new Result[] { sr };
            }
            BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
            // A command without an id is answered with success and changes nothing, so it acts as
            // a syntax or presence probe.
            if (command.getId() == null)
            {
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_OK.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_OK.getLongText(appctx.getLocale(), new Object[0]));
                return new Result[] { sr };
            }
            // This is checked before any parameter parsing, so a table that blocks booking after
            // finance rejects even malformed commands with this code.
            if (!isBookAfterFinanceAllowed(appctx, session.getTable()))
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_NOT_AFTER_FINANCE.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_FINANCE.getLongText(appctx.getLocale(), new Object[0]));
                return new Result[] { sr };
            }
            String id = command.getId();
            String countstr = "1";
            // The id may carry a count prefix separated at the position returned by getCountIndex;
            // for example "3" plus separator plus "1234" selects three units of booking 1234,
            // while a plain "1234" defaults to one unit.
            int index = getCountIndex(id);
            if (index != -1)
            {
                countstr = id.substring(0, index);
                id = id.substring(index + 1);
            }
            Long longid = null;
            Long longcount = null;
            try
            {
                longid = Long.parseLong(id);
            }
            catch (Exception ex)
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { id }));
                sr.setParams(new Object[] { id });
                return new Result[] { sr };
            }
            try
            {
                longcount = Long.parseLong(countstr);
            }
            catch (Exception ex)
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { countstr }));
                sr.setParams(new Object[] { countstr });
                return new Result[] { sr };
            }
            // A count of zero is rejected, but a negative count passes this check and goes on to
            // the count arithmetic below.
            if (longcount == 0)
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { countstr }));
                sr.setParams(new Object[] { countstr });
                return new Result[] { sr };
            }
            Integer tendernummer = null;
            // Every optional parameter is expected as a String; a value of another type fails the
            // cast and takes the same INVALID_INPUT path as a parse error.
            Object tenderobj = command.getParams().get("tender");
            if (tenderobj != null)
            {
                try
                {
                    tendernummer = Integer.parseInt((String) tenderobj);
                }
                catch (Exception ex)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { tenderobj.toString() }));
                    sr.setParams(new Object[] { tenderobj.toString() });
                    return new Result[] { sr };
                }
            }
            SalesArticle tenderarticle = null;
            if (tendernummer != null)
            {
                // A tender number that parses but has no matching sales article is reported with
                // the raw parameter text.
                tenderarticle = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, tendernummer);
                if (tenderarticle == null)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { tenderobj.toString() }));
                    sr.setParams(new Object[] { tenderobj.toString() });
                    return new Result[] { sr };
                }
            }
            Long price = null;
            Object priceobj = command.getParams().get("price");
            if (priceobj != null)
            {
                try
                {
                    double pricedbl = Double.parseDouble((String) priceobj);
                    // The decimal price is turned into the internal long amount by MathImpl before
                    // it is stored as a price per unit.
                    price = MathImpl.getInstance().convert(appctx, Double.valueOf(pricedbl));
                }
                catch (Exception ex)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { priceobj.toString() }));
                    sr.setParams(new Object[] { priceobj.toString() });
                    return new Result[] { sr };
                }
            }
            Integer situationnumber = null;
            Object situationobj = command.getParams().get("situation");
            if (situationobj != null)
            {
                try
                {
                    situationnumber = Integer.parseInt((String) situationobj);
                }
                catch (Exception ex)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { situationobj.toString() }));
                    sr.setParams(new Object[] { situationobj.toString() });
                    return new Result[] { sr };
                }
            }
            Site situation = null;
            if (situationnumber != null)
            {
                situation = (Site) SiteDao.getInstance().readByNumber(appctx, situationnumber);
                if (situation == null)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { situationobj.toString() }));
                    sr.setParams(new Object[] { situationobj.toString() });
                    return new Result[] { sr };
                }
            }
            Integer pricelevelnumber = null;
            Object pricelevelobj = command.getParams().get("pricelevel");
            if (pricelevelobj != null)
            {
                try
                {
                    pricelevelnumber = Integer.parseInt((String) pricelevelobj);
                }
                catch (Exception ex)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { pricelevelobj.toString() }));
                    sr.setParams(new Object[] { pricelevelobj.toString() });
                    return new Result[] { sr };
                }
            }
            PriceLevelObject pricelevel = null;
            if (pricelevelnumber != null)
            {
                pricelevel = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, pricelevelnumber);
                if (pricelevel == null)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { pricelevelobj.toString() }));
                    sr.setParams(new Object[] { pricelevelobj.toString() });
                    return new Result[] { sr };
                }
            }
            Integer sortordernumber = null;
            Object sortorderobj = command.getParams().get("sortorder");
            if (sortorderobj != null)
            {
                try
                {
                    sortordernumber = Integer.parseInt((String) sortorderobj);
                }
                catch (Exception ex)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sortorderobj.toString() }));
                    sr.setParams(new Object[] { sortorderobj.toString() });
                    return new Result[] { sr };
                }
            }
            SortOrder sortorder = null;
            if (sortordernumber != null)
            {
                sortorder = (SortOrder) SortOrderDao.getInstance().readByNumber(appctx, sortordernumber);
                if (sortorder == null)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sortorderobj.toString() }));
                    sr.setParams(new Object[] { sortorderobj.toString() });
                    return new Result[] { sr };
                }
            }
            String menuobj = (String)command.getParams().get("menu");
            String onhold = null;
            Object onholdobj = command.getParams().get("onhold");
            if (onholdobj != null)
            {
                try
                {
                    onhold = (String) onholdobj;
                    // The on-hold value arrives wrapped in one delimiter character on each side,
                    // which is stripped; a value shorter than two characters throws here and is
                    // reported as invalid input.
                    onhold = onhold.substring(1, onhold.length() - 1);
                }
                catch (Exception ex)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { onholdobj.toString() }));
                    sr.setParams(new Object[] { onholdobj.toString() });
                    return new Result[] { sr };
                }
                // After stripping, only "on" or "off" (in any case) is accepted.
                if (!"on".equalsIgnoreCase(onhold) && !"off".equalsIgnoreCase(onhold))
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { onholdobj.toString() }));
                    sr.setParams(new Object[] { onholdobj.toString() });
                    return new Result[] { sr };
                }
            }
            Integer financenumber = null;
            Object financeobj = command.getParams().get("finance");
            if (financeobj != null)
            {
                try
                {
                    financenumber = Integer.parseInt((String) financeobj);
                }
                catch (Exception ex)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { financeobj.toString() }));
                    sr.setParams(new Object[] { financeobj.toString() });
                    return new Result[] { sr };
                }
            }
            FinanceType finance = null;
            if (financenumber != null)
            {
                finance = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, financenumber);
                // Only finance types whose category is CAPTIVE_SUPPLY may be assigned through this
                // command.
                if (finance == null || finance.getCategory().getType() != FinanceCategoryType.CAPTIVE_SUPPLY)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { financeobj.toString() }));
                    sr.setParams(new Object[] { financeobj.toString() });
                    return new Result[] { sr };
                }
            }
            // Runs even when no finance parameter was given, in which case finance is null.
            if (!isMixedFinanceAllowed(appctx, table, finance))
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_MIXED_NOT_ALLOWED.toString());
                sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_MIXED_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[0]));
                return new Result[] { sr };
            }
            CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
            TableData[] tabledata = table.getData(appctx);
            ArrayList<TableDataRefImpl> updatetds = null;

            // Resolves the id and count to compressed booking references on the table; an empty
            // result means no booking with that id has enough units.
            updatetds = cm.getTableDataById(appctx, tabledata, longid, longcount);
            if (updatetds == null || updatetds.size() == 0)
            {
                // number not found on the table
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
                // The message gets an empty parameter because the id text is not passed here.
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { "" }));
                return new Result[] { sr };
            }
            String priceoptions = (String) command.getParams().get("priceoptions");
            String situationoptions = (String) command.getParams().get("situationoptions");
            String priceleveloptions = (String) command.getParams().get("priceleveloptions");
            String sortorderoptions = (String) command.getParams().get("sortorderoptions");
            String onholdoptions = (String) command.getParams().get("onholdoptions");
            String financeoptions = (String) command.getParams().get("financeoptions");
            String tenderoptions = (String) command.getParams().get("tenderoptions");
            String menuoptions = (String) command.getParams().get("menuoptions");

            TableData used = null;
            // The guard rejects finance or tender changes on a booking that is a finance line, not
            // discountable, already captive supply, or itself a tender. It runs only when a single
            // reference matches; an empty list was already rejected above.
            if (updatetds == null || updatetds.isEmpty() || (updatetds.size() == 1 && (financeoptions != null || tenderoptions != null)))
            {
                for (TableData td : tabledata)
                {
                    // This compares Long ids with ==, so the lookup depends on how
                    // TableData.getId() is typed.
                    if (td.getId() == longid)
                    {
                        used = td;
                        break;
                    }
                }
                if (used != null && used.isFinance())
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.FINANCE_UPDATE_NOT_ALLOWED.toString());
                    sr.setAmadeusMessage(CodeDefinition.FINANCE_UPDATE_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] { used.getArticleName() }));
                    sr.setParams(new Object[] { used.getArticleName() });
                    return new Result[] { sr };
                }
                // The discountable check uses the booking's own menu card and situation to find
                // its price.
                if (used != null && used.getArticle() != null)
                {
                    SalesArticlePrice articlePrice = used.getArticle().getPriceWithFallback(session, used.getMenuCard().getId(), used.getSituation().getId());
                    if (articlePrice != null && !articlePrice.isRabattable())
                    {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_NOT_RABATTABLE.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_NOT_RABATTABLE.getLongText(appctx.getLocale(), new Object[] { used.getArticleName() }));
                        sr.setParams(new Object[] { used.getArticleName() });
                        return new Result[] { sr };
                    }
                }
                if (used != null && used.getCaptiveSupplyfinanceType() != null)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_IS_CAPITIVESUPPLY.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_IS_CAPITIVESUPPLY.getLongText(appctx.getLocale(), new Object[] { id }));
                    sr.setParams(new Object[] { id });
                    return new Result[] { sr };
                }
                if (used != null && used.getReferenceId() != null)
                {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_IS_TENDER.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_IS_TENDER.getLongText(appctx.getLocale(), new Object[] { id }));
                    sr.setParams(new Object[] { id });
                    return new Result[] { sr };
                }
            }

            // An options parameter without its matching value asks for the selectable choices. In
            // that case the list is returned and nothing is changed.
            if (priceoptions != null && priceobj == null
                    || situationoptions != null && situationobj == null
                    || priceleveloptions != null && pricelevelobj == null
                    || sortorderoptions != null && sortorderobj == null
                    || onholdoptions != null && onholdobj == null
                    || tenderoptions != null && tenderobj == null
                    || financeoptions != null && financeobj == null)
            {
                return getXmlUpdateList(appctx, session, command, updatetds, sr, priceoptions, situationoptions, priceleveloptions,
                    sortorderoptions, onholdoptions, financeoptions, tenderoptions, used);
            }
            // updatecount starts at the requested count and is reduced by each processed
            // reference's count, so the requested units are spread across the matched references.
            long updatecount = longcount.longValue();
            for (TableDataRefImpl td : updatetds)
            {
                // Of the references equal to this one, only the one whose main booking has the
                // requested id is changed; the others are skipped.
                ArrayList<TableDataRefImpl> orgtdrefs = cm.getEqualTableData(appctx, tabledata, td.getMainTableData().getId());
                TableDataRefImpl toUse = null;
                for (TableDataRefImpl refImpl : orgtdrefs)
                {
                    if (refImpl.getMainTableData().getId() == longid.longValue())
                    {
                        toUse = refImpl;
                        break;
                    }
                }
                if (toUse != null)
                {
                    // The stored record supplies the full count in the database, while orgcount
                    // and currentcount come from the compressed view.
                    TableData orgdatadb = TableDataDao.getInstance().read(appctx, toUse.getMainTableData().getId());
                    long orgcount = toUse.getMainTableData().getCount();
                    long currentcount = td.getMainTableData().getCount();
                    FinanceType financecapitivesupply = null;
                    // The captive-supply finance type of the first referenced booking that has one
                    // is kept for the tender discount line below.
                    for (TableData tdhb : toUse.getRefTableData())
                    {
                        if (tdhb.getCaptiveSupplyfinanceType() != null)
                        {
                            financecapitivesupply = tdhb.getCaptiveSupplyfinanceType();
                            break;
                        }
                    }

                    // A menu change is handled completely by updateMenu and skips every other
                    // attribute change and the count bookkeeping for this reference.
                    if (menuobj != null)
                    {
                        updateMenu(appctx, session, table, menuobj, toUse, bm, command, financecapitivesupply);
                        continue;
                    }
                    else
                    {
                        // When a finance change meets referenced bookings whose counts differ from
                        // the main count, the whole main reference is moved instead of a part.
                        if (finance != null && toUse.getRefTableData() != null)
                        {
                            for (TableData r : toUse.getRefTableData())
                            {
                                if (r.getCount() != orgcount)
                                {
                                    updatecount = orgcount;
                                    td = toUse;
                                    break;
                                }
                            }
                        }
                        // Equal counts mean the whole compressed group is selected, so the
                        // attributes are changed in place rather than by splitting off a new
                        // booking.
                        if (orgcount == updatecount)
                        {
                            // Here updatecount becomes the remainder left in the database record;
                            // for example, a stored count of 5 with 5 selected leaves 0.
                            updatecount = orgdatadb.getCount() - updatecount;
                            // update of article, not counts
                            if (price != null)
                            {
                                td.getMainTableData().setPricePerUnit(price);
                                // The balance is recomputed as count times the finance type's
                                // clearing factor times the unit price; for example, 2 units at
                                // 350 with factor 1 give 700.
                                td.getMainTableData().setBalance(td.getMainTableData().getCount() * td.getMainTableData().getFinanceType().getClearingFactor() * td.getMainTableData().getPricePerUnit());
                            }
                            if (situation != null)
                            {
                                td.getMainTableData().setSituation(situation);
                            }
                            if (pricelevel != null)
                            {
                                td.getMainTableData().setPriceLevel(pricelevel);
                                // The new price level's price is looked up with the session's site
                                // and menu card, not the booking's own.
                                Long pricePerUnit = td.getMainTableData().getArticle().getPriceWithFallback(appctx, session, session.getSite().getId(), session.getMenucard(appctx).getId(), pricelevel.getId());
                                if (pricePerUnit != null)
                                {
                                    td.getMainTableData().setPricePerUnit(pricePerUnit);
                                    td.getMainTableData().setBalance(td.getMainTableData().getCount() * td.getMainTableData().getFinanceType().getClearingFactor() * td.getMainTableData().getPricePerUnit());
                                }
                            }
                            if (sortorder != null)
                            {
                                td.getMainTableData().setSortOrder(sortorder);
                            }
                            if (onhold != null)
                            {
                                if ("on".equalsIgnoreCase(onhold))
                                {
                                    td.getMainTableData().setPrintOnHold(true);
                                }
                                else if ("off".equalsIgnoreCase(onhold))
                                {
                                    td.getMainTableData().setPrintOnHold(false);
                                }
                            }
                            if (tendernummer != null)
                            {
                                // A remainder of zero means the whole booking is used, so the
                                // tender then covers its full count.
                                if (updatecount == 0)
                                {
                                    updatecount = td.getMainTableData().getCount();
                                }
                                // The tender is booked as a one-unit clone that points back to the
                                // booking through its reference id.
                                TableData tendertd = (TableData) td.getMainTableData().clone();
                                Long pricetender = tenderarticle.getPriceWithFallback(appctx, session, tendertd.getSite().getId(), tendertd.getMenuCard().getId(), tendertd.getPriceLevel().getId());
                                tendertd.setReferenceId(td.getMainTableData().getId());
                                tendertd.setArticle(tenderarticle);
                                tendertd.setCount(1L);
                                tendertd.setArticleName(tenderarticle.getName());
                                tendertd.setPricePerUnit(pricetender);
                                tendertd.setBookDateTime(new Date());
                                tendertd.setBalance(1 * tendertd.getFinanceType().getClearingFactor() * pricetender);

                                TableData tenderrabatt = null;
                                // A free tender (price 0) never gets a captive-supply discount
                                // line.
                                if (pricetender != 0 && financecapitivesupply != null)
                                {
                                    tenderrabatt = (TableData)tendertd.clone();
                                    tenderrabatt.setArticleName(financecapitivesupply.getName());
                                    tenderrabatt.setCaptiveSupplyfinanceType(financecapitivesupply);
                                    int clearfactor = 1;
                                    double faktor = MathImpl.getInstance().convert(appctx, Long.valueOf(financecapitivesupply.getClearingRelative()));
                                    // The clearing relative value is treated as a percentage; for
                                    // example, 30 gives a factor of 0.70.
                                    double tmpfaktor = (100 - faktor) / 100d;
                                    long tdbalance = MathImpl.getInstance().convert(appctx, Double.valueOf((MathImpl.getInstance().convert(appctx, Long.valueOf(tendertd.getBalance())) * tmpfaktor) * 1.0));
                                    // The discount line's balance is the reduced amount minus the
                                    // full tender balance, which is a negative correction. For
                                    // example, a balance of 1000 with a factor of 0.70 gives 700 −
                                    // 1000 = −300.
                                    tenderrabatt.setBalance(tdbalance - tenderrabatt.getBalance());
                                    tenderrabatt.setPricePerUnit(tenderrabatt.getBalance() / tenderrabatt.getCount());
                                }
                                ArrayList<Result> resList = new ArrayList<Result>();
                                long tenderrabattunitprice = tenderrabatt == null ? 0 : tenderrabatt.getPricePerUnit();
                                // The voucher check uses the tender price plus the discount, which
                                // is the net per-unit amount. Any result it adds aborts the
                                // command before the tender is stored, though changes already made
                                // to earlier references stay in place.
                                isVoucheronTableValid(appctx, command, table, Long.valueOf(tenderrabattunitprice + tendertd.getPricePerUnit()), 1L, tendertd.getFinanceType(), tendertd.getArticleName(), resList);
                                if (!resList.isEmpty())
                                {
                                    return resList.toArray(new Result[resList.size()]);
                                }

                                bm.storeBookingInternal(appctx, session, tendertd, false);
                                if (tenderrabatt != null)
                                {
                                    bm.storeBookingInternal(appctx, session, tenderrabatt, false);
                                }
                            }
                            if (finance != null)
                            {
                                List<TableData> data = new ArrayList<TableData>();
                                // With part of the stored count remaining, one unit is split off
                                // into a new booking that gets the new finance type, while the
                                // original keeps the remainder.
                                if (orgdatadb.getCount() != updatecount && updatecount > 0)
                                {
                                    // add and update counts
                                    TableDataRefImpl tdinsert = td.clone();
                                    tdinsert.setCount(appctx, 1L);
                                    tdinsert.getMainTableData().setBalance(1 * tdinsert.getMainTableData().getFinanceType().getClearingFactor() * tdinsert.getMainTableData().getPricePerUnit());
                                    tdinsert.getMainTableData().getId();
                                    bm.storeBookingInternal(appctx, session, tdinsert, false, true);
                                    td.setCount(appctx, updatecount);
                                    bm.updateBooking(appctx, tabledata, td);
                                    data = new ArrayList<TableData>();
                                    data.add(tdinsert.getMainTableData());
                                    data.addAll(tdinsert.getRefTableData());
                                }
                                else
                                {
                                    data = new ArrayList<TableData>();
                                    data.add(td.getMainTableData());
                                    data.addAll(td.getRefTableData());
                                }
                                // The swap always moves the bookings from the sales finance type
                                // to the requested one.
                                if (data != null && data.size() > 0)
                                {
                                    ((FinanceCommandHandler)FinanceCommandHandler.getInstance()).swapFinanceType(appctx, session, bm.getFinanceTypeSales(appctx), finance, data.toArray(new TableData[data.size()]));
                                }
                            }
                            else
                            {
                                // Without a finance change the original count from the database is
                                // written back together with the changed attributes.
                                td.setCount(appctx, orgdatadb.getCount());
                                bm.updateBooking(appctx, tabledata, td);
                            }
                        }
                        else if (orgcount != updatecount)
                        {
                            // update of counts
                            long insertcount = updatecount;
                            // Splits off insertcount units as a new booking carrying the changes;
                            // the original keeps the database count minus that amount. For
                            // example, a stored count of 5 with 2 selected leaves 3.
                            updatecount = orgdatadb.getCount() - updatecount;
                            TableDataRefImpl tdinsert = td.clone();
                            tdinsert.setCount(appctx, insertcount);
                            // The balance is set before the price is replaced, so a new explicit
                            // price does not change the balance of the split-off booking; only a
                            // price-level change recomputes it.
                            tdinsert.getMainTableData().setBalance(insertcount * tdinsert.getMainTableData().getFinanceType().getClearingFactor() * tdinsert.getMainTableData().getPricePerUnit());
                            if (price != null)
                            {
                                tdinsert.getMainTableData().setPricePerUnit(price);
                            }
                            if (situation != null)
                            {
                                tdinsert.getMainTableData().setSituation(situation);
                            }
                            if (pricelevel != null)
                            {
                                tdinsert.getMainTableData().setPriceLevel(pricelevel);
                                Long pricePerUnit = tdinsert.getMainTableData().getArticle().getPriceWithFallback(appctx, session, session.getSite().getId(), session.getMenucard(appctx).getId(), pricelevel.getId());
                                if (pricePerUnit != null)
                                {
                                    tdinsert.getMainTableData().setPricePerUnit(pricePerUnit);
                                    tdinsert.getMainTableData().setBalance(insertcount * tdinsert.getMainTableData().getFinanceType().getClearingFactor() * tdinsert.getMainTableData().getPricePerUnit());
                                }
                            }
                            if (sortorder != null)
                            {
                                tdinsert.getMainTableData().setSortOrder(sortorder);
                                // Unlike the in-place path, the sort order here is also copied
                                // onto the referenced bookings of the split-off part.
                                for (TableData r : tdinsert.getRefTableData())
                                {
                                    r.setSortOrder(sortorder);
                                }
                            }
                            if (onhold != null)
                            {
                                if ("on".equalsIgnoreCase(onhold))
                                {
                                    tdinsert.getMainTableData().setPrintOnHold(true);
                                }
                                else if ("off".equalsIgnoreCase(onhold))
                                {
                                    tdinsert.getMainTableData().setPrintOnHold(false);
                                }
                            }
                            if (tdinsert.getMainTableData() != null)
                            {
                                tdinsert.getMainTableData().getId();
                                bm.storeBookingInternal(appctx, session, tdinsert, false, true);
                            }
                            // The original booking is updated only after the split-off part is
                            // stored.
                            td.setCount(appctx, updatecount);
                            bm.updateBooking(appctx, tabledata, td);
                            if (finance != null)
                            {
                                List<TableData> data = new ArrayList<TableData>();
                                data = new ArrayList<TableData>();
                                data.add(tdinsert.getMainTableData());
                                data.addAll(tdinsert.getRefTableData());
                                if (data != null && data.size() > 0)
                                {
                                    ((FinanceCommandHandler)FinanceCommandHandler.getInstance()).swapFinanceType(appctx, session, bm.getFinanceTypeSales(appctx), finance, data.toArray(new TableData[data.size()]));
                                }
                            }
                            if (tendernummer != null)
                            {
                                // The tender refers to the split-off booking, not the original, so
                                // it follows the moved units.
                                TableData tendertd = (TableData)tdinsert.getMainTableData().clone();
                                Long pricetender = tenderarticle.getPriceWithFallback(appctx, session, tendertd.getSite().getId(), tendertd.getMenuCard().getId(), tendertd.getPriceLevel().getId());
                                tendertd.setReferenceId(tdinsert.getMainTableData().getId());
                                tendertd.setArticle(tenderarticle);
                                tendertd.setCount(1L);
                                tendertd.setArticleName(tenderarticle.getName());
                                tendertd.setPricePerUnit(pricetender);
                                tendertd.setBookDateTime(new Date());
                                tendertd.setBalance(1 * tendertd.getFinanceType().getClearingFactor() * pricetender);

                                TableData tenderrabatt = null;
                                if (pricetender != 0 && financecapitivesupply != null)
                                {
                                    tenderrabatt = (TableData)tendertd.clone();
                                    tenderrabatt.setArticleName(financecapitivesupply.getName());
                                    tenderrabatt.setCaptiveSupplyfinanceType(financecapitivesupply);
                                    int clearfactor = 1;
                                    double faktor = MathImpl.getInstance().convert(appctx, Long.valueOf(financecapitivesupply.getClearingRelative()));
                                    double tmpfaktor = (100 - faktor) / 100d;
                                    long tdbalance = MathImpl.getInstance().convert(appctx, Double.valueOf((MathImpl.getInstance().convert(appctx, Long.valueOf(tendertd.getBalance())) * tmpfaktor) * 1.0));
                                    tenderrabatt.setBalance(tdbalance - tenderrabatt.getBalance());
                                    tenderrabatt.setPricePerUnit(tenderrabatt.getBalance() / tenderrabatt.getCount());
                                }
                                ArrayList<Result> resList = new ArrayList<Result>();
                                long tenderrabattunitprice = tenderrabatt == null ? 0 : tenderrabatt.getPricePerUnit();
                                isVoucheronTableValid(appctx, command, table, Long.valueOf(tenderrabattunitprice + tendertd.getPricePerUnit()), 1L, tendertd.getFinanceType(), tendertd.getArticleName(), resList);
                                if (!resList.isEmpty())
                                {
                                    return resList.toArray(new Result[resList.size()]);
                                }

                                bm.storeBookingInternal(appctx, session, tendertd, false);
                                if (tenderrabatt != null)
                                {
                                    bm.storeBookingInternal(appctx, session, tenderrabatt, false);
                                }
                            }
                        }
                    }
                    // Subtracts the units this reference held from the remaining request before
                    // the next reference is processed.
                    updatecount -= currentcount;
                }
            }
            sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_OK.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_UPDATE_OK.getLongText(appctx.getLocale(), new Object[0]));
            return new Result[] { sr };
        }
        catch (Throwable thrown)
        {
            // Any throwable, including checked ones, is passed on through rethrow$ instead of
            // being turned into a FAIL result.
            throw rethrow$(thrown);
        }
    }

}
