/*
 * Declares the serializable contract for one booked line. It covers who entered the line:
 * terminal, waiter or team, and master waiter. It covers what was booked: article, menu card,
 * count, amount, unit price, VAT, price level and three rebate slots. It also covers how the line
 * is tracked afterwards: print state, book and event numbers, balance and billing flags, and
 * signature. Organization has a getter but no setter here. Beyond pairing each waiter with its
 * person, the interface requires no call order.
 */
package amadeus.branch.booking;

import amadeus.branch.FinanceType;
import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.Vat;
import amadeus.branch.article.rebate.RebateRule;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.teams.WaiterTeam;
import amadeus.common.Organization;
import amadeus.crm.profile.NaturalPerson;

import java.io.Serializable;
import java.util.Date;

public interface TableDataCommon extends Serializable {

    /**
     * Returns Object, so callers must cast the copy back to the type they hold.
     */
    Object clone();

    long getId();

    void setId(long id);

    Organization getOrganization();

    Terminal getTerminal();

    void setTerminal(Terminal terminal);

    Date getBookDateTime();

    void setBookDateTime(Date bookDateTime);

    Waiter getWaiter();

    /**
     * Waiter and person are set in one call, and there is no separate setter behind
     * getWaiterPerson, so the two stay paired.
     */
    void setWaiter(Waiter waiter, NaturalPerson wp);

    WaiterTeam getWaiterTeam();

    void setWaiterTeam(WaiterTeam wt);

    NaturalPerson getWaiterPerson();

    Waiter getMasterWaiter();

    /**
     * Same pairing as setWaiter: the master waiter and its person can only be changed together.
     */
    void setMasterWaiter(Waiter mw, NaturalPerson mp);

    NaturalPerson getMasterWaiterPerson();

    FinanceType getFinanceType();

    void setFinanceType(FinanceType financeType);

    SalesArticle getArticle();

    void setArticle(SalesArticle article);

    String getArticleName();

    void setArticleName(String articleName);

    MenuCard getMenuCard();

    void setMenuCard(MenuCard menuCard);

    Site getSite();

    void setSite(Site site);

    /**
     * Holds a second Site value next to getSite; both share one type, so passing one where the
     * other is meant still compiles.
     */
    Site getSituation();

    void setSituation(Site situation);

    long getCount();

    void setCount(long count);

    /**
     * Count, amount, price per unit and balance are all long, so they are held as whole numbers
     * rather than floating point.
     */
    long getAmount();

    void setAmount(long amount);

    long getPricePerUnit();

    void setPricePerUnit(long pricePerUnit);

    long getBalance();

    void setBalance(long balance);

    PriceLevelObject getPriceLevel();

    void setPriceLevel(PriceLevelObject priceLevel);

    Date getPrintAt();

    void setPrintAt(Date date);

    boolean isPrinted();

    void setPrinted(boolean value);

    boolean isPrintOnHold();

    void setPrintOnHold(boolean value);

    Vat getVat();

    void setVat(Vat vat);

    /**
     * Boxed Long, unlike getId, so a line may carry no reference and callers must check for null
     * before unboxing.
     */
    Long getReferenceId();

    void setReferenceId(Long referenceId);

    SortOrder getSortOrder();

    void setSortOrder(SortOrder so);

    int getBookNumber();

    void setBookNumber(int bookNumber);

    int getBookNumberUntil();

    void setBookNumberUntil(int until);

    int getEventNumber();

    void setEventNumber(int eventNumber);

    String getBonNumbers();

    void setBonNumbers(String bonNumbers);

    boolean isRelevantForBalance();

    void setRelevantForBalance(boolean relevantForBalance);

    boolean isRelevantForBilling();

    void setRelevantForBilling(boolean relevantForBilling);

    String getAdditionalInformation();

    void setAdditionalInformation(String additionalInformation);

    int getCancellationReason();

    void setCancellationReason(int cancellationReason);

    String getSignature();

    void setSignature(String value);

    /**
     * Three fixed rebate slots, each a separate RebateRule; with no list, a fourth rebate has no
     * place in this contract.
     */
    RebateRule getRebate1();

    void setRebate1(RebateRule rebate);

    RebateRule getRebate2();

    void setRebate2(RebateRule rebate);

    RebateRule getRebate3();

    void setRebate3(RebateRule rebate);

    FinanceExtendedInfo getFinanceExtendedInfo();

    void setFinanceExtendedInfo(FinanceExtendedInfo financeExtendedInfo);

    Date getMonitorDateTime();

    void setMonitorDateTime(Date monitorDateTime);

    /**
     * A second FinanceType next to getFinanceType; implementations must match the lowercase f in
     * this name exactly to override it.
     */
    void setCaptiveSupplyfinanceType(FinanceType captiveSupplyType);

    FinanceType getCaptiveSupplyfinanceType();

    boolean isProvisionFree();

    void setProvisionFree(boolean provisionFree);

    long getCourseUnitPricePrint();

    void setCourseUnitPricePrint(long courseUnitPricePrint);

    CourseDefinitionEntry getCoursedefEntry();

    void setCoursedefEntry(CourseDefinitionEntry courseDef);

}
