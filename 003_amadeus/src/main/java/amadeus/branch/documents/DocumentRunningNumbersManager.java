package amadeus.branch.documents;

import amadeus.branch.AmadeusSession;
import amadeus.branch.Waiter;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * Hands out the system-wide and per-document slip numbers, and stores which numbers a slip
 * received.
 */
public interface DocumentRunningNumbersManager extends BusinessService {

	/**
	 * Retrieves the next system slip number.
	 * 
	 * @param ctx
	 *            ApplicationContext
	 * @return long the next system slip number
	 */	
	public long getNextSystemSlipNumber(ApplicationContext ctx);
	
	/**
	 * Retrieves the next running slip number for a document.
	 * 
	 * @param ctx
	 * @param doc
	 * @return long number
	 */
	public long getNextRunningSlipNumber(ApplicationContext ctx, Document doc);

	/**
	 * Retrieves the user defined document number.
	 * 
	 * @param ctx
	 * @param customizedNumber
	 * @return int documentNumber
	 */
	public int getDocumentNumber(ApplicationContext ctx, int customizedNumber);
	
  /**
   * Sets the slip data and saves it.
   * @param ctx
   * @param session
   * @param waiter
   * @param rightclickWaiter
   * @param doc
   * @param systemSlipNumber
   * @param runningSlipNumber
   * @return whether the slip data was set
   */
	public boolean setSlipData(ApplicationContext ctx, AmadeusSession session, Waiter waiter,
			Waiter rightclickWaiter, Document doc, long systemSlipNumber,long runningSlipNumber);
}
