package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.Vat;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.branch.documents.sectiongenerators.screen.CourseCompilationSectionGenerator;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ArticleCommandHandler
    implements CommandHandler {

  public enum BOOKMENU {
    NORMAL, MENU_MAIN, MENU_ARTICLE
  }

  /**
   * Checks run in a fixed order: missing price, zero price, stock, course compilation, price
   * definition, open inputs. The first failure or dialog adds one result to reslist and stops. If
   * all checks pass, nothing is added.
   */
  private void getCheckothters(ApplicationContext appctx, Command command, AmadeusSession session, String id, SalesArticle article, SalesArticlePrice salesarticleprice, Long pricePerUnit, long count, String priceobj, String weightobj, String addinfoobj, Map<String, TableData> refidmap, ArrayList<Result> reslist) {
    SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

    // Testen ob ein Preis defniert ist
    if(pricePerUnit == null) {
      // Main, tender and course-compilation articles need a price. Every other type continues with
      // 0.
      if(article.getType() == SalesArticleType.MAIN || article.getType() == SalesArticleType.TENDER || article.getType() == SalesArticleType.COURSE_COMPILATION) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_PRICE, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NO_PRICE.toString());
        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NO_PRICE.getLongText(appctx.getLocale()));
        reslist.add(sr);
        return;
      } else {
        pricePerUnit = 0L;
      }
    }

    // Test ob der Preis 0 erlaubt ist
    if(pricePerUnit == 0L && article.getType() != SalesArticleType.INFORMATION && !isMenuTender(refidmap) && article.getType() != SalesArticleType.TENDER && !"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.ZERO_PRICE_PLU.name()))) {
      sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
      sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_ZERO_PRICE_NOT_ALLOWED.toString());
      sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_ZERO_PRICE_NOT_ALLOWED.getLongText(appctx.getLocale()));
      reslist.add(sr);
      return;
    }

// Fragen, ob der Artikel zur Zeit verfügbar ist
    if(article.isQuantityControlActive()){
      // Rejects the booking when the requested count is above the current stock.
      if(count > MathImpl.getInstance().convert(appctx, article.getCurrentQuantity())) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_COUNT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_AVAILABLE.toString());
        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_AVAILABLE.getLongText(appctx.getLocale(), count, article.getName()));
        sr.setParams(count, article.getName());
        reslist.add(sr);
        return;
      }
    }

    // Abfrage auf Besonderheiten beim Nutzen einer
    // Assortiment-Position
    if(!isMenu(refidmap) && article.getType() == SalesArticleType.COURSE_COMPILATION) {
      Map<String, Object> params = new HashMap<>();
      params.put("article", article.getId());
      params.put("count", count);
      params.put("price", pricePerUnit);
      params.put("AmadeusSession", session);
      String plulist = session.getPluList();
      // An empty PLU list is replaced by "0". The resulting value is not used further in this
      // method.
      if(plulist.isEmpty()) {
        plulist = "0";
      }
      List<Section> coursecompilation = CourseCompilationSectionGenerator.getSectionsCourseCompositionAndAlreadydelivered(appctx, params, false);
      if(coursecompilation != null && !coursecompilation.isEmpty()) {
        command.getParams().put("coursecompilation", coursecompilation);
        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_COURSE_COMPILATION.toString());
        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_COURSE_COMPILATION.getLongText(appctx.getLocale(), command.getId(), article.getName()));
        sr.setParams(command.getId(), article.getName());
        reslist.add(sr);
        return;
      } else {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NO_COURSE_COMPILATION.toString());
        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NO_COURSE_COMPILATION.getLongText(appctx.getLocale(), command.getId()));
        sr.setParams(command.getId());
        reslist.add(sr);
        return;
      }

    }

    // Test, ob es eine Preisdefinition gibt
    if(salesarticleprice == null) {
      //Prüfen ob Tender zu Menucard gehört
      if(session.useMenucardOnly() && article.getType() == SalesArticleType.TENDER && isMenu(refidmap)) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.toString());
        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.getLongText(appctx.getLocale(), article.getName()));
        sr.setParams(article.getName());
        reslist.add(sr);
        return;
      }

      sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
      sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
      sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), article.getName()));
      sr.setParams(article.getName());
      reslist.add(sr);
      return;
    } else {
      // A missing weight, open price or additional text outside a menu leads to an input dialog
      // instead of a booking. The result is INFO so that the client shows it.
      if(!isMenu(refidmap) && ((salesarticleprice.isWeightingArticle() && weightobj == null) || (salesarticleprice.isOpenPrice() && priceobj == null) || (salesarticleprice.isWithFax() && addinfoobj == null))) {
        command.getParams().put("plu.list", this.getPluListDialog(appctx, id, article, salesarticleprice, pricePerUnit, count, priceobj, weightobj, addinfoobj));
        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_OK.toString());
        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_OK.getLongText(appctx.getLocale(), command.getId(), article.getName()));
        sr.setParams(command.getId(), article.getName());
        reslist.add(sr);
        return;
      }
    }


  }

  /**
   * Methode bucht die Tender
   *
   * @param priceobj Preis den der Kellner überschreibt
   * @param foridobj Übergebene Haupposition
   */
  private long bookTender(ApplicationContext appctx, Command command, AmadeusSession session, Site site, MenuCard menucard, String id, SalesArticle article, long count, String priceobj, String foridobj, TableData data, TableHeader table, ArrayList<Result> reslist, boolean usehibernate) {
    try {
      SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
      String tenderFactor = session.getParameter(ParameterDefinition.CommonStuff.TENDER_FACTOR.name());
      long mainid = 0L;
      FinanceType financecapitivesupply = null;
      String name = null;
      boolean cancel = false;
      long canclecount = 0L;
      if(command.getParams().containsKey("cancelimmidate")) {
        cancel = (Boolean) command.getParams().get("cancelimmidate");
      }

      TableData fordata = null;
      Long forid = null;
      // On cancel, the passed main position is ignored and the reference search below is used
      // instead.
      if(!cancel && foridobj != null) {
        forid = 0L;
        try {
          forid = Long.parseLong(foridobj);
        } catch(NumberFormatException ex) {
          sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
          sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
          sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), foridobj));
          sr.setParams(foridobj);
          reslist.add(sr);
          return count;
        }
        // The main position must exist, must not be cancelled, and must be a main article.
        // Otherwise the request fails and the unchanged count is returned.
        fordata = ((TableDataDao) ApplicationController.getInstance().getBusinessService(appctx, "TableDataDao")).read(appctx, forid);
        // Test ob die Haupformposition existiert
        if(fordata == null || fordata.getFinanceType().isDirectCancel() || fordata.getFinanceType().isCancel() || fordata.getArticle() == null || fordata.getArticle().getType() != SalesArticleType.MAIN) {
          sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
          //TODO: bessere Meldung
          sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TENDER_ARTICLE_NOT_FOUND.toString());
          sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TENDER_ARTICLE_NOT_FOUND.getLongText(appctx.getLocale(), foridobj));
          sr.setParams(foridobj);
          reslist.add(sr);
          return count;
        }
        // Test ob die Haupformposition zum gleichen TableHeaderHeader
        // gehört
        if(fordata.getTableHeader().getId() != table.getId()) {
          sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
          //TODO: bessere Meldung
          sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TENDER_ARTICLE_NOT_FOUND.toString());
          sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TENDER_ARTICLE_NOT_FOUND.getLongText(appctx.getLocale(), foridobj));
          sr.setParams(foridobj);
          reslist.add(sr);
          return count;
        }

        // Anzahl je nach Tender-Faktor bestimmen
        switch(tenderFactor){
          case "tenderindependent":
            break;
          case "tenderfactormain":
            // The tender count scales with the main position. With 2 per main and a main count of
            // 3, the tender count becomes 6.
            count = count * fordata.getCount();
            break;
          default:
            // Any other tender factor setting, including an unset one, books exactly one unit
            // signed like the request. A count of -4 becomes -1, and a count of 3 becomes 1.
            count = (count < 0) ? -1 : 1;
            break;
        }

        // normale Übernahem
        mainid = fordata.getId();
        data.setFinanceType(fordata.getFinanceType());
        data.setReferenceId(forid);
        name = data.getArticleName();
        //überschreibe nur wenn MWST definiert
        Vat tenderVat = article.getVatWithFallback(session, site.getId(), menucard.getId(), session.getVatLevel());
        // A VAT number of 0 counts as undefined, so the main position's VAT is inherited.
        if(tenderVat == null || tenderVat.getNumber() == 0)
          data.setVat(fordata.getVat());
        else
          data.setVat(tenderVat);

        data.setPriceLevel(fordata.getPriceLevel());
        // Preis nur übernehmen, wenn keiner übergeben wurde
        if(priceobj == null) {
          // Tender price at the price level inherited from the main position. A waiter-entered
          // price on data is kept as is.
          data.setPricePerUnit(article.getPriceWithFallback(appctx, session, site.getId(), menucard.getId(), data.getPriceLevel().getNumber()));
        }
        data.setSortOrder(fordata.getSortOrder());
        data.setProvisionFree(fordata.isProvisionFree());
        // The balance is count × clearing factor × unit price. In this branch, count is not
        // written back to data, so the balance uses the count already stored on data.
        data.setBalance(data.getCount() * data.getFinanceType().getClearingFactor() * data.getPricePerUnit());
      }

      // Ohne übergebene Hauptposition die letzte nicht gedruckte Referenz verwenden
      if(foridobj == null || cancel) {

        CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
        TableData[] tabledata = table.getData(appctx);
        TableDataRefImpl lasttdref = null;
        //Referenz suchen
        lasttdref = cm.getLastTableDataRefNotPrinted(appctx, tabledata);

        // The limit is only collected on cancel, so canclecount stays 0 otherwise.
        if(cancel && lasttdref != null){
          for(TableData y : lasttdref.getRefTableData()){
            if(y.getCaptiveSupplyfinanceType() == null && y.getArticle() != null && y.getArticle().getNumber() == data.getArticle().getNumber()){
              // Sums only the plain bookings of this article under the reference, leaving out
              // captive-supply discount lines. The cancel branch later uses this sum as the upper
              // limit.
              canclecount += y.getCount();
            }
          }
        }

        // A tender may not follow a course compilation. The method returns 0 instead of the count,
        // so the caller sees that nothing was booked.
        if(lasttdref != null && lasttdref.getMainTableData().getArticle() != null && lasttdref.getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION) {
          sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
          //TODO: bessere Meldung
          sr.setAmadeusCode(CodeDefinition.ARIICLE_IS_COURSE.toString());
          sr.setAmadeusMessage(CodeDefinition.ARIICLE_IS_COURSE.getLongText(appctx.getLocale(), name));
          sr.setParams(name);
          reslist.add(sr);
          return 0L;
        }

        // Test ob es eine Referenz gibt
        if(lasttdref == null) {
          sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
          sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TENDER_ARTICLE_NOT_FOUND.toString());
          sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TENDER_ARTICLE_NOT_FOUND.getLongText(appctx.getLocale(), name));
          sr.setParams(name);
          reslist.add(sr);
          return count;
        }
        // Anzahl je nach Tender-Faktor bestimmen
        switch(tenderFactor){
          case "tenderindependent":
            break;
          case "tenderfactormain":
            // Same scaling as for an explicit main position, but based on the last unprinted
            // reference's main booking.
            count = count * lasttdref.getMainTableData().getCount();
            break;
          default:
            count = (count < 0) ? -1 : 1;
            break;
        }
        // normale Übernahem
        mainid = lasttdref.getMainTableData().getId();
        data.setFinanceType(lasttdref.getMainTableData().getFinanceType());
        data.setReferenceId(lasttdref.getMainTableData().getId());
        if(name == null) {
          name = data.getArticleName();
        }
        //überschreibe nur wenn MWST definiert
        Vat tenderVat = article.getVatWithFallback(session, site.getId(), menucard.getId(), session.getVatLevel());
        if(tenderVat == null || tenderVat.getNumber() == 0)
          data.setVat(lasttdref.getMainTableData().getVat());
        else
          data.setVat(tenderVat);

        data.setPriceLevel(lasttdref.getMainTableData().getPriceLevel());
        // Preis nur übernehmen, wenn keiner übergeben wurde
        if(priceobj == null) {
          data.setPricePerUnit(article.getPriceWithFallback(appctx, session, site.getId(), menucard.getId(), data.getPriceLevel().getNumber()));
        }
        data.setSortOrder(lasttdref.getMainTableData().getSortOrder());
        data.setProvisionFree(lasttdref.getMainTableData().isProvisionFree());
        // Only the first captive-supply type found under the reference is used for the discount
        // line.
        for(TableData tdhb : lasttdref.getRefTableData()) {
          if(tdhb.getCaptiveSupplyfinanceType() != null) {
            financecapitivesupply = tdhb.getCaptiveSupplyfinanceType();
            break;
          }
        }
        // Unlike the explicit-main branch, the scaled count is stored before the balance is
        // computed.
        data.setCount(count);
        data.setBalance(data.getCount() * data.getFinanceType().getClearingFactor() * data.getPricePerUnit());

      }

      if(cancel && command.getParams().containsKey("cancelplutd")){
        TableData cancelplutd = (TableData) command.getParams().get("cancelplutd");

        // höchstens die gefundene Anzahl stornieren,
        // canclecount wird bei der Suche ermittelt
        count = (cancelplutd.getCount() > canclecount) ? (canclecount * -1) : (cancelplutd.getCount() * -1);
        data.setCount(count);
        data.setReferenceId(cancelplutd.getReferenceId());
        data.setBalance(data.getCount() * data.getFinanceType().getClearingFactor() * data.getPricePerUnit());
        data.setAdditionalInformation(cancelplutd.getAdditionalInformation());
        // The cancel booking is stored before its discount clone, so the clone starts from the
        // final negative balance.
        BookingManagerImpl.getInstance().storeBooking(appctx, session, data, usehibernate);

        // CaptiveSupply vom HauptArtikel Bebuchen
        if(data.getBalance() != 0L && financecapitivesupply != null) {
          // Copy erzeugen
          TableData tenderrabatt = (TableData) data.clone();
          //Setze FinanceTpe
          tenderrabatt.setArticleName(financecapitivesupply.getName());
          tenderrabatt.setCaptiveSupplyfinanceType(financecapitivesupply);
          // Preis ausrechnen
          int clearfactor = 1;
          double faktor = MathImpl.getInstance().convert(appctx, financecapitivesupply.getClearingRelative());
          // The clearing relative is read as a percentage, so 20 becomes a factor of 0.8 on the
          // main booking's balance.
          double tmpfaktor = (100 - faktor) / 100;
          long tdbalance = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx, data.getBalance()) * tmpfaktor * clearfactor);
          // The discount line carries only the reduction. With a clearing relative of 20 and a
          // balance of 10.00, tdbalance is 8.00, so the stored balance is 8.00 - 10.00 = -2.00.
          // Integer division by the clone's count truncates any remainder from the unit price.
          tenderrabatt.setBalance(tdbalance - tenderrabatt.getBalance());
          tenderrabatt.setPricePerUnit(tenderrabatt.getBalance() / tenderrabatt.getCount());
          // Buchen
          BookingManagerImpl.getInstance().storeBookingInternal(appctx, session, tenderrabatt, false);
        }

        // Returns the id of the main booking, or 0 if no main position was found.
        return mainid;
      } else {
        BookingManagerImpl.getInstance().storeBooking(appctx, session, data, usehibernate);

        // CaptiveSupply vom HauptArtikel Bebuchen
        if(data.getBalance() != 0L && financecapitivesupply != null) {
          // Copy erzeugen
          TableData tenderrabatt = (TableData) data.clone();
          //Setze FinanceTpe
          tenderrabatt.setArticleName(financecapitivesupply.getName());
          tenderrabatt.setCaptiveSupplyfinanceType(financecapitivesupply);
          // Preis ausrechnen
          int clearfactor = 1;
          double faktor = MathImpl.getInstance().convert(appctx, financecapitivesupply.getClearingRelative());
          double tmpfaktor = (100 - faktor) / 100;
          long tdbalance = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx, data.getBalance()) * tmpfaktor * clearfactor);
          tenderrabatt.setBalance(tdbalance - tenderrabatt.getBalance());
          tenderrabatt.setPricePerUnit(tenderrabatt.getBalance() / tenderrabatt.getCount());
          // Buchen
          BookingManagerImpl.getInstance().storeBookingInternal(appctx, session, tenderrabatt, false);
        }

        return mainid;
      }
    } catch(Throwable undeclared) {
      // Every throwable, including checked ones, is passed on unchanged to the caller.
      throw rethrow$(undeclared);
    }

  }

  /**
   * Convenience overload that passes null, 0 and null for the extra parameters of the full book
   * method.
   */
  public Result[] book(ApplicationContext appctx, AmadeusSession session, MenuCard menucard, Site site, String plulist, Command command, String id, String countstr, String financeobj, String pricelevelobj, String weightobj, String priceobj, String sortorderobj, String foridobj, String addinfoobj, boolean onhold, boolean isinactive, Map<String, TableData> refidmap, BOOKMENU type,
                      boolean cancel) {
    return book(appctx, session, menucard, site, plulist, command, id, countstr, financeobj, pricelevelobj, weightobj, priceobj, sortorderobj, foridobj, addinfoobj, onhold, isinactive, refidmap, type, null, 0, null,
                      cancel);
  }

}
