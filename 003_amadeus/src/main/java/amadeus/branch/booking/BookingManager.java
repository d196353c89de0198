/*
 * Booking service for tables: it opens, looks up, closes and lists table headers, and it stores,
 * updates and finalizes booking lines. It also computes balances and sales sums for open or
 * archived tables, and builds jaxb Section views, finance types and manual printing lists.
 * TableHeader is the shared handle: openTable and the getTable overloads return it, and
 * prepareBooking, getBookings, closeTable, getBalance, getSalesSum and the finalize calls take it,
 * alone or in a list. Every call except getTableDataById takes the application context, and many
 * also take an AmadeusSession.
 */
package amadeus.branch.booking;

import amadeus.biz.result.Result;
import amadeus.branch.AmadeusSession;
import amadeus.branch.Waiter;
import amadeus.branch.booking.impl.RefreshSectionType;
import amadeus.jaxb.model.Section;

import java.util.Map;

public interface BookingManager extends amadeus.common.BusinessService
{
	// <editor-fold defaultstate="collapsed" desc=" Tables ">

	/**
	 * Get the list of currently open (not closed) tables
	 */
	amadeus.branch.booking.TableHeader[] getOpenTables(amadeus.common.ApplicationContext applicationContext);

	/**
	 * Get the list of open (not closed) tables by id or name
	 */
	amadeus.branch.booking.TableHeader[] getOpenTables(amadeus.common.ApplicationContext applicationContext, java.lang.String idOrTablename);

	/**
	 * Takes a table name and a session and returns a header; openTableWithHibernate below takes
	 * the same three arguments.
	 */
	amadeus.branch.booking.TableHeader openTable(amadeus.common.ApplicationContext applicationContext, java.lang.String tablename, amadeus.branch.AmadeusSession currentSession);

	amadeus.branch.booking.TableHeader openTableWithHibernate(amadeus.common.ApplicationContext applicationContext, java.lang.String tablename,
			amadeus.branch.AmadeusSession session);

	/**
	 * fgcId is the id of the floating guest check number the table is open under.
	 */
	amadeus.branch.booking.TableHeader getTable(amadeus.common.ApplicationContext applicationContext, amadeus.branch.Waiter waiter, java.lang.String tablename, int fgcId);

	/**
	 * Same arguments as the four-argument getTable above, mirroring the openTable pair.
	 */
	amadeus.branch.booking.TableHeader getTableWithHibernate(amadeus.common.ApplicationContext applicationContext, amadeus.branch.Waiter waiter, java.lang.String tablename, int fgcId);

	/**
	 * Get the open TableHeader for the given tablename
	 */
	amadeus.branch.booking.TableHeader getTable(amadeus.common.ApplicationContext applicationContext, java.lang.String tablenumber);

	/**
	 * Get the open TableHeader for the given id
	 */
	amadeus.branch.booking.TableHeader getTable(amadeus.common.ApplicationContext applicationContext, long tableId);

	/**
	 * Get the TableHeaderArchive for the given id
	 */
	amadeus.branch.booking.TableHeaderArchive getTableArchive(amadeus.common.ApplicationContext applicationContext, long id);

	/**
	 * Picks the entry matching id from the given list; it takes no context because it works
	 * only on the array passed in.
	 */
	amadeus.branch.booking.TableData getTableDataById(amadeus.branch.booking.TableData[] tableDataRefList, long id);
	
	/**
	 * Takes the header object, not a name or id, so callers first obtain it from openTable or a
	 * getTable overload; the boolean carries the result.
	 */
	boolean closeTable(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableHeader tableHeader);

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Bookings ">

	amadeus.branch.booking.TableData prepareBooking(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableHeader tableHeader,
			amadeus.branch.AmadeusSession session);

	/**
	 * Ref-based store that returns nothing. storeBookingInternal below adds a transfer flag, and a
	 * third storeBookingInternal near the end takes checkAdditionalData and reservationConfirmed
	 * instead.
	 */
	void storeBooking(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session, amadeus.branch.booking.impl.TableDataRefImpl tableDataRef);

	void storeBookingInternal(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session,
			amadeus.branch.booking.impl.TableDataRefImpl tableDataRef, boolean transfer);

	/**
	 * Takes the current lines as an array plus the ref to apply; the other updateBooking works on
	 * an id, an operation string and boxed ids instead.
	 */
	void updateBooking(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData[] staoorders, amadeus.branch.booking.impl.TableDataRefImpl tableDataRef);

	/**
	 * Stores a single line against a header within the session; like the ref store it returns
	 * nothing, whereas the TableData stores return a long.
	 */
	void storeDrawBack(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session, amadeus.branch.booking.TableHeader tableHeader, amadeus.branch.booking.TableData staoorder);

	/**
	 * The TableData overloads return a long where the ref overloads return void; lowLevel has no
	 * counterpart in the ref form.
	 */
	long storeBooking(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session,
			amadeus.branch.booking.TableData tableData, boolean lowLevel);

	long storeBookingInternal(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session,
			amadeus.branch.booking.TableData tableData, boolean isTransferProtocolledBooking);

	/**
	 * Applies an operation with its value string to line id. tableId, tableDataId, userId and
	 * rootId are boxed Longs, so the signature allows null for each, and the boolean reports the
	 * outcome.
	 */
	boolean updateBooking(amadeus.common.ApplicationContext applicationContext, long id,
			java.lang.String operation, java.lang.String updatevalues, java.lang.Long tableId, java.lang.Long tableDataId, java.lang.Long userId, java.lang.Long rootId, java.lang.String orderToken);

	/**
	 * Returns the header's lines as a TableData array, the form taken by the array-based
	 * CompressionManager calls.
	 */
	amadeus.branch.booking.TableData[] getBookings(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableHeader tableHeader);
	
	/**
	 * Several headers go in one ArrayList; isSplitting and guestRelevantFinalisation steer the
	 * run, and the boolean reports the result.
	 */
	boolean finalizeBookingsForAllWaiters(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session, java.util.ArrayList<amadeus.branch.booking.TableHeader> tableHeaderList, boolean isSplitting, boolean guestRelevantFinalisation);

	/**
	 * Same parameter shape as the all-waiters form, with the third argument named b.
	 */
	boolean finalizeBookingsOnlyOwnWaiter(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session, java.util.ArrayList<amadeus.branch.booking.TableHeader> tableHeaders, boolean b, boolean guestRelevantFinalisation);

	/**
	 * Takes no header list, only the session and two flags, deleteElse and
	 * guestRelevantFinalisation, and returns nothing.
	 */
	void finalizeBookingsForAllTablesOfWaiterTerminal(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session, boolean deleteElse, boolean guestRelevantFinalisation);

	void printTableData(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session, amadeus.branch.booking.TableData tableData);
	
	/**
	 * Unlike printTableData, which takes one line, this takes a header, a ref list and a
	 * monitoring flag.
	 */
	void printTableDataRef(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session, amadeus.branch.booking.TableHeader tableHeader, java.util.ArrayList<amadeus.branch.booking.impl.TableDataRefImpl> tableDataRefList, boolean monitoring);

	amadeus.branch.Terminal getDDTerminal(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session, amadeus.branch.article.SalesArticleDDMode mode);

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Slips & Bills ">

	long getBalance(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableHeader tableHeader);

	/**
	 * getBalance and getSalesSum each have an open-table and an archive overload, and all four
	 * return a long.
	 */
	long getBalance(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableHeaderArchive tableHeaderArchive);

	long getSalesSum(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableHeader tableHeader);

	long getSalesSum(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableHeaderArchive tableHeaderArchive);

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Lists ">

	java.util.List<java.util.List<java.lang.Object>> getTableHeader(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession currentSession, java.lang.Integer waiterId, java.lang.Integer waiterTeamId);

	/**
	 * Rows come back as lists of Objects; this form drops waiterId and waiterTeamId, which are
	 * boxed Integers in the form above.
	 */
	java.util.List<java.util.List<java.lang.Object>> getTableHeader(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession currentSession);

	// </editor-fold>

	boolean isProtectedStation(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session, amadeus.branch.booking.TableHeader tableHeader);

	/**
	 * The Section builders return jaxb model objects: one Section for the table list, and lists of
	 * them for details, split and refresh views.
	 */
	Section getTableListSection(amadeus.common.ApplicationContext ctx, amadeus.branch.AmadeusSession session);
	/**
	 * Details and split views come either by table number plus fgcId or by id; overBooked and
	 * duration travel with the details calls.
	 */
	java.util.List<Section> getTableDetailsSectionByNumber(amadeus.common.ApplicationContext ctx, amadeus.branch.AmadeusSession session, java.lang.String number, java.lang.Integer fgcId, boolean overBooked, long duration);
	java.util.List<Section> getTableSplitSectionByNumber(amadeus.common.ApplicationContext ctx, amadeus.branch.AmadeusSession session, java.lang.String number, java.lang.Integer fgcId, boolean checkUsageToken, boolean checkIsSplitted);
	java.util.List<Section> getTableDetailsSectionById(amadeus.common.ApplicationContext ctx, amadeus.branch.AmadeusSession session, long id, boolean overBooked, long duration);
	/**
	 * Cancel variant of the id details view, with an extra setId flag.
	 */
	java.util.List<Section> getTableDetailsSectionCancelById(amadeus.common.ApplicationContext ctx, amadeus.branch.AmadeusSession session, long id, boolean overBooked, long duration, boolean setId);

	java.util.List<Section> getTableSplitSectionById(amadeus.common.ApplicationContext ctx, amadeus.branch.AmadeusSession session, long id, boolean checkUsageToken, boolean checkIsSplitted);
	/**
	 * RefreshSectionType chooses the refresh; no table number or id is passed.
	 */
	java.util.List<Section> getTableRefreshSection(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession currentSession, RefreshSectionType refreshSectionType);
	
	/**
	 * One getter per fixed finance type; getFinanceType below picks one by number.
	 */
	amadeus.branch.FinanceType getFinanceTypeSales(amadeus.common.ApplicationContext applicationContext);
	amadeus.branch.FinanceType getFinanceTypeCash(amadeus.common.ApplicationContext applicationContext);
	amadeus.branch.FinanceType getFinanceTypeDrawback(amadeus.common.ApplicationContext applicationContext);
	amadeus.branch.FinanceType getFinanceTypeDirectCancellation(amadeus.common.ApplicationContext applicationContext);
	amadeus.branch.FinanceType getFinanceTypeMenuCancellation(amadeus.common.ApplicationContext applicationContext);
	amadeus.branch.FinanceType getFinanceTypeCancellation(amadeus.common.ApplicationContext applicationContext);
	amadeus.branch.FinanceType getFinanceTypeSubTotal(amadeus.common.ApplicationContext applicationContext);
	amadeus.branch.FinanceType getFinanceType(amadeus.common.ApplicationContext applicationContext, int number);

	/**
	 * Looks up an article by PLU number and PLU list, both given as strings.
	 */
	amadeus.branch.article.SalesArticle getArticle(amadeus.common.ApplicationContext applicationContext, java.lang.String pluNumber, java.lang.String pluList);
    /**
     * Manual printing helpers: table headers and sort orders come back as String arrays, event
     * numbers per table and fgc number, and sort orders as an Integer to String map.
     * executeManualPrinting acts on one table, with boxed fgcId, event number and sort order.
     */
    public String[] getTableHeaderManualPrinting(amadeus.common.ApplicationContext applicationContext, AmadeusSession session, java.lang.Integer waiterId, java.lang.Integer waiterTeamId);
    public void executeManualPrinting(amadeus.common.ApplicationContext applicationContext, AmadeusSession session, Waiter employee, String tableNumber, Integer fgcId, Integer eventNumber, Integer sortOrder);
    public String[] getListEventNumberManualPrinting(amadeus.common.ApplicationContext applicationContext, Waiter employee, String tableNumber, int fgcNumber);
    public String[] getTableHeaderSortOrderManualPrinting(amadeus.common.ApplicationContext applicationContext, AmadeusSession session, java.lang.Integer waiterId, java.lang.Integer waiterTeamId);
    Map<Integer, String> getListSortOrdersManualPrinting(amadeus.common.ApplicationContext applicationContext, Waiter employee, java.lang.Integer waiterTeamId, java.lang.String tableNumber, final int fgcNumber);
	/**
	 * Builds sections for tendering on table id, with an article, menu card and site.
	 */
	java.util.List<Section> getTenderSection(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session, long tableid, amadeus.branch.article.SalesArticle article, amadeus.branch.MenuCard menuCard, amadeus.branch.Site site);

	public void handleDDMode(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session, amadeus.branch.article.SalesArticle article, amadeus.branch.article.SalesArticlePrice articlePrice, int priceLevel, long count, amadeus.branch.MenuCard menuCard, amadeus.branch.Site site, amadeus.branch.Waiter employee);

	public void recalcSlip(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session, amadeus.branch.Site site);
	
	/**
	 * Builds details for one header between fromId and toId, continuing from lastsection; setId,
	 * setOverbooked and overbooked shape the output.
	 */
	public java.util.List<Section> getTableDetailsSection(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session, TableHeader tableHeader, boolean setId, long fromId, long toId, Section lastsection, boolean setOverbooked, boolean overbooked );
	
	/**
	 * Comes in two forms. One takes the cancel line and the line list and returns Result[]; the
	 * other needs only the header and returns nothing. Both receive the BookingManager and
	 * CompressionManager as arguments.
	 */
	public Result[] storeCancelCappitiveSupply(amadeus.common.ApplicationContext applicationContext, amadeus.biz.command.Command command, amadeus.branch.AmadeusSession session, amadeus.branch.booking.TableData cancelData, amadeus.branch.booking.BookingManager bookingManager, amadeus.branch.booking.CompressionManager compressionManager, TableHeader tableHeader, java.util.List<TableData> TableDatas);
	public void storeCancelCappitiveSupply(amadeus.common.ApplicationContext applicationContext, amadeus.biz.command.Command command, amadeus.branch.AmadeusSession session, amadeus.branch.booking.BookingManager bookingManager, amadeus.branch.booking.CompressionManager compressionManager, TableHeader tableHeader);
    
    void storeBookingInternal(amadeus.common.ApplicationContext applicationContext, amadeus.branch.AmadeusSession session, amadeus.branch.booking.impl.TableDataRefImpl tableDataRef, boolean checkAdditionalData, boolean reservationConfirmed);
	
    /**
     * Writes into bookingOrder from the given Vat and returns nothing, so the caller reads the
     * result from the line.
     */
    void setNettoPrice4UnitandCount(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.TableData bookingOrder, amadeus.branch.article.Vat vat);
}
