/*
 * Declares a serializable table header holding bill-level facts: table number, waiter, debitor,
 * guest counts, print state, bill and document numbers, five VAT sums and the RKSV fields. It
 * hands out its booked lines as TableData. Row lookups come in two shapes: those taking an
 * ApplicationContext, and getData(long) and getRefData(long), which take only a row id.
 * TableHeaderArchive mirrors most of these properties and leads back here through getTableHeader.
 */
package amadeus.branch.booking;

import amadeus.branch.AmadeusSession;
import amadeus.branch.Debitor;
import amadeus.branch.FinanceType;
import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.branch.Waiter;
import amadeus.branch.teams.WaiterTeam;
import amadeus.common.ApplicationContext;
import amadeus.common.Organization;
import amadeus.reservation.Reservation;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public interface TableHeader extends Serializable {

    long getId();

    Organization getOrganization();

    /**
     * Two setters for one property: this one takes the Organization object, the next takes only
     * its int id.
     */
    void setOrganization(Organization organizationId);

    void setOrganizationId(int organizationId);

    TableHeaderType getType();

    void setType(TableHeaderType type);

    String getTableNumber();

    void setTableNumber(String value);

    String getTableNumberAlias();

    void setTableNumberAlias(String value);

    FloatingGuestCheckNumber getFloatingGuestCheckNumber();

    void setFloatingGuestCheckNumber(FloatingGuestCheckNumber floatingGuestCheckNumber);

    String getTan();

    void setTan(String value);

    Date getBookDate();

    void setBookDate(Date bookDate);

    int getDocumentNumber();

    void setDocumentNumber(int value);

    /**
     * Returns a boxed Integer and needs a context, unlike getBillnumber, so callers must handle
     * null.
     */
    Integer getParentBillNumber(ApplicationContext context);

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
     * Two overloads with different second arguments, so callers can load all rows from the
     * database or only those of one event number.
     */
    TableData[] getDataFromDB(ApplicationContext context);

    TableData[] getData(ApplicationContext context);

    void removePayment(ApplicationContext context, TableData newData, AmadeusSession session);

    TableData getData(long id);

    TableData[] getRefData(long id);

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

    Long getArchiveParentId();

    void setArchiveParentId(Long value);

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

    void removeTableDataById(long id);

    /**
     * The first int is the waiter id, the second the terminal id; keep the argument order, because
     * both are int and a swap still compiles.
     */
    TableData[] getUnprintedData(ApplicationContext context, int waiterId, int terminalId);

    TableData[] getUnprintedDataforTable(ApplicationContext context);

    int getBillnumber();

    /**
     * The setter takes Integer while getBillnumber returns int, so what a null value reads back as
     * depends on the implementation.
     */
    void setBillnumber(Integer value);

    TableData[] getDataFromDB(ApplicationContext context, int eventnr);

    String getBillingdata();

    void setBillingdata(String value);

    String getSignature();

    void setSignature(String value);

    String getInsikadata();

    void setInsikadata(String value);

    /**
     * Five fixed VAT sum slots, each a boxed Long, so any of them may be null.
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

    Long getSplitId();

    void setSplitId(Long value);

    boolean isSiteAsked();

    void setSiteAsked(boolean value);

    /**
     * Lowercase l in the name; returns a single TableData, not an array like the other data
     * getters.
     */
    TableData getlastData();

    boolean isFinanceonTable(ApplicationContext context);

    /**
     * Despite the name, returns a list of FinanceType values rather than a number; call size() on
     * it for a count.
     */
    List <FinanceType> getNumberOfFinance(ApplicationContext context);

    /**
     * RKSV data, sum and bill number are three separate values, and this interface does nothing to
     * keep them in step.
     */
    String getRKSVdata();

    void setRKSVdata(String value);

    Long getRKSVsum();

    void setRKSVsum(Long value);

    Long getRKSVbillnumber();

    void setRKSVbillnumber(Long value);

    Long getCoverCharge();

    /**
     * The setter name starts with a lowercase c, and implementations must match it exactly to
     * override it.
     */
    void setcoverCharge(Long value);

}
