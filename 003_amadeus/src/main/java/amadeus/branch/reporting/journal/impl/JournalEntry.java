/*
 * Plain holder for one journal record as it arrives for import, passed in the array form of
 * JournalManager.importData. Its values match that method's single-record parameters: numbers for
 * terminal, site, person, debitor, finance and article, a VAT factor, and the date and time as
 * strings. No conversion or check happens here; every field is set and read as it is.
 */
package amadeus.branch.reporting.journal.impl;

public class JournalEntry {

  private int id;

  /**
   * Organization number; the single-record importData takes no such parameter.
   */
  private int organizationNr;

  /**
   * A plain int here; unlike the version in JournalDataImpl, nothing marks it for locking.
   */
  private int version;

  private int siteNr;

  private int personNr;

  private int masterPersonNr;

  private int debitorNr;

  private int financeNr;

  private int articleNr;

  private String articleDescription;

  /**
   * count and pricePerUnit are longs, the same types JournalDataImpl stores.
   */
  private long count;

  private long pricePerUnit;

  /**
   * Text, as in JournalDataImpl, while documentNumber stays an int.
   */
  private String tableNumber;

  private int documentNumber;

  /**
   * A factor, while JournalDataImpl stores a vat_id instead.
   */
  private long vatFactor;

  /**
   * Kept as raw text; this class neither checks nor parses any format.
   */
  private String bookingdate;

  /**
   * Kept apart from bookingdate, matching the separate bookingdate and bookingtime parameters of
   * importData.
   */
  private String bookingtime;

  private int terminalNr;

  public int getId() {
    return this.id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getOrganizationNr() {
    return this.organizationNr;
  }

  public void setOrganizationNr(int organizationNr) {
    this.organizationNr = organizationNr;
  }

  public int getVersion() {
    return this.version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public int getSiteNr() {
    return this.siteNr;
  }

  public void setSiteNr(int siteNr) {
    this.siteNr = siteNr;
  }

  public int getPersonNr() {
    return this.personNr;
  }

  public void setPersonNr(int personNr) {
    this.personNr = personNr;
  }

  public int getMasterPersonNr() {
    return this.masterPersonNr;
  }

  public void setMasterPersonNr(int masterPersonNr) {
    this.masterPersonNr = masterPersonNr;
  }

  public int getDebitorNr() {
    return this.debitorNr;
  }

  public void setDebitorNr(int debitorNr) {
    this.debitorNr = debitorNr;
  }

  public int getFinanceNr() {
    return this.financeNr;
  }

  public void setFinanceNr(int financeNr) {
    this.financeNr = financeNr;
  }

  public int getArticleNr() {
    return this.articleNr;
  }

  public void setArticleNr(int articleNr) {
    this.articleNr = articleNr;
  }

  public String getArticleDescription() {
    return this.articleDescription;
  }

  public void setArticleDescription(String articleDescription) {
    this.articleDescription = articleDescription;
  }

  public long getCount() {
    return this.count;
  }

  public void setCount(long count) {
    this.count = count;
  }

  public long getPricePerUnit() {
    return this.pricePerUnit;
  }

  public void setPricePerUnit(long pricePerUnit) {
    this.pricePerUnit = pricePerUnit;
  }

  public String getTableNumber() {
    return this.tableNumber;
  }

  public void setTableNumber(String tableNumber) {
    this.tableNumber = tableNumber;
  }

  public int getDocumentNumber() {
    return this.documentNumber;
  }

  public void setDocumentNumber(int documentNumber) {
    this.documentNumber = documentNumber;
  }

  public long getVatFactor() {
    return this.vatFactor;
  }

  public void setVatFactor(long vatFactor) {
    this.vatFactor = vatFactor;
  }

  public String getBookingdate() {
    return this.bookingdate;
  }

  public void setBookingdate(String bookingdate) {
    this.bookingdate = bookingdate;
  }

  public String getBookingtime() {
    return this.bookingtime;
  }

  public void setBookingtime(String bookingtime) {
    this.bookingtime = bookingtime;
  }

  /**
   * Returns the value stored by setTerminalNr; the getter and setter use different names.
   */
  public int getTerminalSerialNumber() {
    return this.terminalNr;
  }

  public void setTerminalNr(int terminalNr) {
    this.terminalNr = terminalNr;
  }
}
