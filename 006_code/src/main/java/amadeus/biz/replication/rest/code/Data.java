/*
 * Collects lists of records in get-only form: for most record types there is one List of the
 * shared Overview type and one List of the full type, such as getArticleoverview beside
 * getArticle. No setter exists, so lists are filled or cleared through the List objects the
 * getters return. Organization, plulist, plunumber, revenuedata, timereporting and voucher come
 * without an overview list.
 */
package amadeus.biz.replication.rest.code;

import java.util.List;

public interface Data
{


  /**
   * These three lists come first and have no Overview list beside them.
   */
  public List<Organization> getOrganization();

  public List<Plulist> getPlulist();

  public List<Plunumber> getPlunumber();

  /**
   * From here on each overview getter returns a List of the same Overview type, and the getter
   * right after it returns the full records of that kind.
   */
  public List<Overview> getMecgroupoverview();

  public List<Mecgroup> getMecgroup();

  public List<Overview> getMeccodeoverview();

  public List<Meccode> getMeccode();

  public List<Overview> getGrosscategoryoverview();

  public List<Grosscategory> getGrosscategory();

  public List<Overview> getCategoryoverview();

  public List<Category> getCategory();

  public List<Overview> getDetailcategoryoverview();

  public List<Detailcategory> getDetailcategory();

  public List<Overview> getVirtualdocumentoverview();

  public List<Virtualdocument> getVirtualdocument();

  public List<Overview> getDocumentoverview();

  public List<Document> getDocument();

  public List<Overview> getSortorderoverview();

  public List<Sortorder> getSortorder();

  public List<Overview> getPriceleveloverview();

  public List<Pricelevel> getPricelevel();

  public List<Overview> getPriceformulaoverview();

  public List<Priceformula> getPriceformula();

  public List<Overview> getStockarticleunitoverview();

  public List<Stockarticleunit> getStockarticleunit();

  public List<Overview> getFinancialserviceprovideroverview();

  public List<Financialserviceprovider> getFinancialserviceprovider();

  public List<Overview> getFinancecategoryoverview();

  public List<Financecategory> getFinancecategory();

  public List<Overview> getFinancetypeoverview();

  public List<Financetype> getFinancetype();

  public List<Overview> getVatoverview();

  public List<Vat> getVat();

  public List<Overview> getMenucardoverview();

  public List<Menucard> getMenucard();

  public List<Overview> getSiteoverview();

  public List<Site> getSite();

  public List<Overview> getArticleoverview();

  /**
   * GetArticle yields Article records, whose prices sit in nested Priceobjects; Data has no list
   * of Articleprice records of its own.
   */
  public List<Article> getArticle();

  public List<Overview> getUseroverview();

  public List<User> getUser();

  public List<Overview> getGroupoverview();

  public List<Group> getGroup();

  public List<Overview> getWaiterroleoverview();

  public List<Waiterrole> getWaiterrole();

  public List<Overview> getWaiteroverview();

  public List<Waiter> getWaiter();

  public List<Overview> getNaturalpersonoverview();

  public List<Naturalperson> getNaturalperson();

  public List<Overview> getAcfoverview();

  public List<Acf> getAcf();

  public List<Overview> getPrintertypeoverview();

  public List<Printertype> getPrintertype();

  public List<Overview> getPrinteroverview();

  public List<Printer> getPrinter();

  public List<Overview> getTerminaltypeoverview();

  public List<Terminaltype> getTerminaltype();

  public List<Overview> getTerminaloverview();

  public List<Terminal> getTerminal();

  public List<Overview> getProfileoverview();

  public List<Profile> getProfile();

  public List<Overview> getTimeruleoverview();

  public List<Timerule> getTimerule();

  public List<Overview> getDebitoroverview();

  public List<Debitor> getDebitor();

  /**
   * Despite its overview-style name, this getter returns Businessspan records, not Overview
   * entries.
   */
  public List<Businessspan> getBusinessoverview();

  public List<Revenuedata> getRevenuedata();

  public List<Timereporting> getTimereporting();

  /**
   * Voucher here is the package-level type, not the nested Debitor.Voucher.
   */
  public List<Voucher> getVoucher();

}
