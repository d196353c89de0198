/*
 * Charging service: from a table header, its order line refs, a finance type and a parameter map
 * it builds a list of output jobs. One overload also takes a document, and sendToPrinter takes
 * such job lists.
 */
package amadeus.branch.booking;

public interface SlipManager extends amadeus.common.BusinessService
{

	/**
	 * Builds the output jobs for charging the given orders.
	 */
	java.util.List<amadeus.branch.documents.jobs.OutputJob> handleOrderCharging(amadeus.common.ApplicationContext ctx, 
																				amadeus.branch.AmadeusSession session, 
																				amadeus.branch.booking.TableHeader table, 
																				java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> dataref, 
																				amadeus.branch.FinanceType financeType, 
																				java.util.Map<java.lang.String, java.lang.Object> params);
	
	/**
	 * Builds the output jobs for charging the given orders, using the given document.
	 */
	java.util.List<amadeus.branch.documents.jobs.OutputJob> handleOrderCharging(amadeus.common.ApplicationContext ctx,
																				amadeus.branch.AmadeusSession session,
																				amadeus.branch.booking.TableHeader table,
																				java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> dataref,
																				amadeus.branch.FinanceType financeType,
																				java.util.Map<java.lang.String, java.lang.Object> params,
																				amadeus.branch.documents.Document dyn_doc );

	/**
	 * Takes a job list of the kind handleOrderCharging returns, together with the context, and
	 * returns nothing.
	 */
	void sendToPrinter(amadeus.common.ApplicationContext applicationContext, java.util.List<amadeus.branch.documents.jobs.OutputJob> slips);

}
