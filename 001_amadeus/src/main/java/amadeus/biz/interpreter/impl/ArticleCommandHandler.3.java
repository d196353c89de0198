package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.impl.CourseManagerImpl;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.common.ApplicationContext;

public final class ArticleCommandHandler implements CommandHandler
{

  private void updateMenu(ApplicationContext appctx, AmadeusSession session, TableHeader table, String menuobj, TableDataRefImpl td, BookingManager bm, Command command, FinanceType financecapitivesupply)
  {
    // Strips quotes and pipe characters so only the bare article text is parsed for id, type and
    // course.
    String article = menuobj.replaceAll("\"", "").trim().replaceAll("\\|", "");
    String nr = getId(article);
    String countstra = "1";
    int index1 = getCountIndex(nr);
    // A count prefix such as "3" before the separator splits "3x12" style ids into count 3 and
    // article number 12; without a separator the count stays 1.
    if (index1 != -1)
    {
      countstra = nr.substring(0, index1);
      nr = nr.substring(index1 + 1);
    }
    long count = 1;
    try
    {
      count = Long.parseLong(countstra);
    }
    catch (NumberFormatException ex)
    {
      // A non-numeric count prefix silently abandons the whole update, with nothing booked.
      return;
    }
    int tendernr = new Integer(nr);
    // The type value must match a CourseType constant after upper-casing, otherwise valueOf
    // throws.
    CourseDefinitionEntry.CourseType type = CourseDefinitionEntry.CourseType.valueOf(getValue(article, "type").toUpperCase());
    int coursenr = new Integer(getValue(article, "course").toUpperCase());
    SalesArticle tenderarticle = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, tendernr);
    CourseDefinitionEntry coursedefinitionentrynumber = CourseManagerImpl.getInstance().getCourseDefinitionEntry(appctx,
                                                                                                                 td.getMainTableData().getArticle(),
                                                                                                                 tenderarticle,
                                                                                                                 coursenr, type, true);

    // No course definition for this article, tender and course means nothing is booked.
    if (coursedefinitionentrynumber == null)
      return;

    TableData tendertd = BookingManagerImpl.getInstance().prepareBooking(appctx, table, session);
    tendertd.setCoursedefEntry(coursedefinitionentrynumber);
    Long pricetender = 0l;

    // The tender booking copies its tax, site, finance and price settings from the main booking
    // and points back to it through the reference id.
    tendertd.setProvisionFree(td.getMainTableData().isProvisionFree());
    tendertd.setVat(td.getMainTableData().getVat());
    tendertd.setSite(td.getMainTableData().getSite());
    tendertd.setSituation(td.getMainTableData().getSituation());
    tendertd.setFinanceType(td.getMainTableData().getFinanceType());

    tendertd.setAmount(td.getMainTableData().getAmount());

    tendertd.setPriceLevel(td.getMainTableData().getPriceLevel());
    tendertd.setReferenceId(td.getMainTableData().getId());

    tendertd.setCourseUnitPricePrint(pricetender);

    tendertd.setArticle(tenderarticle);
    // The booking itself is stored with count 1; the parsed count only enters the balance.
    tendertd.setCount(1l);
    tendertd.setArticleName(tenderarticle.getName());
    tendertd.setPricePerUnit(pricetender);
    tendertd.setCourseUnitPricePrint(0l);

    // Balance is count times clearing factor times unit price; pricetender is 0 here, so the
    // stored balance is always 0 whatever the count.
    tendertd.setBalance(count * tendertd.getFinanceType().getClearingFactor() * pricetender);

    bm.storeBookingInternal(appctx, session, tendertd, false);

    // Flushes so the stored booking is visible to the course recalculation that follows.
    appctx.getPersistencySession().flush();
    ((BookingManagerImpl) bm).recalcCourseCompilation(appctx, td.getMainTableData().getId(), session, session.getSite(), true);

  }

  private String getActionCancelPlu(String id, String priceobj, String pricelevelobj, String foridobj, String table)
  {
    String result = "cancel plu " + id;
    if (priceobj != null)
      result += " price " + priceobj;
    if (pricelevelobj != null)
      result += " pricelevel " + pricelevelobj;
    if (foridobj != null)
      result += " for " + foridobj;
    if (table != null)
      result += " from table " + table;
    return result;
  }

  private String getActionCancelId(String id, String table)
  {
    String result = "cancel id " + id;
    if (table != null)
      result += " from table " + table;
    return result;
  }

  private String getActionCancelLast(String table)
  {
    String result = "cancel last";
    if (table != null)
      result += " from table " + table;
    return result;
  }

  private String getActionCancelAll(String table)
  {
    String result = "cancel all";
    if (table != null)
      result += " from table " + table;
    return result;
  }

  // Derives an int-sized id from the current time, keeping at most nine digits
  private int getTransactionid()
  {
    String transid = Long.toString(System.currentTimeMillis());
    if (transid.length() > 9)
    {
      // With a 13-digit millis string, takes the nine digits before the last one, dropping the
      // final millisecond digit and the leading digits; nine digits always fit in an int.
      return Integer.parseInt(transid.substring(transid.length() - 10, transid.length() - 1));
    }
    else
    {
      return Integer.parseInt(transid);
    }

  }

}
