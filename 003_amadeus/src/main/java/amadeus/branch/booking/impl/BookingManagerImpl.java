package amadeus.branch.booking.impl;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.DDMode;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleDDMode;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.Vat;
import amadeus.branch.article.impl.CourseEntry4Vat;
import amadeus.branch.article.impl.CourseManagerImpl;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.branch.booking.AccountingType;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.DDWeakCredit;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.booking.TableHeaderType;
import amadeus.branch.booking.dao.DDWeakCreditDao;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.booking.dao.TableHeaderArchiveDao;
import amadeus.branch.booking.dao.TableHeaderDao;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * The booking service: opens and finds tables, stores bookings on them, hands unprinted bookings
 * to the print thread, sums balances, lists tables and their bookings as result sections, and
 * closes billed tables (the day end closing archives them).
 * <p>
 * A table is open while it lives in TableHeaders; "." is the waiter's own table and "*" the
 * anonymous table, which is always a new one. Finance types are fixed by number: 1 sales, 10 direct
 * cancellation, 11 cancellation, 13 menu cancellation, 20 cash, 21 drawback, 26 sub total.
 */
public final class BookingManagerImpl implements BookingManager {

	/**
	 * One shared instance, created when the class loads; the constructor is private.
	 */
	private static final BookingManagerImpl instance = new BookingManagerImpl();

	private static final int FT_SALES = 1;
	private static final int FT_DIRECTCANCEL = 10;
	private static final int FT_CANCEL = 11;
	private static final int FT_MENUCANCEL = 13;
	private static final int FT_CASH = 20;
	private static final int FT_DRAWBACK = 21;
	private static final int FT_SUBTOTAL = 26;

	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

	private BookingManagerImpl() {
	}

	public static BookingManagerImpl getInstance() {
		return instance;
	}

	// ------------------------------------------------------------------------------------ tables

	/**
	 * All open tables of the organization.
	 */
	public TableHeader[] getOpenTables(ApplicationContext appctx) {
		return TableHeaderDao.getInstance().readAll(appctx, null);
	}

	/**
	 * Open tables whose id or table number is the given text.
	 */
	public TableHeader[] getOpenTables(ApplicationContext appctx, String idOrTablename) {
		List<TableHeader> result = new ArrayList<TableHeader>();
		for (TableHeader t : getOpenTables(appctx)) {
			// The table number matches ignoring case; the id only as its exact decimal text.
			if (idOrTablename.equalsIgnoreCase(t.getTableNumber()) || idOrTablename.equals(String.valueOf(t.getId()))) {
				result.add(t);
			}
		}
		return result.toArray(new TableHeader[result.size()]);
	}

	/**
	 * The open table of this number in the session's guest check range, or a new one. "*" always
	 * gives a new table.
	 */
	public TableHeader openTable(ApplicationContext appctx, String tablename, AmadeusSession session) {
		FloatingGuestCheckNumber fgc = session.getFGC(appctx);
		// "*" skips the lookup, so a new table is always created. A session without a guest check
		// range searches range 0.
		TableHeader table = "*".equals(tablename) ? null : getTable(appctx, session.getWaiter(), tablename, fgc != null ? fgc.getId() : 0);
		if (table != null) {
			return table;
		}
		table = TableHeaderDao.getInstance().newInstance(appctx);
		table.setTableNumber(tablename);
		table.setType(TableHeaderType.STANDARD);
		table.setAccountingType(AccountingType.OPENTABLE);
		table.setFloatingGuestCheckNumber(fgc);
		table.setWaiter(session.getWaiter());
		// The book date is the business date cut to the day, not the current clock time.
		table.setBookDate(DateUtils.truncate(appctx.getOrganization().getBusinessDate(), Calendar.DATE));
		// A missing Z count is stored as 0.
		table.setZCount(appctx.getOrganization().getZCount() != null ? appctx.getOrganization().getZCount().intValue() : 0);
		TableHeaderDao.getInstance().save(appctx, table);
		return table;
	}

	/**
	 * Same as openTable; the table is read through the persistence session in both.
	 */
	public TableHeader openTableWithHibernate(ApplicationContext appctx, String tablename, AmadeusSession session) {
		return openTable(appctx, tablename, session);
	}

	/**
	 * The open table of this number in the guest check range; the waiter's own table "." also
	 * belongs to the waiter. Null if there is none.
	 */
	@SuppressWarnings("unchecked")
	public TableHeader getTable(ApplicationContext appctx, Waiter waiter, String tablename, int fgcId) {
		boolean own = ".".equals(tablename) && waiter != null;
		// ORDER BY id makes the oldest open table win when several share the number. document = 0
		// means the table is still open.
		org.hibernate.Query query = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableHeaders WHERE organization_id = :orgId"
				+ " AND table_number = :number AND floatingguestchecknumber_id = :fgcId AND document = 0"
				+ (own ? " AND waiter_id = :waiterId" : "") + " ORDER BY id")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("number", tablename)
				.setParameter("fgcId", fgcId)
				.setCacheable(false);
		// The waiter parameter may only be bound when its clause was appended above.
		if (own) {
			query.setParameter("waiterId", waiter.getId());
		}
		List<Object> ids = query.list();
		return ids.isEmpty() ? null : getTable(appctx, ((Number) ids.get(0)).longValue());
	}

	public TableHeader getTableWithHibernate(ApplicationContext appctx, Waiter waiter, String tablename, int fgcId) {
		return getTable(appctx, waiter, tablename, fgcId);
	}

	/**
	 * The open table of this number in any guest check range; null if there is none.
	 */
	@SuppressWarnings("unchecked")
	public TableHeader getTable(ApplicationContext appctx, String tablenumber) {
		List<Object> ids = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableHeaders WHERE organization_id = :orgId"
				+ " AND table_number = :number AND document = 0 ORDER BY id")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("number", tablenumber)
				.setCacheable(false).list();
		return ids.isEmpty() ? null : getTable(appctx, ((Number) ids.get(0)).longValue());
	}

	public TableHeader getTable(ApplicationContext appctx, long tableId) {
		return TableHeaderDao.getInstance().read(appctx, tableId);
	}

	public TableHeaderArchive getTableArchive(ApplicationContext appctx, long id) {
		return TableHeaderArchiveDao.getInstance().read(appctx, id);
	}

	/**
	 * The booking with this id from the list; null if it is not there.
	 */
	public TableData getTableDataById(TableData[] data, long id) {
		if (data != null) {
			for (TableData td : data) {
				if (td.getId() == id) {
					return td;
				}
			}
		}
		return null;
	}

	/**
	 * Closes the billed table: its document number and state are written, so it is no longer open.
	 * The table and its bookings stay in TableHeaders/TableData until the day end closing archives
	 * them.
	 */
	public boolean closeTable(ApplicationContext appctx, TableHeader table) {
		// A table that was never stored (id 0) is not saved and gives false.
		if (table == null || table.getId() == 0) {
			return false;
		}
		TableHeaderDao.getInstance().save(appctx, table);
		// Flushed so that the native queries that follow, which read the rows directly, see the
		// document number written.
		appctx.getPersistencySession().flush();
		return true;
	}

	// ---------------------------------------------------------------------------------- bookings

	/**
	 * A new unsaved booking on the table, with the session's terminal, waiter, master waiter,
	 * sites and menu card, price level and sort order 0 and the current time.
	 */
	public TableData prepareBooking(ApplicationContext appctx, TableHeader table, AmadeusSession session) {
		TableData td = TableDataDao.getInstance().newInstance(appctx);
		td.setTableHeader(table);
		td.setTerminal(session.getTerminal());
		td.setBookDateTime(new Date());
		Waiter waiter = session.getWaiter();
		if (waiter != null) {
			td.setWaiter(waiter, waiter.getPerson(appctx));
			// The table's waiter team is only taken over when the session has a waiter.
			td.setWaiterTeam(table.getWaiterTeam());
		}
		Waiter master = session.getMasterWaiter();
		if (master != null) {
			td.setMasterWaiter(master, master.getPerson(appctx));
		}
		td.setSite(session.getStandardSite());
		td.setSituation(session.getOverrideSite());
		td.setMenuCard(session.getMenucard(appctx));
		// Price level and sort order are those with number 0.
		td.setPriceLevel((PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, 0));
		td.setSortOrder((SortOrder) SortOrderDao.getInstance().readByNumber(appctx, 0));
		td.setRelevantForBalance(true);
		td.setRelevantForBilling(true);
		return td;
	}

	public void storeBooking(ApplicationContext appctx, AmadeusSession session, TableDataRefImpl tdref) {
		storeBookingInternal(appctx, session, tdref, false);
	}

	/**
	 * Stores the main booking, then its referencing bookings with the main booking's id.
	 */
	public void storeBookingInternal(ApplicationContext appctx, AmadeusSession session, TableDataRefImpl tdref, boolean transfer) {
		// The main booking is stored first because its id is the reference id the referencing
		// bookings are stored with.
		long refid = storeBookingInternal(appctx, session, tdref.getMainTableData(), transfer);
		if (tdref.getRefTableData() != null) {
			for (TableData td : tdref.getRefTableData()) {
				td.setReferenceId(Long.valueOf(refid));
				storeBookingInternal(appctx, session, td, transfer);
			}
		}
	}

	public void storeBookingInternal(ApplicationContext appctx, AmadeusSession session, TableDataRefImpl tdref, boolean checkAdditionalData,
			boolean reservationConfirmed) {
		storeBookingInternal(appctx, session, tdref, false);
	}

	/**
	 * Saves the changed booking and its referencing bookings again; a changed copy of a stored
	 * booking (the compressed views are copies) is written onto the stored one.
	 */
	public void updateBooking(ApplicationContext appctx, TableData[] stored, TableDataRefImpl tdref) {
		updateBooking(appctx, stored, tdref.getMainTableData());
		if (tdref.getRefTableData() != null) {
			for (TableData td : tdref.getRefTableData()) {
				updateBooking(appctx, stored, td);
			}
		}
	}

	private void updateBooking(ApplicationContext appctx, TableData[] stored, TableData td) {
		// A different instance with the same id is a copy of a stored booking and is merged onto
		// it. The stored instance itself, or one not found in the list, is saved directly.
		TableData original = stored == null ? null : getTableDataById(stored, td.getId());
		if (original != null && original != td) {
			appctx.getPersistencySession().merge(td);
		} else {
			TableDataDao.getInstance().save(appctx, td);
		}
	}

	/**
	 * Stores the change given back to the guest on the table.
	 */
	public void storeDrawBack(ApplicationContext appctx, AmadeusSession session, TableHeader table, TableData data) {
		data.setTableHeader(table);
		// Change given back is always booked with a count of 1.
		data.setCount(1);
		storeBookingInternal(appctx, session, data, false);
	}

	public long storeBooking(ApplicationContext appctx, AmadeusSession session, TableData td, boolean lowLevel) {
		return storeBookingInternal(appctx, session, td, false);
	}

	/**
	 * Saves the booking as a new row, with the article's name when it has none and its count in the
	 * decimal places' unit as amount when it has none; returns its id, -1
	 * if it could not be stored. transfer marks a booking carried over with its protocol (a credit
	 * note's), which keeps its times and terminal as given.
	 */
	public long storeBookingInternal(ApplicationContext appctx, AmadeusSession session, TableData td, boolean transfer) {
		if (td == null || td.getTableHeader() == null) {
			return -1;
		}
		if (td.getArticleName() == null && td.getArticle() != null) {
			td.setArticleName(td.getArticle().getName());
		}
		// An amount of 0 or Long.MIN_VALUE counts as unset and is derived from the count.
		if (td.getAmount() == 0 || td.getAmount() == Long.MIN_VALUE) {
			td.setAmount(MathImpl.getInstance().convert(appctx, Double.valueOf(td.getCount())));
		}
		if (td.getId() != 0 && !appctx.getPersistencySession().getSession().contains(td)) {
			// a copy of a stored booking (split off, discount, credit note, clone, from the archive)
			// becomes a new row; updateBooking changes stored ones
			td.setId(0);
		}
		TableDataDao.getInstance().save(appctx, td);
		// Read after the save so a booking stored as a new row returns its new id.
		return td.getId();
	}

	/**
	 * Runs one change of the booking protocol on a stored booking: "delete" removes it, "printed"
	 * marks it printed, "onhold" holds it back from printing and "release" lets it print again.
	 */
	public boolean updateBooking(ApplicationContext appctx, long id, String operation, String updatevalues, Long tableId, Long tableDataId,
			Long userId, Long rootId, String orderToken) {
		TableData td = TableDataDao.getInstance().read(appctx, id);
		if (td == null) {
			return false;
		}
		if ("delete".equalsIgnoreCase(operation)) {
			// The result of the delete is returned; nothing is saved afterwards.
			return TableDataDao.getInstance().delete(appctx, td);
		} else if ("printed".equalsIgnoreCase(operation)) {
			td.setPrinted(true);
			td.setPrintAt(new Date());
		} else if ("onhold".equalsIgnoreCase(operation)) {
			td.setPrintOnHold(true);
		} else if ("release".equalsIgnoreCase(operation)) {
			td.setPrintOnHold(false);
		} else {
			// An unknown operation leaves the booking unchanged and gives false.
			return false;
		}
		return TableDataDao.getInstance().save(appctx, td);
	}

	public TableData[] getBookings(ApplicationContext appctx, TableHeader table) {
		return table.getDataFromDB(appctx);
	}

	/**
	 * Hands the unprinted bookings of the tables, of all waiters, to the print thread.
	 */
	public boolean finalizeBookingsForAllWaiters(ApplicationContext appctx, AmadeusSession session, ArrayList<TableHeader> tables, boolean isSplitting,
			boolean guestRelevant) {
		return finalizeBookings(appctx, session, tables, null);
	}

	/**
	 * Hands the unprinted bookings of the session's waiter on the tables to the print thread.
	 */
	public boolean finalizeBookingsOnlyOwnWaiter(ApplicationContext appctx, AmadeusSession session, ArrayList<TableHeader> tables, boolean b,
			boolean guestRelevant) {
		return finalizeBookings(appctx, session, tables, session.getWaiter());
	}

	/**
	 * Finalizes the open tables on which the session's waiter booked at this terminal.
	 */
	public void finalizeBookingsForAllTablesOfWaiterTerminal(ApplicationContext appctx, AmadeusSession session, boolean deleteElse, boolean guestRelevant) {
		// Both waiter and terminal are needed to find the tables, so without either nothing is
		// finalized.
		if (session.getWaiter() == null || session.getTerminal() == null) {
			return;
		}
		finalizeBookings(appctx, session, getTablesWithNewBookings(appctx, session.getWaiter(), session.getTerminal()), session.getWaiter());
	}

	/**
	 * The tables on which the waiter (at the terminal, if given) has bookings with no event number yet.
	 */
	@SuppressWarnings("unchecked")
	private List<TableHeader> getTablesWithNewBookings(ApplicationContext appctx, Waiter waiter, Terminal terminal) {
		org.hibernate.Query query = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT tableheader_id FROM TableData"
				+ " WHERE organization_id = :orgId AND waiter_id = :waiterId AND event_number = 0"
				+ (terminal != null ? " AND terminal_id = :terminalId" : ""))
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("waiterId", waiter.getId());
		if (terminal != null) {
			query.setParameter("terminalId", terminal.getId());
		}
		ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
		for (Object id : query.list()) {
			TableHeader t = getTable(appctx, ((Number) id).longValue());
			if (t != null) {
				tables.add(t);
			}
		}
		return tables;
	}

	/**
	 * Gives the waiter's (or all) bookings of each table that have no event number yet the
	 * table's next event number, and prints them synchronously; a slip whose document has a
	 * master monitor goes to that monitor.
	 */
	private boolean finalizeBookings(ApplicationContext appctx, AmadeusSession session, List<TableHeader> tables, Waiter waiter) {
		// A null list with no waiter does nothing and still gives true.
		if (tables == null) {
			// No list given (the open-table list view): the tables with the waiter's new bookings.
			if (waiter == null) {
				return true;
			}
			tables = getTablesWithNewBookings(appctx, waiter, null);
		}
		for (TableHeader table : tables) {
			if (table == null || table.getId() == 0) {
				continue;
			}
			TableData[] data = table.getDataFromDB(appctx);
			// The next event number is one above the highest on the table, counting every waiter's
			// bookings. Event numbers 0, 2 and 3 give 4; a table with no finalized booking gives
			// 1.
			int eventnumber = 0;
			for (TableData td : data) {
				eventnumber = Math.max(eventnumber, td.getEventNumber());
			}
			eventnumber++;
			List<Long> ids = new ArrayList<Long>();
			for (TableData td : data) {
				// An event number of 0 marks a booking not yet finalized. With no waiter given,
				// every waiter's new bookings are taken; with a waiter given, bookings without a
				// waiter are skipped.
				if (td.getEventNumber() == 0 && (waiter == null || (td.getWaiter() != null && td.getWaiter().getId() == waiter.getId()))) {
					td.setEventNumber(eventnumber);
					// The event number is saved even for printed or held bookings; only those
					// neither printed nor on hold are sent to print.
					TableDataDao.getInstance().save(appctx, td);
					if (!td.isPrinted() && !td.isPrintOnHold()) {
						ids.add(Long.valueOf(td.getId()));
					}
				}
			}
			if (!ids.isEmpty()) {
				// run() is called directly rather than start(), so each table's slips print on the
				// calling thread before the next table is handled.
				new PrintThread("PrintThread-" + table.getId(), appctx, session, ids, true, table, true, true).run();
			}
		}
		return true;
	}

	public void printTableData(ApplicationContext appctx, AmadeusSession session, TableData td) {
		new PrintThread().printTableData(appctx, session, td);
	}

	public void printTableDataRef(ApplicationContext appctx, AmadeusSession session, TableHeader table, ArrayList<TableDataRefImpl> dataref, boolean monitoring) {
		List<Long> ids = new ArrayList<Long>();
		for (TableDataRefImpl tdref : dataref) {
			ids.add(Long.valueOf(tdref.getMainTableData().getId()));
			if (tdref.getRefTableData() != null) {
				for (TableData td : tdref.getRefTableData()) {
					ids.add(Long.valueOf(td.getId()));
				}
			}
		}
		new PrintThread("PrintThread-" + table.getId(), appctx, session, ids, true, table, monitoring, true).run();
	}

	/**
	 * The drink dispenser that serves the dispatch mode: the waiter's dispenser for the tapster
	 * modes, else the terminal's.
	 */
	public Terminal getDDTerminal(ApplicationContext appctx, AmadeusSession session, SalesArticleDDMode mode) {
		// Only the two tapster modes use the waiter's dispenser; a null mode falls back to the
		// terminal's.
		if (mode != null && (mode.getDDMode() == DDMode.WEAKCREDIT_WITH_TAPSTER || mode.getDDMode() == DDMode.STRICTCREDIT_WITH_TAPSTER)) {
			return session.getDDWaiter(appctx);
		}
		return session.getDD(appctx);
	}

	// ---------------------------------------------------------------------------------- balances

	/**
	 * Sum of the balances of the bookings relevant for the balance.
	 */
	public long getBalance(ApplicationContext appctx, TableHeader table) {
		long balance = 0;
		TableData[] data = table.getDataFromDB(appctx);
		if (data != null) {
			for (TableData td : data) {
				// Captive supply bookings are left out of the balance even when marked relevant
				// for it.
				if (td.isRelevantForBalance() && td.getCaptiveSupplyfinanceType() == null) {
					balance += td.getBalance();
				}
			}
		}
		return balance;
	}

	public long getBalance(ApplicationContext appctx, TableHeaderArchive table) {
		return getBalance(appctx, table.getTableHeader());
	}

	/**
	 * Sum of the balances of the sales bookings.
	 */
	public long getSalesSum(ApplicationContext appctx, TableHeader table) {
		long sum = 0;
		TableData[] data = table.getDataFromDB(appctx);
		if (data != null) {
			for (TableData td : data) {
				if (td.getFinanceType() != null && td.getFinanceType().isSales() && td.getCaptiveSupplyfinanceType() == null) {
					sum += td.getBalance();
				}
			}
		}
		return sum;
	}

	public long getSalesSum(ApplicationContext appctx, TableHeaderArchive table) {
		return getSalesSum(appctx, table.getTableHeader());
	}

	// ------------------------------------------------------------------------------------- lists

	/**
	 * Open tables of a waiter and/or a waiter team (both null: of all), one row each: table number,
	 * balance, waiter number, waiter name, debitor text, last booking time, reservation code,
	 * reservation debitor, pager number, debitor number, adults, kids, infants.
	 */
	@SuppressWarnings("unchecked")
	public List<List<Object>> getTableHeader(ApplicationContext appctx, AmadeusSession session, Integer waiterId, Integer waiterTeamId) {
		// The column order is relied on by position: getTableListSection reads index 0 as table
		// number, 1 as balance, 2 as waiter number and 3 as waiter name. The LEFT JOIN on
		// TableData keeps tables without bookings, whose SUM is then null. Its filter (relevant
		// for balance, no captive supply finance type) mirrors getBalance, so the listed balance
		// matches the details balance.
		StringBuilder sql = new StringBuilder("SELECT tableheaders.table_number, SUM(tabledata.balance), waiters.number AS waiter_number, waiters.name,"
				+ " tableheaders.debitor_text, MAX(tabledata.bookdatetime), reservations.code, reservations.debitor_text AS reservation_debitor_text,"
				+ " tableheaders.pager_number, debitors.number AS debitor_number, tableheaders.number_adults, tableheaders.number_kids, tableheaders.number_infants"
				+ " FROM TableHeaders tableheaders"
				+ " JOIN Waiters waiters ON (tableheaders.waiter_id = waiters.id) AND (tableheaders.organization_id = waiters.organization_id)"
				+ " LEFT JOIN TableData tabledata ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id)"
				+ " AND (tabledata.relevant4balance = 'Y') AND (tabledata.captive_supply_fintype_id IS NULL)"
				+ " LEFT JOIN Reservations reservations ON (tableheaders.reservation_id = reservations.id) AND (tableheaders.organization_id = reservations.organization_id)"
				+ " LEFT JOIN Debitors debitors ON (tableheaders.debitor_id = debitors.id) AND (tableheaders.organization_id = debitors.organization_id)"
				+ " WHERE tableheaders.organization_id = :orgId AND tableheaders.document = 0");
		if (waiterId != null) {
			sql.append(" AND tableheaders.waiter_id = :waiterId");
		}
		if (waiterTeamId != null) {
			sql.append(" AND tableheaders.waiterteam_id = :teamId");
		}
		// Grouping by id gives one row per table, even when two open tables share a number.
		sql.append(" GROUP BY tableheaders.id ORDER BY tableheaders.table_number");
		org.hibernate.Query query = appctx.getPersistencySession().createNativeQuery(sql.toString())
				.setParameter("orgId", appctx.getOrganizationId());
		List<List<Object>> result = new ArrayList<List<Object>>();
		// withWaiter binds exactly the parameters whose clauses were appended; the two must stay
		// in step.
		for (Object row : withWaiter(query, waiterId, waiterTeamId).list()) {
			List<Object> line = new ArrayList<Object>();
			for (Object o : (Object[]) row) {
				line.add(o);
			}
			result.add(line);
		}
		return result;
	}

	public List<List<Object>> getTableHeader(ApplicationContext appctx, AmadeusSession session) {
		return getTableHeader(appctx, session, null, null);
	}

	/**
	 * A table is blocked at a protected station when it belongs to another waiter.
	 */
	public boolean isProtectedStation(ApplicationContext appctx, AmadeusSession session, TableHeader table) {
		// False when the station is not protected or either side has no waiter.
		return table != null && session.isProtectedStation() && table.getWaiter() != null && session.getWaiter() != null
				&& table.getWaiter().getId() != session.getWaiter().getId();
	}

	// ---------------------------------------------------------------------------------- sections

	/**
	 * "table.list": one "table" dataset per open table of the session's waiter.
	 */
	public Section getTableListSection(ApplicationContext appctx, AmadeusSession session) {
		Section section = factory.createSection("table.list");
		Integer waiterId = session.getWaiter() != null ? Integer.valueOf(session.getWaiter().getId()) : null;
		for (List<Object> row : getTableHeader(appctx, session, waiterId, null)) {
			Dataset dataset = factory.createDatasetWithType("table");
			dataset.setTableNumber((String) row.get(0));
			// A table without balance-relevant bookings has a null sum and is shown with 0.
			dataset.setTableBalance(MathImpl.getInstance().convert(appctx, Long.valueOf(row.get(1) != null ? ((Number) row.get(1)).longValue() : 0L)));
			dataset.setWaiterNumber((Integer) row.get(2));
			dataset.setWaiterName((String) row.get(3));
			section.getDataset().add(dataset);
		}
		return section;
	}

	public List<Section> getTableDetailsSectionByNumber(ApplicationContext appctx, AmadeusSession session, String number, Integer fgcId, boolean overBooked,
			long duration) {
		TableHeader table = fgcId != null ? getTable(appctx, session.getWaiter(), number, fgcId.intValue()) : getTable(appctx, number);
		return table == null ? new ArrayList<Section>() : getTableDetailsSection(appctx, session, table, true, -1L, Long.MAX_VALUE,
				factory.createSection("table.details"), true, overBooked);
	}

	public List<Section> getTableSplitSectionByNumber(ApplicationContext appctx, AmadeusSession session, String number, Integer fgcId,
			boolean checkUsageToken, boolean checkIsSplitted) {
		TableHeader table = fgcId != null ? getTable(appctx, session.getWaiter(), number, fgcId.intValue()) : getTable(appctx, number);
		return table == null ? new ArrayList<Section>() : getTableDetailsSection(appctx, session, table, true, -1L, Long.MAX_VALUE,
				factory.createSection("table.split"), false, false);
	}

	public List<Section> getTableDetailsSectionById(ApplicationContext appctx, AmadeusSession session, long id, boolean overBooked, long duration) {
		TableHeader table = getTable(appctx, id);
		return table == null ? new ArrayList<Section>() : getTableDetailsSection(appctx, session, table, true, -1L, Long.MAX_VALUE,
				factory.createSection("table.details"), true, overBooked);
	}

	public List<Section> getTableDetailsSectionCancelById(ApplicationContext appctx, AmadeusSession session, long id, boolean overBooked, long duration,
			boolean setId) {
		TableHeader table = getTable(appctx, id);
		return table == null ? new ArrayList<Section>() : getTableDetailsSection(appctx, session, table, setId, -1L, Long.MAX_VALUE,
				factory.createSection("table.details.cancel"), true, overBooked);
	}

	public List<Section> getTableSplitSectionById(ApplicationContext appctx, AmadeusSession session, long id, boolean checkUsageToken,
			boolean checkIsSplitted) {
		TableHeader table = getTable(appctx, id);
		return table == null ? new ArrayList<Section>() : getTableDetailsSection(appctx, session, table, true, -1L, Long.MAX_VALUE,
				factory.createSection("table.split"), false, false);
	}

	/**
	 * The details of the session's table (if one is open) and the list of the waiter's tables.
	 */
	public List<Section> getTableRefreshSection(ApplicationContext appctx, AmadeusSession session, RefreshSectionType type) {
		List<Section> sections = new ArrayList<Section>();
		if (session.getTable() != null) {
			sections.addAll(getTableDetailsSectionById(appctx, session, session.getTable().getId(), false, -1L));
		}
		sections.add(getTableListSection(appctx, session));
		return sections;
	}

	/**
	 * Adds to the section a "table" dataset (number, id, balance) and one "article" dataset per
	 * booking with an id above fromId and up to toId: name, number, count, price, balance and,
	 * with setId, the booking id and its reference.
	 */
	public List<Section> getTableDetailsSection(ApplicationContext appctx, AmadeusSession session, TableHeader table, boolean setId, long fromId,
			long toId, Section section, boolean setOverbooked, boolean overbooked) {
		List<Section> sections = new ArrayList<Section>();
		Dataset head = factory.createDatasetWithType("table");
		head.setTableNumber(table.getTableNumber());
		head.setTableId(Long.valueOf(table.getId()));
		head.setTableBalance(MathImpl.getInstance().convert(appctx, Long.valueOf(getBalance(appctx, table))));
		section.getDataset().add(head);
		for (TableData td : table.getData(appctx)) {
			// The id window is open below and closed above: fromId 10 and toId 20 take ids 11 to
			// 20. Callers pass -1 and Long.MAX_VALUE to take every booking.
			if (td.getId() <= fromId || td.getId() > toId || td.getCaptiveSupplyfinanceType() != null) {
				continue;
			}
			// An article with id 0 is listed as a "finance" dataset, like a booking without an
			// article.
			Dataset dataset = factory.createDatasetWithType(td.getArticle() != null && td.getArticle().getId() != 0 ? "article" : "finance");
			dataset.setArticleName(td.getArticleName());
			// Without an article the finance type must be set, or this throws.
			dataset.setArticleNumber(Integer.valueOf(td.getArticle() != null ? td.getArticle().getNumber() : td.getFinanceType().getNumber()));
			dataset.setArticleCount(Long.valueOf(td.getCount()));
			// the apad reads a booking's price per unit under this key
			dataset.setVar("article.priceperunit", MathImpl.getInstance().convert(appctx, Long.valueOf(td.getPricePerUnit())));
			dataset.setArticleBalance(MathImpl.getInstance().convert(appctx, Long.valueOf(td.getBalance())));
			dataset.setArticlePrinted(Boolean.valueOf(td.isPrinted()));
			if (setId) {
				dataset.setId(String.valueOf(td.getId()));
				dataset.setArticleRefid(td.getReferenceId());
			}
			section.getDataset().add(dataset);
		}
		sections.add(section);
		return sections;
	}

	/**
	 * "tender.list": the tender articles of the article's price for the menu card and site.
	 */
	public List<Section> getTenderSection(ApplicationContext appctx, AmadeusSession session, long tableId, SalesArticle article, MenuCard menuCard, Site site) {
		List<Section> sections = new ArrayList<Section>();
		Section section = factory.createSection("tender.list");
		SalesArticlePrice price = article.getPriceWithFallback(session, menuCard.getId(), site.getId());
		// Without a price for the menu card and site, the section stays empty.
		if (price != null) {
			for (SalesArticle tender : price.getTenderArticles()) {
				Dataset dataset = factory.createDatasetWithType("article");
				dataset.setArticleNumber(Integer.valueOf(tender.getNumber()));
				dataset.setArticleName(tender.getName());
				Long p = tender.getPriceWithFallback(appctx, session, site.getId(), menuCard.getId(), session.getPriceLevel(appctx));
				if (p != null) {
					dataset.setArticlePrice(MathImpl.getInstance().convert(appctx, p));
				}
				section.getDataset().add(dataset);
			}
		}
		sections.add(section);
		return sections;
	}

	// ------------------------------------------------------------------------------ finance types

	public FinanceType getFinanceTypeSales(ApplicationContext appctx) {
		return getFinanceType(appctx, FT_SALES);
	}

	public FinanceType getFinanceTypeCash(ApplicationContext appctx) {
		return getFinanceType(appctx, FT_CASH);
	}

	public FinanceType getFinanceTypeDrawback(ApplicationContext appctx) {
		return getFinanceType(appctx, FT_DRAWBACK);
	}

	public FinanceType getFinanceTypeDirectCancellation(ApplicationContext appctx) {
		return getFinanceType(appctx, FT_DIRECTCANCEL);
	}

	public FinanceType getFinanceTypeMenuCancellation(ApplicationContext appctx) {
		return getFinanceType(appctx, FT_MENUCANCEL);
	}

	public FinanceType getFinanceTypeCancellation(ApplicationContext appctx) {
		return getFinanceType(appctx, FT_CANCEL);
	}

	public FinanceType getFinanceTypeSubTotal(ApplicationContext appctx) {
		return getFinanceType(appctx, FT_SUBTOTAL);
	}

	public FinanceType getFinanceType(ApplicationContext appctx, int number) {
		return (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, number);
	}

	/**
	 * The article of the PLU number whose number or alpha code is the code, in one of the
	 * comma-separated PLU lists; higher list ids win. Null if there is none.
	 */
	@SuppressWarnings("unchecked")
	public SalesArticle getArticle(ApplicationContext appctx, String code, String pluList) {
		List<Integer> lists = new ArrayList<Integer>();
		for (String part : StringUtils.split(StringUtils.defaultString(pluList), ',')) {
			// StringUtils.isNumeric is true for an empty string, so empty parts between commas are
			// excluded by the length check.
			if (StringUtils.isNumeric(part.trim()) && part.trim().length() > 0) {
				lists.add(Integer.valueOf(part.trim()));
			}
		}
		// Returning early keeps an empty IN () list out of the SQL.
		if (lists.isEmpty() || StringUtils.trimToNull(code) == null) {
			return null;
		}
		// The code matches either the alpha code or the PLU number compared as text. ORDER BY list
		// DESC makes the match from the highest list id win.
		List<Object> ids = appctx.getPersistencySession().createNativeQuery("SELECT article_id FROM PluNumbers WHERE organization_id = :orgId"
				+ " AND list IN (:lists) AND (alphacode = :code OR CAST(number AS CHAR) = :code) ORDER BY list DESC")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameterList("lists", lists)
				.setParameter("code", code.trim()).list();
		// A PLU row without an article gives null.
		return ids.isEmpty() || ids.get(0) == null ? null : (SalesArticle) SalesArticleDao.getInstance().read(appctx, ((Number) ids.get(0)).intValue());
	}

	// ---------------------------------------------------------------------------- manual printing

	/**
	 * Numbers of the open tables (of the waiter and/or the team) that hold bookings back from
	 * printing.
	 */
	@SuppressWarnings("unchecked")
	public String[] getTableHeaderManualPrinting(ApplicationContext appctx, AmadeusSession session, Integer waiterId, Integer waiterTeamId) {
		org.hibernate.Query query = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT tableheaders.table_number FROM TableHeaders tableheaders"
				+ " JOIN TableData tabledata ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id)"
				+ " WHERE tableheaders.organization_id = :orgId AND tabledata.print_onhold = 'Y' AND tabledata.printed = 'N'"
				+ (waiterId != null ? " AND tableheaders.waiter_id = :waiterId" : "")
				+ (waiterTeamId != null ? " AND tableheaders.waiterteam_id = :teamId" : "")
				+ " ORDER BY tableheaders.table_number")
				.setParameter("orgId", appctx.getOrganizationId());
		List<Object> numbers = withWaiter(query, waiterId, waiterTeamId).list();
		return toStrings(numbers);
	}

	/**
	 * Prints the held bookings of the table (optionally only those of one event number and one
	 * sort order).
	 */
	public void executeManualPrinting(ApplicationContext appctx, AmadeusSession session, Waiter employee, String tableNumber, Integer fgcId, Integer eventNumber,
			Integer sortOrder) {
		TableHeader table = fgcId != null ? getTable(appctx, employee, tableNumber, fgcId.intValue()) : getTable(appctx, tableNumber);
		if (table == null) {
			return;
		}
		List<Long> ids = new ArrayList<Long>();
		for (TableData td : table.getDataFromDB(appctx)) {
			// A null event number or sort order means no filter on it. With a sort order given,
			// bookings without one are skipped.
			if (td.isPrintOnHold() && !td.isPrinted() && (eventNumber == null || td.getEventNumber() == eventNumber.intValue())
					&& (sortOrder == null || (td.getSortOrder() != null && td.getSortOrder().getNumber() == sortOrder.intValue()))) {
				// The hold is cleared and saved before printing, so the booking no longer counts
				// as held.
				td.setPrintOnHold(false);
				TableDataDao.getInstance().save(appctx, td);
				ids.add(Long.valueOf(td.getId()));
			}
		}
		if (!ids.isEmpty()) {
			new PrintThread("PrintThread-" + table.getId(), appctx, session, ids, true, table, true, true).run();
		}
	}

	/**
	 * Event numbers of the held bookings of the table, each as "number time".
	 */
	@SuppressWarnings("unchecked")
	public String[] getListEventNumberManualPrinting(ApplicationContext appctx, Waiter employee, String tableNumber, int fgcNumber) {
		// One entry per event number with held, unprinted bookings, paired with its earliest
		// booking time.
		List<Object[]> rows = appctx.getPersistencySession().createNativeQuery("SELECT tabledata.event_number, MIN(tabledata.bookdatetime) FROM TableData tabledata"
				+ " JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id)"
				+ " WHERE tabledata.organization_id = :orgId AND tableheaders.table_number = :number AND tabledata.print_onhold = 'Y' AND tabledata.printed = 'N'"
				+ " GROUP BY tabledata.event_number ORDER BY tabledata.event_number")
				.setParameter("orgId", appctx.getOrganizationId()).setParameter("number", tableNumber).list();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		List<String> result = new ArrayList<String>();
		for (Object[] row : rows) {
			// Times are hours and minutes, as in "3 18:42"; without a time the entry ends in a
			// space.
			result.add(row[0] + " " + (row[1] != null ? sdf.format((Date) row[1]) : ""));
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Tables with held bookings that carry a sort order.
	 */
	@SuppressWarnings("unchecked")
	public String[] getTableHeaderSortOrderManualPrinting(ApplicationContext appctx, AmadeusSession session, Integer waiterId, Integer waiterTeamId) {
		org.hibernate.Query query = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT tableheaders.table_number FROM TableHeaders tableheaders"
				+ " JOIN TableData tabledata ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id)"
				+ " WHERE tableheaders.organization_id = :orgId AND tabledata.print_onhold = 'Y' AND tabledata.printed = 'N' AND tabledata.sortorder_id IS NOT NULL"
				+ (waiterId != null ? " AND tableheaders.waiter_id = :waiterId" : "")
				+ (waiterTeamId != null ? " AND tableheaders.waiterteam_id = :teamId" : "")
				+ " ORDER BY tableheaders.table_number")
				.setParameter("orgId", appctx.getOrganizationId());
		List<Object> numbers = withWaiter(query, waiterId, waiterTeamId).list();
		return toStrings(numbers);
	}

	/**
	 * Sort orders (number to name) of the held bookings of the table.
	 */
	@SuppressWarnings("unchecked")
	public Map<Integer, String> getListSortOrdersManualPrinting(ApplicationContext appctx, Waiter employee, Integer waiterTeamId, String tableNumber, int fgcNumber) {
		List<Object[]> rows = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT sortorders.number, sortorders.name FROM TableData tabledata"
				+ " JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id)"
				+ " JOIN SortOrders sortorders ON (tabledata.sortorder_id = sortorders.id) AND (tabledata.organization_id = sortorders.organization_id)"
				+ " WHERE tabledata.organization_id = :orgId AND tableheaders.table_number = :number AND tabledata.print_onhold = 'Y' AND tabledata.printed = 'N'"
				+ " ORDER BY sortorders.number")
				.setParameter("orgId", appctx.getOrganizationId()).setParameter("number", tableNumber).list();
		// A LinkedHashMap keeps the sort orders in the query's order by number.
		Map<Integer, String> result = new LinkedHashMap<Integer, String>();
		for (Object[] row : rows) {
			result.put(Integer.valueOf(((Number) row[0]).intValue()), (String) row[1]);
		}
		return result;
	}

	// ------------------------------------------------------------------------------------- others

	/**
	 * Books the quantity on the drink dispenser's credit of the day when the article is dispensed
	 * on credit for this menu card and site.
	 */
	public void handleDDMode(ApplicationContext appctx, AmadeusSession session, SalesArticle article, SalesArticlePrice price, int priceLevel, long count,
			MenuCard menuCard, Site site, Waiter employee) {
		SalesArticleDDMode mode = article.getDDModeWithFallback(session, menuCard, site);
		// NONE and DEBIT book no credit.
		if (mode == null || mode.getDDMode() == DDMode.NONE || mode.getDDMode() == DDMode.DEBIT) {
			return;
		}
		Terminal dd = getDDTerminal(appctx, session, mode);
		// The tapster modes credit the session's tapster at the waiter's dispenser; the other
		// credit modes credit the given employee at the terminal's dispenser.
		Waiter waiter = (mode.getDDMode() == DDMode.WEAKCREDIT_WITH_TAPSTER || mode.getDDMode() == DDMode.STRICTCREDIT_WITH_TAPSTER)
				? session.getDDTapster(appctx) : employee;
		// Without a dispenser or a waiter nothing is booked.
		if (dd == null || waiter == null) {
			return;
		}
		DDWeakCredit credit = DDWeakCreditDao.getInstance().newInstance(appctx);
		credit.setTerminal(dd);
		credit.setWaiter(waiter);
		credit.setArticle(article);
		credit.setBusinessdate(appctx.getOrganization().getBusinessDate());
		credit.setBooked(count);
		DDWeakCreditManagerImpl.getInstance().addBookedDrawnWeakCredit(appctx, credit, count, 0);
	}

	/**
	 * Prices the unprinted bookings of the session's table again for the new site.
	 */
	public void recalcSlip(ApplicationContext appctx, AmadeusSession session, Site site) {
		TableHeader table = session.getTable();
		if (table == null) {
			return;
		}
		for (TableData td : table.getDataFromDB(appctx)) {
			// Printed bookings, bookings without an article or with article id 0, and bookings
			// without a menu card keep their price.
			if (td.isPrinted() || td.getArticle() == null || td.getArticle().getId() == 0 || td.getMenuCard() == null) {
				continue;
			}
			Long price = td.getArticle().getPriceWithFallback(appctx, session, site.getId(), td.getMenuCard().getId(), session.getPriceLevel(appctx));
			// Without a price for the new site, the booking keeps its old site and price.
			if (price != null) {
				td.setSite(site);
				td.setPricePerUnit(price.longValue());
				// The balance follows count × clearing factor × unit price: 2 × 1 × 350 gives 700.
				td.setBalance(td.getCount() * td.getFinanceType().getClearingFactor() * price.longValue());
				TableDataDao.getInstance().save(appctx, td);
			}
		}
	}

	/**
	 * Prices a stored course compilation again: its unit price becomes the article's price plus
	 * the add-on prices of the components booked with it.
	 */
	public void recalcCourseCompilation(ApplicationContext appctx, long mainId, AmadeusSession session, Site site, boolean store) {
		TableData main = TableDataDao.getInstance().read(appctx, mainId);
		if (main == null || main.getArticle() == null || main.getMenuCard() == null) {
			return;
		}
		Long price = main.getArticle().getPriceWithFallback(appctx, session, site.getId(), main.getMenuCard().getId(), session.getPriceLevel(appctx));
		// Without a current article price, the stored unit price is the base the add-ons are added
		// to.
		long unitprice = price != null ? price.longValue() : main.getPricePerUnit();
		TableData[] refs = TableDataDao.getInstance().readAllRefid(appctx, mainId);
		// Each component booked with reference to the main booking adds its add-on price: 1200
		// plus 150 and 200 gives 1550.
		for (CourseEntry4Vat entry : ((CourseManagerImpl) CourseManagerImpl.getInstance()).getAddOnPrice4Menu(appctx, main, refs).values()) {
			unitprice += entry.getAddonprice();
		}
		main.setPricePerUnit(unitprice);
		main.setBalance(main.getCount() * main.getFinanceType().getClearingFactor() * unitprice);
		// With store false the new price and balance are set only on the object just read.
		if (store) {
			TableDataDao.getInstance().save(appctx, main);
		}
	}

	/**
	 * Cancels a captive supply booking by a counter booking on the table.
	 */
	public Result[] storeCancelCappitiveSupply(ApplicationContext appctx, Command command, AmadeusSession session, TableData cancelData, BookingManager bm,
			CompressionManager cm, TableHeader table, List<TableData> data) {
		TableData cancel = prepareBooking(appctx, table, session);
		// The reference to the cancelled booking is what marks it as cancelled:
		// storeCancelCappitiveSupply for the whole table skips bookings that already have a
		// referencing booking.
		cancel.setReferenceId(Long.valueOf(cancelData.getId()));
		cancel.setFinanceType(getFinanceTypeCancellation(appctx));
		// The captive supply finance type is carried over, so the cancellation is left out of
		// balances and lists just like the booking it cancels.
		cancel.setCaptiveSupplyfinanceType(cancelData.getCaptiveSupplyfinanceType());
		cancel.setArticle(cancelData.getArticle());
		cancel.setArticleName(cancelData.getArticleName());
		cancel.setCount(cancelData.getCount());
		cancel.setPricePerUnit(cancelData.getPricePerUnit());
		cancel.setVat(cancelData.getVat());
		// Only the balance is negated; count and unit price stay as on the cancelled booking.
		cancel.setBalance(-cancelData.getBalance());
		long id = storeBookingInternal(appctx, session, cancel, false);
		Severity severity = id != -1 ? Severity.INFO : Severity.FAIL;
		return new Result[] { new SimpleResult(command.getId(), severity, id != -1 ? Code.SUCCESS : Code.INVALID_INPUT, command.getSubject(),
				command.getAction()) };
	}

	/**
	 * Cancels every captive supply booking of the table that is not yet cancelled.
	 */
	public void storeCancelCappitiveSupply(ApplicationContext appctx, Command command, AmadeusSession session, BookingManager bm, CompressionManager cm,
			TableHeader table) {
		TableData[] data = table.getDataFromDB(appctx);
		for (TableData td : data) {
			// Only original captive supply bookings qualify: no reference id of their own, not of
			// a cancel finance type, and nothing referencing them yet.
			if (td.getCaptiveSupplyfinanceType() != null && td.getReferenceId() == null && !td.getFinanceType().isCancel()
					&& table.getRefData(td.getId()).length == 0) {
				storeCancelCappitiveSupply(appctx, command, session, td, bm, cm, table, null);
			}
		}
	}

	/**
	 * Turns a net unit price into the gross one with the VAT's rate and sets the balance from it.
	 */
	public void setNettoPrice4UnitandCount(ApplicationContext appctx, TableData booking, Vat vat) {
		double percent = MathImpl.getInstance().convert(appctx, Long.valueOf(vat.getFactor()));
		// Net times (100 + rate) / 100, rounded half up: 1000 at 19 gives 1190; 1005 at 7 gives
		// 1075.35, so 1075.
		long gross = Math.round(booking.getPricePerUnit() * (100.0 + percent) / 100.0);
		booking.setPricePerUnit(gross);
		// Balance is count times the finance type's clearing factor times the gross unit price.
		booking.setBalance(booking.getCount() * booking.getFinanceType().getClearingFactor() * gross);
	}

	/** Binds the optional waiter and waiter team of a query that names them. */
	private static org.hibernate.Query withWaiter(org.hibernate.Query query, Integer waiterId, Integer waiterTeamId) {
		// Each parameter is bound only when non-null, matching the clauses the callers append
		// under the same condition.
		if (waiterId != null) {
			query.setParameter("waiterId", waiterId);
		}
		if (waiterTeamId != null) {
			query.setParameter("teamId", waiterTeamId);
		}
		return query;
	}

	private static String[] toStrings(List<Object> values) {
		List<String> result = new ArrayList<String>();
		for (Object o : values) {
			result.add(String.valueOf(o));
		}
		return result.toArray(new String[result.size()]);
	}
}
