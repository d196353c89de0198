/*
 * Serves the monitor commands. handleCommand picks OPEN, MONITOR, PRINT or STATUS from the
 * command's action and passes the request to a private handler. Each handler starts from a
 * MONITOR_OK success result and swaps it for a FAIL result when input is bad or the session has no
 * waiter. The MONITOR, PRINT and STATUS handlers read the same string filters from the command
 * params and turn them into an SQL WHERE fragment. That fragment matches TableData rows whose five
 * master or five slave route columns name the session's terminal, and for MONITOR also its parent.
 * MONITOR returns refs built by CompressionManager, PRINT reprints unstamped rows through
 * BookingManager and stamps print_at, and STATUS writes a new monitoringstate and logs one
 * MonitoringState row per changed id.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.branch.dao.SiteDao;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.monitoring.MonitoringState;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.CacheMode;

/**
 * Holds no fields, so one shared instance can serve every call; everything a call needs comes from
 * the ApplicationContext and Command arguments.
 */
public class MonitorCommandHandler implements CommandHandler {

	/**
	 * Created eagerly when the class loads; getInstance hands out this object, and no other
	 * instance exists because the constructor is private.
	 */
	private static CommandHandler instance = new MonitorCommandHandler();
	
	/**
	 * Private so that callers must go through getInstance.
	 */
	private MonitorCommandHandler() {
	}
	
	public static CommandHandler getInstance() {
		return instance;
	}
	
	/**
	 * Each branch returns an array holding exactly one Result. Success or failure is carried in
	 * that result's severity and code, not in the array length.
	 */
	public Result[] handleCommand(ApplicationContext appctx,
			Command command) {

		switch (command.getAction()) {

			// OPEN is the only action that does not check for an AMADEUS_SESSION with a logged-in
			// waiter; the other three fail with INVALID_SESSION without one.
			case OPEN:
				return openMonitor(appctx, command);
			case MONITOR:
				return monitorMonitor(appctx, command);
			case PRINT:
				return printMonitor(appctx, command);
			case STATUS:
				return statusMonitor(appctx, command);
			// Any other action gives a FAIL result with code UNKNOWN_OPTION, subject ORGANIZATION
			// and action UNKNOWN. Its Amadeus code and long text come from TERMINAL_NOT_STARTED,
			// and the command id is passed as the text argument.
			default:
				Result sr = new SimpleResult(command
						.getId(), Severity.FAIL, Code.UNKNOWN_OPTION,
						Subjects.ORGANIZATION, Actions.UNKNOWN);
				sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED
						.toString());
				sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED
						.getLongText(appctx.getLocale(), command
								.getId()));
				return new Result[] { sr };
		}

	}

	/**
	 * Maps the "zone" parameter to a MonitoringState by comparing it, ignoring case, with seven
	 * fixed words. For example, "InZone" gives INZONE, and "in zone", an empty string or null
	 * gives null. Callers treat null differently: monitorMonitor reads it as "no zone filter",
	 * while statusMonitor rejects it as invalid input.
	 */
	private MonitoringState getState(String monitorstateobj) {
		
		if (monitorstateobj != null) {
			if ("prezone".equalsIgnoreCase(monitorstateobj)) {
				return MonitoringState.PREZONE;
			} else
			if ("inzone".equalsIgnoreCase(monitorstateobj)) {
				return MonitoringState.INZONE;
			} else
			if ("calledzone".equalsIgnoreCase(monitorstateobj)) {
				return MonitoringState.CALLEDZONE;
			} else
			if ("workzone".equalsIgnoreCase(monitorstateobj)) {
				return MonitoringState.WORKZONE;
			} else
			if ("servzone".equalsIgnoreCase(monitorstateobj)) {
				return MonitoringState.SERVZONE;
			} else
			if ("outzone".equalsIgnoreCase(monitorstateobj)) {
				return MonitoringState.OUTZONE;
			} else
			if ("cancelled".equalsIgnoreCase(monitorstateobj)) {
				return MonitoringState.CANCELLED;
			}
		}
		
		return null;
	}
	
	/**
	 * Builds an HQL WHERE clause from the filters, loads the matching TableData entities and hands
	 * them to CompressionManager, which turns them into the ref list that monitorMonitor returns.
	 * Every null filter argument is left out of the clause. The only caller shown is
	 * monitorMonitor.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<TableDataRefImpl> getMonitorDataByCM(ApplicationContext appctx, AmadeusSession session, 
			MonitoringState state, Long tableheaderid, Integer eventnumber, Long tabledataid, Waiter waiter, 
			SortOrder so, Site site, Site situation, Integer seconds) {

		// Assumes the session has a terminal; the id is spliced into every route comparison below.
		int terminalId = session.getTerminal().getId();
		
		// A terminal with no monitoring mode gets null instead of a list; monitorMonitor stores
		// that null in the result params without checking it.
		if (session.getTerminal().getMonitoringMode() == null) {
			return null;
		}
		
		// Rows routed to the parent terminal are matched as well, so a terminal with a parent sees
		// both its own rows and its parent's rows.
		Terminal parent = session.getTerminal().getParent(); 

		// A row matches when any of the ten route columns (bon1 to bon5, master and slave) holds
		// this terminal's id. For terminal 7 the clause begins "(monitor_bon1master_id = 7 OR
		// monitor_bon2master_id = 7 OR ..." and ends with "monitor_bon5slave_id = 7".
		String monitorwheresql = "(monitor_bon1master_id = "+terminalId+" OR monitor_bon2master_id = "+terminalId+
				" OR monitor_bon3master_id = "+terminalId+" OR monitor_bon4master_id = "+terminalId+
				" OR monitor_bon5master_id = "+terminalId+" OR ";
		monitorwheresql += "monitor_bon1slave_id = "+terminalId+" OR monitor_bon2slave_id = "+terminalId+
				" OR monitor_bon3slave_id = "+terminalId+" OR monitor_bon4slave_id = "+terminalId+
				" OR monitor_bon5slave_id = "+terminalId;
		
		// With a parent, the same ten columns are also tested against the parent's id, giving
		// twenty OR terms inside one pair of parentheses.
		if (parent != null) {
			
			monitorwheresql += " OR monitor_bon1master_id = "+parent.getId()+
					" OR monitor_bon2master_id = "+parent.getId()+
					" OR monitor_bon3master_id = "+parent.getId()+
					" OR monitor_bon4master_id = "+parent.getId()+
					" OR monitor_bon5master_id = "+parent.getId() + " OR ";
			monitorwheresql += "monitor_bon1slave_id = "+parent.getId()+" OR monitor_bon2slave_id = "+parent.getId()+
					" OR monitor_bon3slave_id = "+parent.getId()+" OR monitor_bon4slave_id = "+parent.getId()+
					" OR monitor_bon5slave_id = "+parent.getId();
		}
		
		// Closes the OR group so that each AND filter below applies to the whole set of routes
		// rather than only to the last route term.
		monitorwheresql += ") ";
		
		// An explicit zone keeps only rows in that state, and the enum name is written as the
		// stored text. Without a zone, rows in OUTZONE are left out and rows in any other state
		// are kept.
		if (state != null) {
			monitorwheresql += "AND monitoringstate = '"+state.toString()+"' ";
		} else {
			monitorwheresql += "AND monitoringstate <> 'OUTZONE' ";
		}

		// Each optional filter adds "AND ... " ending in a space, which keeps the next fragment
		// separated; the order of these blocks does not change the result.
		if (tableheaderid != null) {
			monitorwheresql += "AND tableheader_id = "+tableheaderid + " ";
		}
		if (eventnumber != null) {
			monitorwheresql += "AND event_number = "+eventnumber+" ";
		}
		// Matches the given line, the rows whose reference_id points at it, and the rows that
		// reference one of those children within the organization, so two levels of referencing
		// rows are included.
		if (tabledataid != null) {
			monitorwheresql += "AND (id = "+tabledataid+" OR reference_id = "+tabledataid+" OR reference_id IN (SELECT id FROM TableData WHERE organization_id = "+appctx.getOrganizationId()+" AND reference_id = "+tabledataid+")) ";
		}
		if (waiter != null) {
			monitorwheresql += "AND waiter_id = "+waiter.getId() + " ";
		}
		if (so != null) {
			monitorwheresql += "AND sortorder_id = "+so.getId() + " ";
		}
		if (site != null) {
			monitorwheresql += "AND site_id = "+site.getId() + " ";
		}
		if (situation != null) {
			monitorwheresql += "AND situation_id = "+situation.getId()+" ";
		}
		// The cutoff is the local time now minus the given seconds, formatted as yyyy-MM-dd
		// HH:mm:ss. For example, at 12:00:30 with seconds 90 the cutoff is 11:59:00, and only rows
		// with monitordatetime at or after it stay. A negative value moves the cutoff into the
		// future.
		if (seconds != null) {
			
			Calendar c = Calendar.getInstance();
			c.add(Calendar.SECOND, -seconds);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			monitorwheresql += "AND monitordatetime >= '"+sdf.format(c.getTime())+"' ";
			
		}
		
		// The organization condition comes first and the built fragment is ANDed after it. The
		// query cache is turned off and the cache mode is IGNORE, so the rows are read from the
		// database rather than from cached results; this matters because other commands change
		// these rows with plain JDBC.
		List<TableData> tabledata = appctx.getPersistencySession().
				createQuery("FROM TableData WHERE organization_id = "+appctx.getOrganizationId()+" AND "+monitorwheresql).
				setCacheable(false).
				setCacheMode(CacheMode.IGNORE).
				list();
		
		if (tabledata == null) {
			return null;
		}
		
		// The compression service is looked up by name on every call rather than being held in a
		// field of this singleton.
		CompressionManager cm = (CompressionManager)ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
		
		// The entity list is copied into an array because that is the argument type of the
		// CompressionManager method.
		return cm.getCompressedTableDataRefListForMonitoring(appctx, tabledata.toArray(new TableData[tabledata.size()]));
		
	}

	
	/**
	 * Builds a JDBC query over TableData in one of two shapes, chosen by monitor_cmd. When it is
	 * true, each row is a wide joined record for display, with terminal data and price timings
	 * appended. When it is false, each row is only a (tableheader_id, id) pair, which is what
	 * printMonitor uses. printMonitor is the only caller shown, and it passes state null and
	 * monitor_cmd false.
	 */
	@SuppressWarnings("unchecked")
	private List<List<Object>> getMonitorData(ApplicationContext appctx, AmadeusSession session, 
			MonitoringState state, Long tableheaderid, Integer eventnumber, Long tabledataid, Waiter waiter, 
			SortOrder so, Site site, Site situation, Integer seconds, boolean monitor_cmd) {

		// These terminal values are read before the monitoring-mode check, because they are needed
		// later when rows are extended.
		int terminalId = session.getTerminal().getId();
		int terminalnumber = session.getTerminal().getNumber();
		String terminalname = session.getTerminal().getName();

		if (session.getTerminal().getMonitoringMode() == null) {
			return null;
		}
		
		// Stored as text because it is appended to each result row as a plain value.
		String terminalmode = session.getTerminal().getMonitoringMode().toString();
		
		Terminal parent = session.getTerminal().getParent(); 

		// Columns carry the TableData prefix because, in monitor mode, the query joins other
		// tables that share column names such as id, number and name.
		String monitorwheresql = "(TableData.monitor_bon1master_id = "+terminalId+" OR TableData.monitor_bon2master_id = "+terminalId+
				" OR TableData.monitor_bon3master_id = "+terminalId+" OR TableData.monitor_bon4master_id = "+terminalId+
				" OR TableData.monitor_bon5master_id = "+terminalId+" OR ";
		monitorwheresql += "TableData.monitor_bon1slave_id = "+terminalId+" OR TableData.monitor_bon2slave_id = "+terminalId+
				" OR TableData.monitor_bon3slave_id = "+terminalId+" OR TableData.monitor_bon4slave_id = "+terminalId+
				" OR TableData.monitor_bon5slave_id = "+terminalId;
		
		// Parent routes count only in monitor mode. In print mode, a terminal only reprints rows
		// routed directly to it.
		if (monitor_cmd && parent != null) {
			
			monitorwheresql += " OR TableData.monitor_bon1master_id = "+parent.getId()+
					" OR TableData.monitor_bon2master_id = "+parent.getId()+
					" OR TableData.monitor_bon3master_id = "+parent.getId()+
					" OR TableData.monitor_bon4master_id = "+parent.getId()+
					" OR TableData.monitor_bon5master_id = "+parent.getId()+" OR ";
			monitorwheresql += "TableData.monitor_bon1slave_id = "+parent.getId()+
					" OR TableData.monitor_bon2slave_id = "+parent.getId()+
					" OR TableData.monitor_bon3slave_id = "+parent.getId()+
					" OR TableData.monitor_bon4slave_id = "+parent.getId()+
					" OR TableData.monitor_bon5slave_id = "+parent.getId();
			
		}
		
		monitorwheresql += ") ";
		
		// In print mode with no zone, the OUTZONE exclusion is not added here; the article-id
		// branch below decides it.
		if (state != null) {
			monitorwheresql += "AND TableData.monitoringstate = '"+state.toString()+"' ";
		} else if (monitor_cmd) {
			monitorwheresql += "AND TableData.monitoringstate <> 'OUTZONE' ";
		}

		if (tableheaderid != null) {
			monitorwheresql += "AND TableData.tableheader_id = "+tableheaderid + " ";
		}
		if (eventnumber != null) {
			monitorwheresql += "AND TableData.event_number = "+eventnumber+" ";
		}
		// The article-id filter is the same three-level match as in getMonitorDataByCM. In print
		// mode without an article id, OUTZONE rows are left out; with an article id they are not,
		// so a single named line can be picked up whatever its state.
		if (tabledataid != null) {
			monitorwheresql += "AND (id = "+tabledataid+" OR reference_id = "+tabledataid+" OR reference_id IN (SELECT id FROM TableData WHERE organization_id = "+appctx.getOrganizationId()+" AND reference_id = "+tabledataid+")) ";
		} else if (!monitor_cmd) {
			monitorwheresql += "AND TableData.monitoringstate <> 'OUTZONE' ";
		}
		if (waiter != null) {
			monitorwheresql += "AND TableData.waiter_id = "+waiter.getId() + " ";
		}
		if (so != null) {
			monitorwheresql += "AND TableData.sortorder_id = "+so.getId() + " ";
		}
		if (site != null) {
			monitorwheresql += "AND TableData.site_id = "+site.getId() + " ";
		}
		if (situation != null) {
			monitorwheresql += "AND TableData.situation_id = "+situation.getId()+" ";
		}
		if (seconds != null) {
			
			Calendar c = Calendar.getInstance();
			// The cutoff is counted back from the current local time; for example, 300 seconds
			// keeps rows with monitordatetime in the last five minutes.
			c.add(Calendar.SECOND, -seconds);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			monitorwheresql += "AND TableData.monitordatetime >= '"+sdf.format(c.getTime())+"' ";
			
		}
		
		String sql = "";
		
		if (monitor_cmd) {
			
			// Selects 53 columns (indexes 0 to 52). The article, menu card and situation ids sit
			// at 9, 10 and 11, and the extension loop below reads them there. Inner joins drop any
			// row that lacks a matching header, floating guest check number, waiter, article,
			// price level, sort order, site, situation or finance type, while the waiter team is a
			// left join and may come back null. Only rows that are printed and not on hold are
			// returned, ordered by guest check number id, table number and line id.
			sql = "SELECT TableHeaders.table_number, "+
				"FloatingGuestCheckNumbers.number, FloatingGuestCheckNumbers.name, TableHeaders.document, "+
				"Waiters.number, Waiters.name, WaiterTeams.number, WaiterTeams.name, TableHeaders.debitor_text, "+
				"TableData.article_id, TableData.menucard_id, TableData.situation_id, "+
				"SalesArticles.number, SalesArticles.name, SalesArticles.name2, SalesArticles.name3, SalesArticles.name4, SalesArticles.name5, "+
				"TableHeaders.id, TableData.id, TableData.event_number, TableData.reference_id, TableData.bookdatetime, TableData.monitoringstate, "+
				"TableData.monitoringstate_datetime, TableData.price_per_unit, TableData.count, TableData.amount, TableData.balance, "+
				"TableData.printed, TableData.print_onhold, TableData.signature, TableData.addinfo, "+
				"TableData.monitor_bon1master_id, TableData.monitor_bon2master_id, TableData.monitor_bon3master_id, "+
				"TableData.monitor_bon4master_id, TableData.monitor_bon5master_id, "+
				"TableData.monitor_bon1slave_id, TableData.monitor_bon2slave_id, TableData.monitor_bon3slave_id, "+
				"TableData.monitor_bon4slave_id, TableData.monitor_bon5slave_id, "+
				"PriceLevels.number, PriceLevels.name, "+
				"SortOrders.number, SortOrders.name, "+
				"site_site.number, site_site.name, "+
				"situation_site.number, situation_site.name, "+
				"FinanceTypes.number, FinanceTypes.name "+
				"FROM TableData "+
				"JOIN TableHeaders ON TableData.organization_id = TableHeaders.organization_id AND TableData.tableheader_id = TableHeaders.id "+
				"JOIN FloatingGuestCheckNumbers ON TableHeaders.organization_id = FloatingGuestCheckNumbers.organization_id AND TableHeaders.floatingguestchecknumber_id = FloatingGuestCheckNumbers.id "+
				"JOIN Waiters ON TableHeaders.organization_id = Waiters.organization_id AND TableHeaders.waiter_id = Waiters.id "+
				"LEFT JOIN WaiterTeams ON TableHeaders.organization_id = WaiterTeams.organization_id AND TableHeaders.waiterteam_id = WaiterTeams.id "+
				"JOIN SalesArticles ON TableData.organization_id = SalesArticles.organization_id AND TableData.article_id = SalesArticles.id "+
				"JOIN PriceLevels ON TableData.organization_id = PriceLevels.organization_id AND TableData.pricelevel_id = PriceLevels.id "+
				"JOIN SortOrders ON TableData.organization_id = SortOrders.organization_id AND TableData.sortorder_id = SortOrders.id "+
				"JOIN Sites AS site_site ON TableData.organization_id = site_site.organization_id AND TableData.site_id = site_site.id "+
				"JOIN Sites AS situation_site ON TableData.organization_id = situation_site.organization_id AND TableData.situation_id = situation_site.id "+
				"JOIN FinanceTypes ON TableData.organization_id = FinanceTypes.organization_id AND TableData.financetype_id = FinanceTypes.id "+
				"WHERE TableData.organization_id = "+appctx.getOrganizationId()+" AND TableData.printed = 'Y' AND TableData.print_onhold = 'N' AND "+monitorwheresql+" ORDER BY FloatingGuestCheckNumbers.id, TableHeaders.table_number, TableData.id"; 
		} else {
		
			// Print mode keeps only rows that have no print_at stamp yet. printMonitor sets that
			// stamp after printing, so each row is picked up by one print command at most, unless
			// print_at is cleared again.
			sql = "SELECT TableData.tableheader_id, TableData.id FROM TableData WHERE TableData.organization_id = "+appctx.getOrganizationId()+
			" AND TableData.printed = 'Y' AND TableData.print_onhold = 'N' AND TableData.print_at IS NULL AND "+monitorwheresql;
		}
		
		// Each row comes back as a list of column values in SELECT order, and that order is the
		// contract with every consumer of these rows.
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(sql);
		
		// Rows are extended only in monitor mode; print-mode rows keep their two columns.
		if (monitor_cmd && data != null) {
			
			for(List<Object> row : data) {

				// Appended after the 53 selected columns, so the terminal id, number, name and
				// mode land at indexes 53 to 56, and the parent's id, number, name and mode at 57
				// to 60.
				row.add(terminalId);
				row.add(terminalnumber);
				row.add(terminalname);
				row.add(terminalmode);
				// Without a parent, the four parent slots are still appended as nulls, so the
				// later indexes do not shift.
				row.add(parent != null ? parent.getId() : null);
				row.add(parent != null ? parent.getNumber() : null);
				row.add(parent != null ? parent.getName() : null);
				row.add(parent != null ? parent.getMonitoringMode().toString() : null);
				
				// Unboxing casts, so these three columns must arrive as Integer values; any other
				// type fails the cast.
				int articleid = (int)row.get(9);
				int menucardid = (int)row.get(10);
				int situationid = (int)row.get(11);
				
				// Loads the full article for every row, so one DAO read is done per returned line.
				SalesArticle article = (SalesArticle)SalesArticleDao.getInstance().read(appctx, articleid);
				
				// A price is looked up for the row's menu card and situation, with fallback. When
				// a price is found, preparation time, bon delay and controlling time are added at
				// indexes 61 to 63. When none is found nothing is added, so rows can hold 61 or 64
				// values and readers must check the length.
				SalesArticlePrice price = article.getPriceWithFallback(session, menucardid, situationid);
				if (price != null) {
					row.add(price.getPreparationTime());
					row.add(price.getBonDelay());
					row.add(price.getControllingTime());
				}
			}
		}
		
		return data;
	}
	
	/**
	 * Lists every terminal in the organization that has a monitoring mode, with its number, name,
	 * active flag, serial number and mode. A self left join adds the parent terminal's number,
	 * name and active flag, which are null when there is no parent. No session is checked.
	 */
	private Result[] openMonitor(ApplicationContext appctx,
			Command command) {

		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
				command.getSubject(), command.getAction());
		sr.setAmadeusCode(CodeDefinition.MONITOR_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.MONITOR_OK.getLongText(appctx.getLocale()));
		
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT Terminals.number, Terminals.name, Terminals.is_active, Terminals.serial_number, Terminals.monitoring_mode, "+
				"Parents.number, Parents.name, Parents.is_active FROM Terminals "+
				"LEFT JOIN Terminals Parents ON Terminals.organization_id = Parents.organization_id AND Terminals.parent_id = Parents.id "+
				"WHERE Terminals.organization_id = "+appctx.getOrganizationId()+" AND Terminals.monitoring_mode IS NOT NULL");

		// Slot 0 is null and slot 1 holds the data, the same two-slot layout that the other
		// monitor results use.
		sr.setParams(new Object[] {null, data});
		
		return new Result[] { sr };
	}

	/**
	 * Requires a session with a waiter, then parses the filters in a fixed order: zone, table,
	 * event, article, waiter, sortorder, site, situation and time. The first invalid one ends the
	 * call with a FAIL INVALID_INPUT result, whose message argument and only param is the
	 * offending text. When every filter passes, the matching refs from getMonitorDataByCM are
	 * returned in param slot 1.
	 */
	@SuppressWarnings("unchecked")
	private Result[] monitorMonitor(ApplicationContext appctx,
			Command command) {

		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
				command.getSubject(), command.getAction());
		sr.setAmadeusCode(CodeDefinition.MONITOR_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.MONITOR_OK.getLongText(appctx.getLocale()));
		
		// The session is read from the context under the key "AMADEUS_SESSION"; a missing session
		// and a session without a waiter both lead to the INVALID_SESSION branch at the end.
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		
		if (session != null && session.getWaiter() != null) {

			// An unknown or missing zone is not an error here; getState returns null, and the
			// query then shows every state except OUTZONE.
			String stateobj = (String)command.getParams().get("zone");
			MonitoringState state = getState(stateobj);
			
			// "table" carries a table header id used directly in the query, not a table number.
			String tableheaderidobj = (String)command.getParams().get("table");
			Long tableheaderid = null;
			if (tableheaderidobj != null) {
				try {
					tableheaderid = Long.parseLong(tableheaderidobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), tableheaderidobj));
					sr.setParams(new Object[] { tableheaderidobj });
					return new Result[] { sr };
				}				
			}

			// The event number is compared with TableData.event_number as it is parsed; for
			// example, "3" keeps only lines of event 3.
			String eventnumberobj = (String)command.getParams().get("event");
			Integer eventnumber = null;
			if (eventnumberobj != null) {
				try {
					eventnumber = Integer.parseInt(eventnumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), eventnumberobj));
					sr.setParams(new Object[] { eventnumberobj });
					return new Result[] { sr };
				}								
			}

			// "article" carries a TableData line id, not a sales article id; it selects that line
			// and the rows that reference it.
			String tabledataidobj = (String)command.getParams().get("article");
			Long tabledataid = null;
			if (tabledataidobj != null) {
				try {
					tabledataid = Long.parseLong(tabledataidobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), tabledataidobj));
					sr.setParams(new Object[] { tabledataidobj });
					return new Result[] { sr };
				}												
			}

			// A waiter is given by number and resolved to an entity, and the filter later uses the
			// entity's id. Unparseable text and a number with no waiter fail in the same way.
			String waiternumberobj = (String)command.getParams().get("waiter");
			Integer waiternumber = null;
			Waiter waiter = null;
			if (waiternumberobj != null) {
				try {
					waiternumber = Integer.parseInt(waiternumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), waiternumberobj));
					sr.setParams(new Object[] { waiternumberobj });
					return new Result[] { sr };
				}												

				waiter = (Waiter)WaiterDao.getInstance().readByNumber(appctx, waiternumber);
				if (waiter == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), waiternumberobj));
					sr.setParams(new Object[] { waiternumberobj });
					return new Result[] { sr };
				}
				
			}

			// A sort order is resolved by number like the waiter, and an unknown number is
			// rejected rather than ignored.
			String sortordernumberobj = (String)command.getParams().get("sortorder");
			Integer sortordernumber = null;
			SortOrder so = null;
			if (sortordernumberobj != null) {
				try {
					sortordernumber = Integer.parseInt(sortordernumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), sortordernumberobj));
					sr.setParams(new Object[] { sortordernumberobj });
					return new Result[] { sr };
				}												
				
				so = (SortOrder)SortOrderDao.getInstance().readByNumber(appctx, sortordernumber);
				if (so == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), sortordernumberobj));
					sr.setParams(new Object[] { sortordernumberobj });
					return new Result[] { sr };
				}
				
			}

			// A site is resolved by number through SiteDao, and its id filters the site_id column.
			String sitenumberobj = (String)command.getParams().get("site");
			Integer sitenumber = null;
			Site site = null;
			if (sitenumberobj != null) {
				try {
					sitenumber = Integer.parseInt(sitenumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), sitenumberobj));
					sr.setParams(new Object[] { sitenumberobj });
					return new Result[] { sr };
				}												

				site = (Site)SiteDao.getInstance().readByNumber(appctx, sitenumber);
				if (site == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), sitenumberobj));
					sr.setParams(new Object[] { sitenumberobj });
					return new Result[] { sr };
				}
				
			}
         
			// A situation is also a Site, looked up by number in the same DAO, but it filters the
			// situation_id column instead of site_id.
			String situationnumberobj = (String)command.getParams().get("situation");
			Integer situationnumber = null;
			Site situation = null;
			if (situationnumberobj != null) {
				try {
					situationnumber = Integer.parseInt(situationnumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), situationnumberobj));
					sr.setParams(new Object[] { situationnumberobj });
					return new Result[] { sr };
				}												

				situation = (Site)SiteDao.getInstance().readByNumber(appctx, situationnumber);
				if (situation == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), situationnumberobj));
					sr.setParams(new Object[] { situationnumberobj });
					return new Result[] { sr };
				}
			}

			// "time" is a number of seconds counted back from now. Any integer parses, including
			// zero and negative values; zero keeps only rows stamped at or after the current
			// second.
			String timeobj = (String)command.getParams().get("time");
			Integer seconds = null;
			if (timeobj != null) {
				try {
					seconds = Integer.parseInt(timeobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), timeobj));
					sr.setParams(new Object[] { timeobj });
					return new Result[] { sr };
				}                        
			}

			// May be null when the terminal has no monitoring mode; the caller receives that null
			// in slot 1 as is.
			List<TableDataRefImpl> tdrefs = getMonitorDataByCM(appctx, session, state, tableheaderid, eventnumber, tabledataid, waiter, so, site, situation, seconds);
			sr.setParams(new Object[] { null, tdrefs });
			
		} else {
			// Reached when there is no session or when the session has no logged-in waiter.
			sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
					command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_SESSION
					.getLongText(appctx.getLocale()));
			return new Result[] { sr };			
		}
		
		return new Result[] { sr };
	}

	/**
	 * Uses the same filters as monitorMonitor except zone. It collects the unstamped lines routed
	 * to this terminal, groups them by table header, reloads and reprints each table's lines
	 * through BookingManager, and then stamps every printed id with one shared print_at time. On
	 * success the result params are [null, null].
	 */
	private Result[] printMonitor(ApplicationContext appctx,
			Command command) {

		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
				command.getSubject(), command.getAction());
		sr.setAmadeusCode(CodeDefinition.MONITOR_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.MONITOR_OK.getLongText(appctx.getLocale()));
		
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		
		if (session != null && session.getWaiter() != null) {

			String tableheaderidobj = (String)command.getParams().get("table");
			Long tableheaderid = null;
			if (tableheaderidobj != null) {
				try {
					tableheaderid = Long.parseLong(tableheaderidobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), tableheaderidobj));
					sr.setParams(new Object[] { tableheaderidobj });
					return new Result[] { sr };
				}				
			}

			String eventnumberobj = (String)command.getParams().get("event");
			Integer eventnumber = null;
			if (eventnumberobj != null) {
				try {
					eventnumber = Integer.parseInt(eventnumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), eventnumberobj));
					sr.setParams(new Object[] { eventnumberobj });
					return new Result[] { sr };
				}								
			}

			String tabledataidobj = (String)command.getParams().get("article");
			Long tabledataid = null;
			if (tabledataidobj != null) {
				try {
					tabledataid = Long.parseLong(tabledataidobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), tabledataidobj));
					sr.setParams(new Object[] { tabledataidobj });
					return new Result[] { sr };
				}												
			}

			String waiternumberobj = (String)command.getParams().get("waiter");
			Integer waiternumber = null;
			Waiter waiter = null;
			if (waiternumberobj != null) {
				try {
					waiternumber = Integer.parseInt(waiternumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), waiternumberobj));
					sr.setParams(new Object[] { waiternumberobj });
					return new Result[] { sr };
				}												

				waiter = (Waiter)WaiterDao.getInstance().readByNumber(appctx, waiternumber);
				if (waiter == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), waiternumberobj));
					sr.setParams(new Object[] { waiternumberobj });
					return new Result[] { sr };
				}
				
			}

			String sortordernumberobj = (String)command.getParams().get("sortorder");
			Integer sortordernumber = null;
			SortOrder so = null;
			if (sortordernumberobj != null) {
				try {
					sortordernumber = Integer.parseInt(sortordernumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), sortordernumberobj));
					sr.setParams(new Object[] { sortordernumberobj });
					return new Result[] { sr };
				}												
				
				so = (SortOrder)SortOrderDao.getInstance().readByNumber(appctx, sortordernumber);
				if (so == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), sortordernumberobj));
					sr.setParams(new Object[] { sortordernumberobj });
					return new Result[] { sr };
				}
				
			}

			String sitenumberobj = (String)command.getParams().get("site");
			Integer sitenumber = null;
			Site site = null;
			if (sitenumberobj != null) {
				try {
					sitenumber = Integer.parseInt(sitenumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), sitenumberobj));
					sr.setParams(new Object[] { sitenumberobj });
					return new Result[] { sr };
				}												

				site = (Site)SiteDao.getInstance().readByNumber(appctx, sitenumber);
				if (site == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), sitenumberobj));
					sr.setParams(new Object[] { sitenumberobj });
					return new Result[] { sr };
				}
				
			}
         
			String situationnumberobj = (String)command.getParams().get("situation");
			Integer situationnumber = null;
			Site situation = null;
			if (situationnumberobj != null) {
				try {
					situationnumber = Integer.parseInt(situationnumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), situationnumberobj));
					sr.setParams(new Object[] { situationnumberobj });
					return new Result[] { sr };
				}												

				situation = (Site)SiteDao.getInstance().readByNumber(appctx, situationnumber);
				if (situation == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), situationnumberobj));
					sr.setParams(new Object[] { situationnumberobj });
					return new Result[] { sr };
				}
			}

			String timeobj = (String)command.getParams().get("time");
			Integer seconds = null;
			if (timeobj != null) {
				try {
					seconds = Integer.parseInt(timeobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), timeobj));
					sr.setParams(new Object[] { timeobj });
					return new Result[] { sr };
				}
			}
			
			// State null and print mode mean the query uses only this terminal's routes, only rows
			// without print_at, and the OUTZONE exclusion unless an article id was given.
			List<List<Object>> data = getMonitorData(appctx, session, null, tableheaderid, eventnumber, tabledataid, waiter, so, site, situation, seconds, false);
			if (data != null) {
				
				// Groups line ids by table header id and keeps each id once. For example, rows
				// (10,101), (10,102), (11,201), (10,101) become {10=[101,102], 11=[201]}. A
				// HashMap is used, so tables are printed in no fixed order.
				Map<Long, ArrayList<Long>> tabledata = new HashMap<Long, ArrayList<Long>>();
				
				for(List<Object> row:data) {
					
					// Both columns must arrive as Long values for these casts to succeed.
					Long tableid = (Long)row.get(0);
					Long dataid = (Long)row.get(1);

					// The contains check scans the list, so a repeated row does not add the same
					// id twice to its table.
					if (tabledata.containsKey(tableid)) {
						if (!tabledata.get(tableid).contains(dataid)) {
							tabledata.get(tableid).add(dataid);
						}
					} else {
						ArrayList<Long> idlist = new ArrayList<Long>();
						idlist.add(dataid);
						tabledata.put(tableid, idlist);
					}
				}

				BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");		
				CompressionManager cm = (CompressionManager)ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
				
				// Collects every id that was sent to printing, across all tables, as a
				// comma-separated list for the single stamping UPDATE at the end.
				String ids = "";

				for(Map.Entry<Long, ArrayList<Long>> entry:tabledata.entrySet()) {
					
					// Reuses the parsed filter variable; that value is no longer needed once the
					// rows have been selected.
					tableheaderid = (Long)entry.getKey();
					
					// A header that BookingManager does not return is skipped, and its ids are
					// neither printed nor stamped, so a later print command can pick them up
					// again.
					TableHeader table = bm.getTable(appctx, tableheaderid);					
					if (table != null) {

						String tableDataIds = "";
						
						// Builds the list with a trailing comma and trims it afterwards. For
						// example, [101,102] gives "101,102," and then "101,102". Each map entry
						// holds at least one id, so the trimmed string is never empty.
						for(Long id:entry.getValue()) {
							tableDataIds += id+",";
							ids += id+",";
						}
		
						if (tableDataIds.length() > 0) {
							tableDataIds = tableDataIds.substring(0, tableDataIds.length() - 1);
						}
						
						// Loads the entities through HQL with the organization bound as a
						// parameter and the caches bypassed, so this reads the rows as stored.
						List<TableData> datalist = appctx.getPersistencySession().
						createQuery("from TableData where organization_id = :organizationId and id IN("+tableDataIds+")").
						setParameter("organizationId", appctx.getOrganization().getId()).
						setCacheable(false).
						setCacheMode(CacheMode.IGNORE).
						list();
						
						if (datalist != null) {
							TableData[] dataarray = datalist.toArray(new TableData[datalist.size()]);
							// The printed flag is cleared on each loaded entity before refs are
							// built and printed. The stamping UPDATE below writes printed back to
							// 'Y' in the database.
							for(TableData td:dataarray) {
								td.setPrinted(false);
							}
							// Refs for all the table's selected lines are built by
							// CompressionManager and passed to BookingManager together with the
							// table header and session.
							ArrayList<TableDataRefImpl> dataref = cm.getAllTableDataRef(appctx, dataarray);
							bm.printTableDataRef(appctx, session, table, dataref, true);
						}
					}
				}

				// Stays empty when no table was found, in which case nothing is stamped.
				if (ids.length() > 0) {
					
					ids = ids.substring(0, ids.length() - 1);
					
					Calendar c = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					// One timestamp is used for every printed id. printed 'Y' and print_onhold 'N'
					// keep the rows visible to queries that test those flags, and the non-null
					// print_at keeps them out of the next print selection.
					String sql = "UPDATE TableData SET print_at = '"+sdf.format(c.getTime())+"', printed = 'Y', print_onhold = 'N' "+
							"WHERE organization_id = "+appctx.getOrganizationId()+" AND id IN("+ids+");\r\n";
					
					appctx.getPersistencySession().executeJdbcCommand(sql);
				}
			}
			
		} else {
			sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
					command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_SESSION
					.getLongText(appctx.getLocale()));
			return new Result[] { sr };			
		}
		
		// A successful print returns no data, only the MONITOR_OK result with two null params.
		sr.setParams(new Object[] { null, null });
		
		return new Result[] { sr };
	}
	
	/**
	 * Moves the matching lines of this terminal to the requested zone. The filters match those of
	 * monitorMonitor, but here the zone is required. When an article id is given, that line may
	 * first be split so that only one unit moves. The ids are selected, the state and its time are
	 * written with one UPDATE, and a MonitoringState history row is then inserted for each
	 * selected id.
	 */
	@SuppressWarnings("unchecked")
	private Result[] statusMonitor(ApplicationContext appctx,
			Command command) {

		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
				command.getSubject(), command.getAction());
		sr.setAmadeusCode(CodeDefinition.MONITOR_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.MONITOR_OK.getLongText(appctx.getLocale()));
		
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		
		if (session != null && session.getWaiter() != null) {

			// Only this terminal's own routes are used below; unlike the monitor query, the parent
			// terminal's rows are not matched.
			int terminalId = session.getTerminal().getId();
			
			String stateobj = (String)command.getParams().get("zone");
			MonitoringState state = getState(stateobj);
			// The zone is required here. Missing or unrecognised text fails with that text, which
			// may be null, as the message argument and param.
			if (state == null) {
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
						command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
				sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT
						.getLongText(appctx.getLocale(), stateobj));
				sr.setParams(new Object[] { stateobj });
				return new Result[] { sr };			
			}
			
			String tableheaderidobj = (String)command.getParams().get("table");
			Long tableheaderid = null;
			if (tableheaderidobj != null) {
				try {
					tableheaderid = Long.parseLong(tableheaderidobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), tableheaderidobj));
					sr.setParams(new Object[] { tableheaderidobj });
					return new Result[] { sr };
				}				
			}

			String eventnumberobj = (String)command.getParams().get("event");
			Integer eventnumber = null;
			if (eventnumberobj != null) {
				try {
					eventnumber = Integer.parseInt(eventnumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), eventnumberobj));
					sr.setParams(new Object[] { eventnumberobj });
					return new Result[] { sr };
				}								
			}

			String tabledataidobj = (String)command.getParams().get("article");
			Long tabledataid = null;
			if (tabledataidobj != null) {
				try {
					tabledataid = Long.parseLong(tabledataidobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), tabledataidobj));
					sr.setParams(new Object[] { tabledataidobj });
					return new Result[] { sr };
				}												
			}

			String waiternumberobj = (String)command.getParams().get("waiter");
			Integer waiternumber = null;
			Waiter waiter = null;
			if (waiternumberobj != null) {
				try {
					waiternumber = Integer.parseInt(waiternumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), waiternumberobj));
					sr.setParams(new Object[] { waiternumberobj });
					return new Result[] { sr };
				}												

				waiter = (Waiter)WaiterDao.getInstance().readByNumber(appctx, waiternumber);
				if (waiter == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), waiternumberobj));
					sr.setParams(new Object[] { waiternumberobj });
					return new Result[] { sr };
				}
				
			}

			String sortordernumberobj = (String)command.getParams().get("sortorder");
			Integer sortordernumber = null;
			SortOrder so = null;
			if (sortordernumberobj != null) {
				try {
					sortordernumber = Integer.parseInt(sortordernumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), sortordernumberobj));
					sr.setParams(new Object[] { sortordernumberobj });
					return new Result[] { sr };
				}												
				
				so = (SortOrder)SortOrderDao.getInstance().readByNumber(appctx, sortordernumber);
				if (so == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), sortordernumberobj));
					sr.setParams(new Object[] { sortordernumberobj });
					return new Result[] { sr };
				}
				
			}

			String sitenumberobj = (String)command.getParams().get("site");
			Integer sitenumber = null;
			Site site = null;
			if (sitenumberobj != null) {
				try {
					sitenumber = Integer.parseInt(sitenumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), sitenumberobj));
					sr.setParams(new Object[] { sitenumberobj });
					return new Result[] { sr };
				}												

				site = (Site)SiteDao.getInstance().readByNumber(appctx, sitenumber);
				if (site == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), sitenumberobj));
					sr.setParams(new Object[] { sitenumberobj });
					return new Result[] { sr };
				}
				
			}
         
			String situationnumberobj = (String)command.getParams().get("situation");
			Integer situationnumber = null;
			Site situation = null;
			if (situationnumberobj != null) {
				try {
					situationnumber = Integer.parseInt(situationnumberobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), situationnumberobj));
					sr.setParams(new Object[] { situationnumberobj });
					return new Result[] { sr };
				}												

				situation = (Site)SiteDao.getInstance().readByNumber(appctx, situationnumber);
				if (situation == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), situationnumberobj));
					sr.setParams(new Object[] { situationnumberobj });
					return new Result[] { sr };
				}
			}

			String timeobj = (String)command.getParams().get("time");
			Integer seconds = null;
			if (timeobj != null) {
				try {
					seconds = Integer.parseInt(timeobj);
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), timeobj));
					sr.setParams(new Object[] { timeobj });
					return new Result[] { sr };
				}
			}
			
			// Built here rather than by a helper, with the same ten route columns as the monitor
			// queries but without parent routes.
			String monitorwheresql = "(TableData.monitor_bon1master_id = "+terminalId+" OR TableData.monitor_bon2master_id = "+terminalId+
					" OR TableData.monitor_bon3master_id = "+terminalId+" OR TableData.monitor_bon4master_id = "+terminalId+
					" OR TableData.monitor_bon5master_id = "+terminalId+" OR ";
			monitorwheresql += "TableData.monitor_bon1slave_id = "+terminalId+" OR TableData.monitor_bon2slave_id = "+terminalId+
					" OR TableData.monitor_bon3slave_id = "+terminalId+" OR TableData.monitor_bon4slave_id = "+terminalId+
					" OR TableData.monitor_bon5slave_id = "+terminalId+") ";

			// The table and event filters come before the article branch, so they also narrow the
			// rows after a split.
			if (tableheaderid != null) {
				monitorwheresql += "AND TableData.tableheader_id = "+tableheaderid+" ";
			}
			if (eventnumber != null) {
				monitorwheresql += "AND TableData.event_number = "+eventnumber+" ";
			}
			
			// With an article id, the update targets one line and its referencing rows; without
			// one, it targets every non-OUTZONE row that passes the other filters.
			if (tabledataid != null) {

				// Both services are needed only for the split path and are looked up by name.
				CompressionManager cm = (CompressionManager)ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
				BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
				
				//Split MainData
				
				TableData orgdatadb = TableDataDao.getInstance().read(appctx, tabledataid);
				// An id that does not resolve to a stored line fails with the article text as the
				// argument, before anything is changed.
				if (orgdatadb == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
							.getLocale(), tabledataidobj));
					sr.setParams(new Object[] { tabledataidobj });
					return new Result[] { sr };
				}
				
				// Splits one unit off a booked line so only that unit changes zone. The split
				// happens when the matched group holds more than one unit and the stored count
				// minus one is at least 1. Example: count 5 gives a new line of 1 and leaves 4 on
				// the original; count 2 gives a new line of 1 and leaves 1.
				TableData[] ts = orgdatadb.getTableHeader().getData(appctx);
				// Builds refs for the line's whole table and picks out the named id. The split is
				// attempted only when exactly one ref comes back.
				ArrayList<TableDataRefImpl> updatetds = cm.getTableDataById(appctx, ts, tabledataid, 1);

				if (updatetds != null && updatetds.size() == 1) {
					
					ArrayList<TableDataRefImpl> orgtdrefs = cm.getEqualTableData(appctx, ts, tabledataid);
					// The named line's own group decides, not the first equal line on the table.
					TableDataRefImpl orgtdref = orgtdrefs.get(0);
					// If no group's main line has the given id, the first group found is used.
					for (TableDataRefImpl x : orgtdrefs)
						if (x.getMainTableData().getId() == tabledataid.longValue()) orgtdref = x;
					
					if (orgtdref.getMainTableData().getCount() > 1) {

						long insertcount = 1;
						long updatecount = orgdatadb.getCount() - 1;
						
						if (updatecount > 0) {

							// The matched ref is cloned to become the new one-unit line. Its
							// balance is 1 times the finance type's clearing factor times the
							// price per unit; for example, factor 1 and price 4.5 give 4.5.
							TableDataRefImpl tdinsert = updatetds.get(0).clone();
						
							tdinsert.setCount(appctx, insertcount);
							tdinsert.getMainTableData().setBalance(insertcount * tdinsert.getMainTableData().getFinanceType().getClearingFactor() * tdinsert.getMainTableData().getPricePerUnit());
							
							if (tdinsert.getMainTableData() != null) {

								// Once it is stored, tabledataid points at the new line, so the
								// state change below moves only the split-off unit and rows
								// referencing it, and the original line keeps its zone.
								bm.storeBookingInternal(appctx, session, tdinsert, false, true);
								tabledataid = tdinsert.getMainTableData().getId();
							}

							// The original ref keeps count minus one; for example, 5 becomes 4. It
							// is then written back through BookingManager together with the
							// table's data array.
							updatetds.get(0).setCount(appctx, updatecount);
							bm.updateBooking(appctx, ts, updatetds.get(0));
						}
					}
				}
				// Matches the line and its direct children only, one level fewer than the monitor
				// query. OUTZONE rows are not excluded in this case, so a line already in OUTZONE
				// can still be moved.
				monitorwheresql += "AND (TableData.id = "+tabledataid+" OR TableData.reference_id = "+tabledataid+") ";
			} else {
				// Without an article id, every matching row that is not in OUTZONE is moved, so
				// lines already in OUTZONE keep that state.
				monitorwheresql += "AND TableData.monitoringstate <> 'OUTZONE'";				
			}
			if (waiter != null) {
				monitorwheresql += "AND TableData.waiter_id = "+waiter.getId() + " ";
			}
			if (so != null) {
				monitorwheresql += "AND TableData.sortorder_id = "+so.getId() + " ";
			}
			if (site != null) {
				monitorwheresql += "AND TableData.site_id = "+site.getId() + " ";
			}
			if (situation != null) {
				monitorwheresql += "AND TableData.situation_id = "+situation.getId()+" ";
			}
			if (seconds != null) {
				
				Calendar c = Calendar.getInstance();
				c.add(Calendar.SECOND, -seconds);

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				monitorwheresql += "AND TableData.monitordatetime >= '"+sdf.format(c.getTime())+"' ";				
			}

			// The rows are selected with the same filter before the state is written, because
			// the filter can test monitoringstate, which the update changes.
			String selectsql = "SELECT id FROM TableData WHERE "+monitorwheresql+";\r\n";
			
			// Each returned row holds the id as its only column. The list is used only for the
			// history inserts after the update.
			List<List<Object>> ids = appctx.getPersistencySession().executeJdbcQueryArray(selectsql);

			// The state time is the local time at this point, formatted to whole seconds.
			Calendar c = Calendar.getInstance();
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// Writes the new state and the state time to every row that matches the same filter
			// used for the id selection.
			String sql = "UPDATE TableData SET TableData.monitoringstate_datetime = '"+sdf.format(c.getTime())+"', "+
					"TableData.monitoringstate = '"+state.toString()+"' WHERE "+monitorwheresql+";\r\n";
			
			// A false result ends the call with a FAIL INVALID_INPUT result whose argument is "?",
			// and no history rows are written.
			boolean result = appctx.getPersistencySession().executeJdbcCommand(sql);
			
			if (!result) {
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
						command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
				sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx
						.getLocale(), "?"));
				sr.setParams(new Object[] { "?" });
				return new Result[] { sr };
			}
			
			// One MonitoringState row is inserted per selected id, recording the organization,
			// this terminal as the source, the new state and the line id. Each row takes its own
			// new Date(), so its time may differ slightly from the monitoringstate_datetime
			// written above. The insert's return value does not change the result.
			if (!ids.isEmpty()) {
				SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				for(int i = 0; i < ids.size(); i++) {
					// The selected id column must arrive as a Long for this cast to succeed.
					long id = (Long)ids.get(i).get(0);

					String statesql = "INSERT INTO MonitoringState (organization_id,source_id,statedatetime,state,tabledata_id) VALUES("+
							appctx.getOrganizationId()+","+terminalId+",'"+datetimeformat.format(new Date())+"','"+state.toString()+"',"+id+");";

					appctx.getPersistencySession().executeJdbcCommand(statesql);
				}
			}
			
		} else {
			// Reached when there is no session or when the session has no logged-in waiter;
			// nothing is changed in that case.
			sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
					command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_SESSION
					.getLongText(appctx.getLocale()));
			return new Result[] { sr };			
		}
		
		// A successful status change returns no data, only the MONITOR_OK result with two null
		// params.
		sr.setParams(new Object[] { null, null });
		
		return new Result[] { sr };
	}

}
