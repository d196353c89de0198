/*
 * Booking-line grouping service: it compresses lines for bills, monitors and articles, slices them
 * by id range, and filters them for printing, slips and on-hold output. It also finds lines by id,
 * PLU or course. Array calls take the booking lines as TableData[] with the application context,
 * while list calls work on TableDataRefImpl lists. getTableData turns such a list back into
 * TableData, and splitTableData writes its results into two lists the caller supplies.
 */
package amadeus.branch.booking;

public interface CompressionManager extends amadeus.common.BusinessService
{
	/**
	 * The id range comes as fromId then untilId, and the result stays a TableData array like the
	 * input.
	 */
	amadeus.branch.booking.TableData[] getTableDataFromUntilId(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData, long fromId,
			long untilId);

	amadeus.branch.booking.TableData[] getCompressedMonitorData(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData);

	amadeus.branch.booking.TableData[] getCompressedDataWithCancel(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData);

	amadeus.branch.booking.TableData[] getCompressedData(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData);

	/**
	 * doCompressDifTenders is the only extra knob among the array compressors; the monitor, cancel
	 * and plain forms take just context and data.
	 */
	amadeus.branch.booking.TableData[] getCompressedDataForBill(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData, boolean doCompressDifTenders);

	/**
	 * List overload that turns refs into compressed TableData, while getCompressedTableDataRefList
	 * below keeps the result as refs.
	 */
	java.util.ArrayList<amadeus.branch.booking.TableData> getCompressedData(amadeus.common.ApplicationContext applicationContext, java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> tableDataRef);

	/**
	 * Input is the complete ref list and output a compressed ref list, as the parameter names say.
	 */
	java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> getCompressedTableDataRefList(amadeus.common.ApplicationContext applicationContext,
			java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> tableDataRef_complete);

	java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> getCompressedTableDataRefListForMonitoring(
			amadeus.common.ApplicationContext applicationContext,
			amadeus.branch.booking.TableData[] tableData);

	/**
	 * Takes no application context, only the compressed ref list, and returns plain TableData.
	 */
	java.util.ArrayList<amadeus.branch.booking.TableData> getTableData(java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> tableDataRef_compressed);

	amadeus.branch.booking.impl.TableDataRefImpl getLastTableDataRef(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData);

	/**
	 * Like getLastTableDataRef but with the NotPrinted restriction; both return a single ref, not
	 * a list.
	 */
	amadeus.branch.booking.impl.TableDataRefImpl getLastTableDataRefNotPrinted(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData);

	/**
	 * Searches only the array for the last entry of the given waiter and stops at canceled or
	 * printed entries.
	 */
	amadeus.branch.booking.TableData getLastTableDataNotCanceledNotPrinted(final int waiterid, final amadeus.branch.booking.TableData[] tableData);

	java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> getSlipTableDataRef(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData);

	java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> getMinusSlipTableDataRef(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData);

	java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> getAllTableDataRef(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData);

	java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> getPrintTableDataRef(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData);

	java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> getPrintOnHoldTableDataRef(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData);

	/**
	 * Returns one ref for id, whereas getTableDataById below also takes a count and returns a
	 * list.
	 */
	amadeus.branch.booking.impl.TableDataRefImpl getTableDataRefById(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData, long id);

	java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> getTableDataByIdNotPrinted(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData,
			long id, long count);

	/**
	 * Same signature as the NotPrinted variant above, so callers switch between them by name
	 * alone.
	 */
	java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> getTableDataById(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData, long id,
			long count);

	/**
	 * Looks up by id like the calls above, but without a count.
	 */
	java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> getEqualTableData(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData, long id);

	/**
	 * Matches lines by PLU, price, price level, sort order, finance type and on-hold flag and takes
	 * count units from them; the NotPrinted variant skips printed lines.
	 */
	java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> getTableDataByPluNotPrinted(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData,
			java.lang.String plulist, java.lang.Integer plu, java.lang.Long price, java.lang.Integer pricelevel, java.lang.Integer sortorder,
			java.lang.Integer finance, boolean onhold, long count);

	java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> getTableDataByPlu(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData,
			java.lang.String plulist, java.lang.Integer plu, java.lang.Long price, java.lang.Integer pricelevel, java.lang.Integer sortorder,
			java.lang.Integer finance, boolean onhold, long count);

	/**
	 * These four helpers take only a ref list, with no application context, and return a ref list,
	 * a FinanceType, an id as long and a boolean.
	 */
	public java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> includesFinances(java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> tableDataRefList);

	public amadeus.branch.FinanceType includesFinanceCaptiveSupply(java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> tableDataRefList);

	public long lastFinanceSubTotalId(java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> tableDataRefList);

	public boolean isPrinted(java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> tableDataList);

	/**
	 * Moves count units of the entry id to the target table: new target groups go to
	 * insertSourceTableData, moved or reduced source groups to updateSourceTableData; both lists
	 * are written by the call. Returns whether the split took place.
	 */
	public boolean splitTableData(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableDataArray, amadeus.branch.booking.TableHeader target,
			long id, long count,
			java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> insertSourceTableData, java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> updateSourceTableData);

	/**
	 * Plain conversion with no context, TableData array in and ref list out; getAllTableDataRef
	 * takes the context as well.
	 */
	public java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> getTableDataRefList(amadeus.branch.booking.TableData[] tableDataList);

	/**
	 * Print-for-copy counterpart of getPrintTableDataRef, with the same arguments.
	 */
	public java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> getPrintForCopyTableDataRef(amadeus.common.ApplicationContext applicationContext,
			amadeus.branch.booking.TableData[] tableData);
	
	public java.util.List<amadeus.branch.booking.impl.TableDataRefImpl> getCompressedData4Articles(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] tableData);
	/**
	 * Article compression exists for open TableData and for TableDataArchive arrays, both giving a
	 * List of refs.
	 */
	public java.util.List<amadeus.branch.booking.impl.TableDataRefImpl> getCompressedData4Articles(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableDataArchive[] tableDataArchive);
	
	/**
	 * Finds a course from its reference alone, with no booking array passed in.
	 */
	public amadeus.branch.booking.impl.TableDataRefImpl getCompleteCourse(amadeus.common.ApplicationContext applicationContext, java.lang.Long courseRef);
	
	/**
	 * Compares two single lines directly, taking no context.
	 */
	public boolean equalTableDataItem(amadeus.branch.booking.TableData tableData1, amadeus.branch.booking.TableData tableData2);
}
