/*
 * Declares a serializable archived table header with the same bill-level properties as
 * TableHeader, but its lines come back as TableDataArchive. getTableHeader leads back to the live
 * TableHeader. It has fewer mutators than TableHeader: organization, id and bill number are
 * read-only here. It also has no methods to remove lines or fetch unprinted ones.
 */
package amadeus.branch.booking;

import amadeus.branch.Debitor;
import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.branch.Waiter;
import amadeus.branch.teams.WaiterTeam;
import amadeus.common.ApplicationContext;
import amadeus.common.Organization;
import amadeus.reservation.Reservation;

import java.io.Serializable;
import java.util.Date;

public interface TableHeaderArchive extends Serializable {

    TableHeader getTableHeader();

    /**
     * Two long ids, getId and getTableHeaderArchiveId; callers must pick the one their lookup
     * expects.
     */
    long getId();

    long getTableHeaderArchiveId();

    Organization getOrganization();

    TableHeaderType getType();

    void setType(TableHeaderType type);

    String getTableNumber();

    void setTableNumber(String value);

    String getTableNumberAlias();

    void setTableNumberAlias(String tableNumberAlias);

    FloatingGuestCheckNumber getFloatingGuestCheckNumber();

    void setFloatingGuestCheckNumber(FloatingGuestCheckNumber floatingGuestCheckNumber);

    String getTan();

    void setTan(String value);

    Date getBookDate();

    void setBookDate(Date bookDate);

    int getDocumentNumber();

    /**
     * Read-only int with no setter here, and its casing differs from TableHeader's getBillnumber,
     * so code shared between the two cannot use one name.
     */
    int getBillNumber();

    void setDocumentNumber(int value);

    AccountingType getAccountingType();

    void setAccountingType(AccountingType accountingType);

    Waiter getWaiter();

    void setWaiter(Waiter waiter);

    WaiterTeam getWaiterTeam();

    void setWaiterTeam(WaiterTeam waiterTeam);

    String getCardId();

    void setCardId(String value);

    String getDescription();

    void setDescription(String sValue);

    /**
     * Same lookup shapes as TableHeader, but only the context-only form of getDataFromDB exists
     * here, with no event-number overload.
     */
    TableDataArchive[] getDataFromDB(ApplicationContext context);

    TableDataArchive[] getData(ApplicationContext context);

    TableDataArchive getData(long id);

    /**
     * Takes only a row id, with no context, like getData(long).
     */
    TableDataArchive[] getRefData(long id);

    long getCount(ApplicationContext context, long articleId);

    Debitor getDebitor();

    void setDebitor(Debitor value);

    int getDeliveryReceipt();

    void setDeliveryReceipt(int value);

    int getCollectiveInvoice();

    void setCollectiveInvoice(int value);

    Debitor getCollectiveInvoiceDebitor();

    void setCollectiveInvoiceDebitor(Debitor value);

    Long getParentId();

    void setParentId(Long value);

    String getDebitorText();

    void setDebitorText(String value);

    Date getDocumentDate();

    void setDocumentDate(Date documentDate);

    Reservation getReservation();

    void setReservation(Reservation reservation);

    int getZCount();

    void setZCount(int value);

    int getNumberOfAdults();

    void setNumberOfAdults(int adults);

    int getNumberOfKids();

    void setNumberOfKids(int kids);

    int getNumberOfInfants();

    void setNumberOfInfants(int infants);

    boolean isPrinted();

    void setPrinted(boolean printed);

    Date getPrintTime();

    void setPrintTime(Date printDate);

    String getBillingdata();

    void setBillingdata(String value);

    String getSignature();

    void setSignature(String value);

    String getInsikadata();

    void setInsikadata(String value);

    /**
     * Five boxed Long VAT sums, so each may be null.
     */
    Long getVat1Sum();

    void setVat1Sum(Long value);

    Long getVat2Sum();

    void setVat2Sum(Long value);

    Long getVat3Sum();

    void setVat3Sum(Long value);

    Long getVat4Sum();

    void setVat4Sum(Long value);

    Long getVat5Sum();

    void setVat5Sum(Long value);

    Integer getPagerNumber();

    void setPagerNumber(Integer value);

    String getRKSVdata();

    void setRKSVdata(String value);

    Long getRKSVsum();

    void setRKSVsum(Long value);

    Long getRKSVbillnumber();

    void setRKSVbillnumber(Long value);

    Long getCoverCharge();

    /**
     * The lowercase c matches TableHeader's setter, so code copying values between the two can use
     * the same name.
     */
    void setcoverCharge(Long value);

}
