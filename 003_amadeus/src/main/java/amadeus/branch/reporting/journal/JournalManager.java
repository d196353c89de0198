package amadeus.branch.reporting.journal;

import amadeus.branch.reporting.journal.impl.JournalEntry;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * Journal import service; both overloads report success as a boolean.
 */
public interface JournalManager extends BusinessService {

  /**
   * Imports data into the journal
   * 
   * @param context
   * @param id
   * @param bookingdate
   * @param bookingtime
   * @param terminalNr
   * @param siteNr
   * @param personNr
   * @param masterPersonNr
   * @param debitorNr
   * @param financeNr
   * @param articleNr
   * @param articleDescription
   * @param count
   * @param pricePerUnit
   * @param tableNumber
   * @param documentNumber
   * @param vatFactor
   * @return true if data are inserted to journal.
   */
  public boolean importData(ApplicationContext context, int id, String bookingdate, String bookingtime, int terminalNr, int siteNr, int personNr, int masterPersonNr,
          int debitorNr, int financeNr, int articleNr, String articleDescription, long count, long pricePerUnit, String tableNumber, int documentNumber, long vatFactor);

  /**
   * Bulk variant of importData taking prepared entries instead of single field values; the return
   * value presumably reports whether the entries were inserted.
   */
  public boolean importData(ApplicationContext context, JournalEntry[] entries);
}
