/*
 * Maps one row of the Journal table as the JPA entity JournalData and exposes it through the
 * JournalData interface. Each column has a setter except version, which has only a getter because
 * the persistence provider fills it. Vat, terminal, booking date and booking time can be reached
 * only through this class, not through the interface.
 */
package amadeus.branch.reporting.journal.impl;

import amadeus.branch.reporting.journal.JournalData;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

@Entity(name = "JournalData")
@Table(name = "Journal")
public class JournalDataImpl implements JournalData, Serializable {

  /**
   * Fixed serial version, so serialized instances stay readable while this value is unchanged.
   */
  private static final long serialVersionUID = 1L;

  @Id
  @Column(name = "id")
  private int id;

  @Column(name = "organization_id", nullable = false)
  private int organizationId;

  /**
   * JPA optimistic locking: the provider increments this on each update and rejects an update
   * whose version no longer matches the stored one.
   */
  @Version
  @Column(name = "version")
  private int version;

  @Column(name = "site_id")
  private int siteId;

  @Column(name = "person_id")
  private int personId;

  @Column(name = "masterperson_id")
  private int masterPersonId;

  @Column(name = "debitor_id")
  private int debitorId;

  /**
   * Stored in financetype_id; both getFinanceId and getFinancetypeId return it.
   */
  @Column(name = "financetype_id")
  private int financeId;

  @Column(name = "article_id")
  private int articleId;

  @Column(name = "article_description")
  private String articleDescription;

  @Column(name = "count")
  private long count;

  @Column(name = "price_per_unit")
  private long pricePerUnit;

  /**
   * Text, not a number, unlike documentNumber.
   */
  @Column(name = "table_number")
  private String tableNumber;

  @Column(name = "document_number")
  private int documentNumber;

  /**
   * The report query in ReportOrganizationJournal joins Vats on this vat_id column.
   */
  @Column(name = "vat_id")
  private int vatId;

  /**
   * Stored as a Date, while JournalEntry carries bookingdate as a String.
   */
  @Id
  @Column(name = "bookingdate")
  private Date bookingdate;

  /**
   * Kept in its own column beside bookingdate and not marked as part of the identity.
   */
  @Column(name = "bookingtime")
  private Date bookingtime;

  @Column(name = "terminal_id")
  private int terminalId;

  public Date getBookingdate() {
    return bookingdate;
  }

  public void setBookingdate(Date bookingdate) {
    this.bookingdate = bookingdate;
  }

  public Date getBookingtime() {
    return bookingtime;
  }

  public void setBookingtime(Date bookingtime) {
    this.bookingtime = bookingtime;
  }

  /**
   * No setter exists, so only the persistence provider changes the version.
   */
  public int getVersion() {
    return this.version;
  }

  public int getVatId() {
    return this.vatId;
  }

  public void setVatId(int vatId) {
    this.vatId = vatId;
  }

  public int getFinanceId() {
    return this.financeId;
  }

  public void setFinanceId(int financeId) {
    this.financeId = financeId;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setOrganizationId(int organizationId) {
    this.organizationId = organizationId;
  }

  public void setSiteId(int siteId) {
    this.siteId = siteId;
  }

  public void setPersonId(int personId) {
    this.personId = personId;
  }

  public void setMasterPersonId(int masterPersonId) {
    this.masterPersonId = masterPersonId;
  }

  public void setDebitorId(int debitorId) {
    this.debitorId = debitorId;
  }

  public void setArticleId(int articleId) {
    this.articleId = articleId;
  }

  public void setArticleDescription(String articleDescription) {
    this.articleDescription = articleDescription;
  }

  public void setCount(long count) {
    this.count = count;
  }

  public void setPricePerUnit(long pricePerUnit) {
    this.pricePerUnit = pricePerUnit;
  }

  public void setTableNumber(String tableNumber) {
    this.tableNumber = tableNumber;
  }

  public void setDocumentNumber(int documentNumber) {
    this.documentNumber = documentNumber;
  }

  @Override
  public String getArticleDescription() {
    return articleDescription;
  }

  @Override
  public int getArticleId() {
    return articleId;
  }

  @Override
  public long getCount() {
    return count;
  }

  @Override
  public int getDebitorId() {
    return debitorId;
  }

  @Override
  public int getDocumentNumber() {
    return documentNumber;
  }

  /**
   * Interface name for the financeId field; it returns the same value as getFinanceId.
   */
  @Override
  public int getFinancetypeId() {
    return financeId;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public int getMasterPersonId() {
    return masterPersonId;
  }

  @Override
  public int getOrganizationId() {
    return organizationId;
  }

  @Override
  public int getPersonId() {
    return personId;
  }

  @Override
  public long getPricePerUnit() {
    return pricePerUnit;
  }

  @Override
  public int getSiteId() {
    return siteId;
  }

  @Override
  public String getTableNumber() {
    return tableNumber;
  }

  /**
   * The terminal id is not part of JournalData, so code that sees only the interface cannot read
   * it.
   */
  public void setTerminalId(int terminalId) {
    this.terminalId = terminalId;
  }

  public int getTerminalId() {
    return terminalId;
  }
}
