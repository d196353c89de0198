/*
 * Read-only view of one journal row: its ids, article, count, unit price, table number and
 * document number.
 */
package amadeus.branch.reporting.journal;

public interface JournalData {

  public int getId();

  public int getOrganizationId();

  public int getSiteId();

  public int getPersonId();

  public int getMasterPersonId();

  public int getDebitorId();

  public int getFinancetypeId();

  public int getArticleId();

  public String getArticleDescription();

  public long getCount();

  public long getPricePerUnit();

  public String getTableNumber();

  public int getDocumentNumber();

}
