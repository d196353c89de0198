/*
 * Serves the monitoring commands for a terminal. It lists the terminals that take part in
 * monitoring, reads the booked lines routed to the session's terminal, reprints pending lines, and
 * moves lines between monitoring states. handleCommand dispatches on the command's action to one
 * of four private handlers. Three of them first require a session with a waiter, then parse the
 * same optional string parameters into numbers and looked-up entities, and return a single FAIL
 * result on the first bad value. The parsed filters feed a WHERE clause over TableData, built by
 * concatenation, which matches the ten monitor_bon master and slave columns against the terminal
 * id. Successful results carry their payload in the second slot of the parameter array and leave
 * the first slot null.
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
 * Keeps no state between calls: every method works only on the context and command it is given, so
 * one shared object serves all callers.
 */
public class MonitorCommandHandler implements CommandHandler {

  /**
   * Created eagerly when the class loads, so getInstance never returns null and needs no locking.
   */
  private static CommandHandler instance = new MonitorCommandHandler();

  /**
   * Private, so the shared instance is the only one.
   */
  private MonitorCommandHandler() {
  }

  /**
   * Returns the single shared handler; callers reach the private handlers below only through
   * handleCommand.
   */
  public static CommandHandler getInstance() {
    return instance;
  }

  /**
   * Routes by action alone; the subject is not checked here. Every branch, the fallback included,
   * returns an array of exactly one result.
   */
  public Result[] handleCommand(ApplicationContext appctx, Command command) {
    switch (command.getAction()) {
    case OPEN:
      return openMonitor(appctx, command);
    case MONITOR:
      return monitorMonitor(appctx, command);
    case PRINT:
      return printMonitor(appctx, command);
    case STATUS:
      return statusMonitor(appctx, command);
    // Any other action yields a FAIL result with UNKNOWN_OPTION. Its subject and action are fixed
    // to ORGANIZATION and UNKNOWN instead of being copied from the command, and its message is
    // built with the command id as the only argument.
    default:// unknown command
    {
      Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.ORGANIZATION, Actions.UNKNOWN);
      sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
      sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
      return new Result[] { sr };
    }
    }
  }

  /**
   * Turns a zone parameter into a monitoring state by case-insensitive match against seven fixed
   * words, so "InZone" and "inzone" both give INZONE. Null or any other text gives null, and
   * callers treat that differently: statusMonitor rejects it, while monitorMonitor treats it as no
   * state filter.
   */
  private MonitoringState getState(String monitorstateobj) {
    if (monitorstateobj != null) {
      if ("prezone".equalsIgnoreCase(monitorstateobj)) {
        return MonitoringState.PREZONE;
      } else if ("inzone".equalsIgnoreCase(monitorstateobj)) {
        return MonitoringState.INZONE;
      } else if ("calledzone".equalsIgnoreCase(monitorstateobj)) {
        return MonitoringState.CALLEDZONE;
      } else if ("workzone".equalsIgnoreCase(monitorstateobj)) {
        return MonitoringState.WORKZONE;
      } else if ("servzone".equalsIgnoreCase(monitorstateobj)) {
        return MonitoringState.SERVZONE;
      } else if ("outzone".equalsIgnoreCase(monitorstateobj)) {
        return MonitoringState.OUTZONE;
      } else if ("cancelled".equalsIgnoreCase(monitorstateobj)) {
        return MonitoringState.CANCELLED;
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Reads the TableData entities routed to the session's terminal through an HQL query and hands
   * them to the compression manager, whose reference list becomes monitorMonitor's payload.
   * Returns null when the terminal has no monitoring mode or the query gives null. The unchecked
   * warning is suppressed because list() returns an untyped List.
   */
  @SuppressWarnings("unchecked")
  private ArrayList<TableDataRefImpl> getMonitorDataByCM(ApplicationContext appctx, AmadeusSession session, MonitoringState state, Long tableheaderid, Integer eventnumber,
      Long tabledataid, Waiter waiter, SortOrder so, Site site, Site situation, Integer seconds) {
    // get actual data
    int terminalId = session.getTerminal().getId();
    // A terminal without a monitoring mode takes no part in monitoring, so nothing is queried for
    // it.
    if (session.getTerminal().getMonitoringMode() == null) {
      return null;
    }
    Terminal parent = session.getTerminal().getParent();
    // An entry matches when any of the five master or five slave monitor columns holds this
    // terminal's id. The opening parenthesis keeps the ten ORs together, so the AND filters added
    // later apply to the whole group.
    String monitorwheresql = "(monitor_bon1master_id = " + terminalId + " OR monitor_bon2master_id = " + terminalId + " OR monitor_bon3master_id = " + terminalId
        + " OR monitor_bon4master_id = " + terminalId + " OR monitor_bon5master_id = " + terminalId + " OR ";
    monitorwheresql += "monitor_bon1slave_id = " + terminalId + " OR monitor_bon2slave_id = " + terminalId + " OR monitor_bon3slave_id = " + terminalId + " OR monitor_bon4slave_id = "
        + terminalId + " OR monitor_bon5slave_id = " + terminalId;
    // When the terminal has a parent, the same ten columns are also matched against the parent's
    // id, so a child terminal also sees entries routed to its parent.
    if (parent != null) {
      monitorwheresql += " OR monitor_bon1master_id = " + parent.getId() + " OR monitor_bon2master_id = " + parent.getId() + " OR monitor_bon3master_id = " + parent.getId()
          + " OR monitor_bon4master_id = " + parent.getId() + " OR monitor_bon5master_id = " + parent.getId() + " OR ";
      monitorwheresql += "monitor_bon1slave_id = " + parent.getId() + " OR monitor_bon2slave_id = " + parent.getId() + " OR monitor_bon3slave_id = " + parent.getId()
          + " OR monitor_bon4slave_id = " + parent.getId() + " OR monitor_bon5slave_id = " + parent.getId();
    }
    // Closes the OR group. Every filter below starts with AND and ends with a space, so the
    // fragments join into one clause in any combination.
    monitorwheresql += ") ";
    // A given state selects exactly that state; without one, every state except OUTZONE is
    // returned.
    if (state != null) {
      monitorwheresql += "AND monitoringstate = '" + state.toString() + "' ";
    } else {
      monitorwheresql += "AND monitoringstate <> 'OUTZONE' ";
    }
    if (tableheaderid != null) {
      monitorwheresql += "AND tableheader_id = " + tableheaderid + " ";
    }
    if (eventnumber != null) {
      monitorwheresql += "AND event_number = " + eventnumber + " ";
    }
    if (tabledataid != null) {
      // Matches the entry itself, entries that reference it, and entries that reference one of
      // those, which covers two levels of references. For example, with entry 10, entry 11
      // referencing 10 and entry 12 referencing 11, an article filter of 10 returns all three.
      monitorwheresql += "AND (id = " + tabledataid + " OR reference_id = " + tabledataid + " OR reference_id IN (SELECT id FROM TableData WHERE organization_id = "
          + appctx.getOrganizationId() + " AND reference_id = " + tabledataid + ")) ";
    }
    if (waiter != null) {
      monitorwheresql += "AND waiter_id = " + waiter.getId() + " ";
    }
    if (so != null) {
      monitorwheresql += "AND sortorder_id = " + so.getId() + " ";
    }
    if (site != null) {
      monitorwheresql += "AND site_id = " + site.getId() + " ";
    }
    if (situation != null) {
      monitorwheresql += "AND situation_id = " + situation.getId() + " ";
    }
    // Keeps entries whose monitordatetime lies within the last given number of seconds of local
    // time. For example, seconds 300 at 12:10:00 gives the lower bound 12:05:00 on the same day; a
    // negative value moves the bound into the future.
    if (seconds != null) {
      Calendar c = Calendar.getInstance();
      c.add(Calendar.SECOND, -seconds);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      monitorwheresql += "AND monitordatetime >= '" + sdf.format(c.getTime()) + "' ";
    }
    // The organization condition comes first, so every match is limited to the caller's
    // organization. Caching is switched off for this query, so each poll reads the rows from the
    // database.
    List<TableData> tabledata = appctx.getPersistencySession().createQuery("FROM TableData WHERE organization_id = " + appctx.getOrganizationId() + " AND " + monitorwheresql)
        .setCacheable(false).setCacheMode(CacheMode.IGNORE).list();
    // A null list yields null rather than an empty reference list; an empty list still goes
    // through the compression manager.
    if (tabledata == null) {
      return null;
    }
    // The compression manager is fetched from the application controller on each call and receives
    // the entities as an array; its TableDataRefImpl list is what reaches the client.
    CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
    return cm.getCompressedTableDataRefListForMonitoring(appctx, tabledata.toArray(new TableData[tabledata.size()]));
  }

  /**
   * Reads monitor rows with plain SQL in one of two shapes, chosen by monitor_cmd. When it is
   * true, the query joins each entry with its header, guest check number, waiter, team, article,
   * price level, sort order, site, situation and finance type, and appends terminal and timing
   * values to each row. When it is false, the query returns only (tableheader_id, id) pairs for
   * entries still waiting to be printed, which is what printMonitor consumes. Returns null when
   * the terminal has no monitoring mode.
   */
  private List<List<Object>> getMonitorData(ApplicationContext appctx, AmadeusSession session, MonitoringState state, Long tableheaderid, Integer eventnumber, Long tabledataid,
      Waiter waiter, SortOrder so, Site site, Site situation, Integer seconds, boolean monitor_cmd) {
    // get actual data
    int terminalId = session.getTerminal().getId();
    // Number, name and mode are read up front because they are copied into every row of the full
    // query.
    int terminalnumber = session.getTerminal().getNumber();
    String terminalname = session.getTerminal().getName();
    if (session.getTerminal().getMonitoringMode() == null) {
      return null;
    }
    // Read only after the null check above, since calling toString on a missing mode would throw.
    String terminalmode = session.getTerminal().getMonitoringMode().toString();
    Terminal parent = session.getTerminal().getParent();
    String monitorwheresql = "(TableData.monitor_bon1master_id = " + terminalId + " OR TableData.monitor_bon2master_id = " + terminalId + " OR TableData.monitor_bon3master_id = "
        + terminalId + " OR TableData.monitor_bon4master_id = " + terminalId + " OR TableData.monitor_bon5master_id = " + terminalId + " OR ";
    monitorwheresql += "TableData.monitor_bon1slave_id = " + terminalId + " OR TableData.monitor_bon2slave_id = " + terminalId + " OR TableData.monitor_bon3slave_id = " + terminalId
        + " OR TableData.monitor_bon4slave_id = " + terminalId + " OR TableData.monitor_bon5slave_id = " + terminalId;
    // Entries routed to the parent are included only for the full query; the print path looks only
    // at this terminal's own columns.
    if (monitor_cmd && parent != null) {
      monitorwheresql += " OR TableData.monitor_bon1master_id = " + parent.getId() + " OR TableData.monitor_bon2master_id = " + parent.getId() + " OR TableData.monitor_bon3master_id = "
          + parent.getId() + " OR TableData.monitor_bon4master_id = " + parent.getId() + " OR TableData.monitor_bon5master_id = " + parent.getId() + " OR ";
      monitorwheresql += "TableData.monitor_bon1slave_id = " + parent.getId() + " OR TableData.monitor_bon2slave_id = " + parent.getId() + " OR TableData.monitor_bon3slave_id = "
          + parent.getId() + " OR TableData.monitor_bon4slave_id = " + parent.getId() + " OR TableData.monitor_bon5slave_id = " + parent.getId();
    }
    monitorwheresql += ") ";
    // With monitor_cmd false and no state, no state filter is added here; the OUTZONE exclusion
    // for that case is decided together with the article filter below.
    if (state != null) {
      monitorwheresql += "AND TableData.monitoringstate = '" + state.toString() + "' ";
    } else if (monitor_cmd) {
      monitorwheresql += "AND TableData.monitoringstate <> 'OUTZONE' ";
    }
    if (tableheaderid != null) {
      monitorwheresql += "AND TableData.tableheader_id = " + tableheaderid + " ";
    }
    if (eventnumber != null) {
      monitorwheresql += "AND TableData.event_number = " + eventnumber + " ";
    }
    // Same two-level reference match as in getMonitorDataByCM, with the column names left
    // unqualified.
    if (tabledataid != null) {
      monitorwheresql += "AND (id = " + tabledataid + " OR reference_id = " + tabledataid + " OR reference_id IN (SELECT id FROM TableData WHERE organization_id = "
          + appctx.getOrganizationId() + " AND reference_id = " + tabledataid + ")) ";
    } else if (!monitor_cmd) {
      // On the print path, OUTZONE entries are skipped unless a specific entry was named. In that
      // case the entry and its references are printed whatever their state.
      monitorwheresql += "AND TableData.monitoringstate <> 'OUTZONE' ";
    }
    if (waiter != null) {
      monitorwheresql += "AND TableData.waiter_id = " + waiter.getId() + " ";
    }
    if (so != null) {
      monitorwheresql += "AND TableData.sortorder_id = " + so.getId() + " ";
    }
    if (site != null) {
      monitorwheresql += "AND TableData.site_id = " + site.getId() + " ";
    }
    if (situation != null) {
      monitorwheresql += "AND TableData.situation_id = " + situation.getId() + " ";
    }
    // Same seconds window as in getMonitorDataByCM, applied to the qualified column.
    if (seconds != null) {
      Calendar c = Calendar.getInstance();
      c.add(Calendar.SECOND, -seconds);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      monitorwheresql += "AND TableData.monitordatetime >= '" + sdf.format(c.getTime()) + "' ";
    }

    String sql;
    if (monitor_cmd) {
      // Column order matters: the loop below reads article_id, menucard_id and situation_id at
      // positions 9, 10 and 11, so adding or moving a column before them breaks those casts.
      // WaiterTeams is the only LEFT JOIN, so an entry keeps its row without a team. Any missing
      // header, guest check number, waiter, article, price level, sort order, site, situation or
      // finance type drops the entry. Sites is joined twice under two aliases, once for the site
      // and once for the situation.
      sql = "SELECT TableHeaders.table_number, FloatingGuestCheckNumbers.number, FloatingGuestCheckNumbers.name, TableHeaders.document, " +
          "Waiters.number, Waiters.name, WaiterTeams.number, WaiterTeams.name, TableHeaders.debitor_text, " +
          "TableData.article_id, TableData.menucard_id, TableData.situation_id, " +
          "SalesArticles.number, SalesArticles.name, SalesArticles.name2, SalesArticles.name3, SalesArticles.name4, SalesArticles.name5, " +
          "TableHeaders.id, TableData.id, TableData.event_number, TableData.reference_id, TableData.bookdatetime, TableData.monitoringstate, " +
          "TableData.monitoringstate_datetime, TableData.price_per_unit, TableData.count, TableData.amount, TableData.balance, TableData.printed, " +
          "TableData.print_onhold, TableData.signature, TableData.addinfo, " +
          "TableData.monitor_bon1master_id, TableData.monitor_bon2master_id, TableData.monitor_bon3master_id, " +
          "TableData.monitor_bon4master_id, TableData.monitor_bon5master_id, TableData.monitor_bon1slave_id, TableData.monitor_bon2slave_id, " +
          "TableData.monitor_bon3slave_id, TableData.monitor_bon4slave_id, TableData.monitor_bon5slave_id, " +
          "PriceLevels.number, PriceLevels.name, SortOrders.number, SortOrders.name, site_site.number, site_site.name, situation_site.number, " +
          "situation_site.name, FinanceTypes.number, FinanceTypes.name " +
          "FROM TableData " +
          "JOIN TableHeaders ON TableData.organization_id = TableHeaders.organization_id AND TableData.tableheader_id = TableHeaders.id " +
          "JOIN FloatingGuestCheckNumbers ON TableHeaders.organization_id = FloatingGuestCheckNumbers.organization_id AND TableHeaders.floatingguestchecknumber_id = FloatingGuestCheckNumbers.id " +
          "JOIN Waiters ON TableHeaders.organization_id = Waiters.organization_id AND TableHeaders.waiter_id = Waiters.id " +
          "LEFT JOIN WaiterTeams ON TableHeaders.organization_id = WaiterTeams.organization_id AND TableHeaders.waiterteam_id = WaiterTeams.id " +
          "JOIN SalesArticles ON TableData.organization_id = SalesArticles.organization_id AND TableData.article_id = SalesArticles.id " +
          "JOIN PriceLevels ON TableData.organization_id = PriceLevels.organization_id AND TableData.pricelevel_id = PriceLevels.id " +
          "JOIN SortOrders ON TableData.organization_id = SortOrders.organization_id AND TableData.sortorder_id = SortOrders.id " +
          "JOIN Sites AS site_site ON TableData.organization_id = site_site.organization_id AND TableData.site_id = site_site.id " +
          "JOIN Sites AS situation_site ON TableData.organization_id = situation_site.organization_id AND TableData.situation_id = situation_site.id " +
          "JOIN FinanceTypes ON TableData.organization_id = FinanceTypes.organization_id AND TableData.financetype_id = FinanceTypes.id " +
          "WHERE TableData.organization_id = " + appctx.getOrganizationId() + " AND TableData.printed = 'Y' AND TableData.print_onhold = 'N' AND " + monitorwheresql +
          " ORDER BY FloatingGuestCheckNumbers.id, TableHeaders.table_number, TableData.id";
    } else {
      // On the print path an entry must be printed, not on hold, and have no print_at.
      // printMonitor sets print_at after printing, so each entry is picked up only once.
      sql = "SELECT TableData.tableheader_id, TableData.id "
          + "FROM TableData WHERE TableData.organization_id = " + appctx.getOrganizationId() + " AND TableData.printed = 'Y' AND TableData.print_onhold = 'N' AND TableData.print_at IS NULL AND " + monitorwheresql;
    }
    // Each row comes back as a list of column values in SELECT order, and the full query's rows
    // are extended in place below.
    List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(sql);

    // append terminal, parent terminal and article timing info to each row
    if (monitor_cmd && data != null) {
      // Appends eight values after the 53 selected columns, at positions 53 to 60. These are this
      // terminal's id, number, name and mode, followed by the parent's id, number, name and mode,
      // or four nulls when there is no parent.
      for (List<Object> row : data) {
        row.add(terminalId);
        row.add(terminalnumber);
        row.add(terminalname);
        row.add(terminalmode);
        row.add(parent != null ? parent.getId() : null);
        row.add(parent != null ? parent.getNumber() : null);
        row.add(parent != null ? parent.getName() : null);
        row.add(parent != null ? parent.getMonitoringMode().toString() : null);
        // These casts expect the JDBC layer to deliver the three id columns as Integer; a null in
        // any of them throws on unboxing.
        int articleid = (Integer)row.get(9);
        int menucardid = (Integer)row.get(10);
        int situationid = (Integer)row.get(11);
        // The article is read again for every row, and its price is resolved for this session,
        // menu card and situation.
        SalesArticle article = (SalesArticle)SalesArticleDao.getInstance().read(appctx, articleid);
        SalesArticlePrice price = article.getPriceWithFallback(session, menucardid, situationid);
        // Timing values are appended only when a price is found. Rows without one end at position
        // 60, while the others carry preparation time, bon delay and controlling time at 61, 62
        // and 63, so readers must check the row length.
        if(price !=null){
            row.add(price.getPreparationTime());
            row.add(price.getBonDelay());
            row.add(price.getControllingTime());
        }
      }
    }
    return data;
  }

  /**
   * Lists every terminal of the organization that has a monitoring mode, together with its
   * parent's number, name and active flag through a self join. A terminal without a parent keeps
   * its row, with nulls in those three columns. Unlike the other handlers it needs no session, and
   * it returns a SUCCESS result.
   */
  private Result[] openMonitor(ApplicationContext appctx, Command command) {
    SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    sr.setAmadeusCode(CodeDefinition.MONITOR_OK.toString());
    sr.setAmadeusMessage(CodeDefinition.MONITOR_OK.getLongText(appctx.getLocale(), new Object[] {}));
    List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(
        "SELECT Terminals.number, Terminals.name, Terminals.is_active, Terminals.serial_number, Terminals.monitoring_mode, Parents.number, Parents.name, "
            + "Parents.is_active FROM Terminals LEFT JOIN Terminals Parents ON Terminals.organization_id = "
            + "Parents.organization_id AND Terminals.parent_id = Parents.id WHERE Terminals.organization_id = " + appctx.getOrganizationId() + " AND Terminals.monitoring_mode IS NOT NULL");
    // Slot 1 carries the raw rows in this column order: number, name, is_active, serial_number,
    // monitoring_mode, then the parent's number, name and is_active.
    sr.setParams(new Object[] { null, data });

    return new Result[] { sr };
  }

  /**
   * Answers a monitor poll: it checks the session and every optional filter, then returns the
   * matching entries as references from getMonitorDataByCM. Filters are checked in a fixed order
   * (zone, table, event, article, waiter, sort order, site, situation, time), and the first bad
   * one ends the call.
   */
  private Result[] monitorMonitor(ApplicationContext appctx, Command command) {
    // The success result is built first and is replaced by a failure result on any early return.
    SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    sr.setAmadeusCode(CodeDefinition.MONITOR_OK.toString());
    sr.setAmadeusMessage(CodeDefinition.MONITOR_OK.getLongText(appctx.getLocale(), new Object[] {}));
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    // Both a session object and a waiter on it are required; the terminal used for routing comes
    // from the same session.
    if (session == null || session.getWaiter() == null) {
      sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_SESSION.toString());
      sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_SESSION.getLongText(appctx.getLocale(), new Object[] {}));
      return new Result[] { sr };
    }
    // An unknown zone word is not rejected here. getState gives null, and the query then returns
    // every state except OUTZONE.
    String stateobj = (String) command.getParams().get("zone");
    MonitoringState state = getState(stateobj);

    // The table parameter is a table header id parsed as a long; when it is absent, no table
    // filter is applied.
    String tableheaderidobj = (String) command.getParams().get("table");
    Long tableheaderid = null;
    if (tableheaderidobj != null) {
      try {
        tableheaderid = Long.parseLong(tableheaderidobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { tableheaderidobj }));
        // Failure results carry the offending text in their parameters instead of the two-slot
        // payload used on success.
        sr.setParams(new Object[] { tableheaderidobj });
        return new Result[] { sr };
      }
    }

    // Event numbers are parsed as int, so values outside the int range also fail here.
    String eventnumberobj = (String) command.getParams().get("event");
    Integer eventnumber = null;
    if (eventnumberobj != null) {
      try {
        eventnumber = Integer.parseInt(eventnumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { eventnumberobj }));
        sr.setParams(new Object[] { eventnumberobj });
        return new Result[] { sr };
      }
    }

    // The article parameter holds a TableData id, not an article number.
    String tabledataidobj = (String) command.getParams().get("article");
    Long tabledataid = null;
    if (tabledataidobj != null) {
      try {
        tabledataid = Long.parseLong(tabledataidobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { tabledataidobj }));
        sr.setParams(new Object[] { tabledataidobj });
        return new Result[] { sr };
      }
    }

    // Waiter, sort order, site and situation are given by number and must exist. After parsing,
    // each one is read by number, and an unknown number fails the same way as bad text.
    String waiternumberobj = (String) command.getParams().get("waiter");
    Integer waiternumber = null;
    Waiter waiter = null;
    if (waiternumberobj != null) {
      try {
        waiternumber = Integer.parseInt(waiternumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { waiternumberobj }));
        sr.setParams(new Object[] { waiternumberobj });
        return new Result[] { sr };
      }
      // The filter later uses the waiter's id, not the number the client sent.
      waiter = (Waiter) WaiterDao.getInstance().readByNumber(appctx, waiternumber);
      if (waiter == null) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { waiternumberobj }));
        sr.setParams(new Object[] { waiternumberobj });
        return new Result[] { sr };
      }
    }

    String sortordernumberobj = (String) command.getParams().get("sortorder");
    Integer sortordernumber = null;
    SortOrder so = null;
    if (sortordernumberobj != null) {
      try {
        sortordernumber = Integer.parseInt(sortordernumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sortordernumberobj }));
        sr.setParams(new Object[] { sortordernumberobj });
        return new Result[] { sr };
      }
      // Sort orders are looked up by number in the same way as waiters.
      so = (SortOrder) SortOrderDao.getInstance().readByNumber(appctx, sortordernumber);
      if (so == null) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sortordernumberobj }));
        sr.setParams(new Object[] { sortordernumberobj });
        return new Result[] { sr };
      }
    }

    String sitenumberobj = (String) command.getParams().get("site");
    Integer sitenumber = null;
    Site site = null;
    if (sitenumberobj != null) {
      try {
        sitenumber = Integer.parseInt(sitenumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sitenumberobj }));
        sr.setParams(new Object[] { sitenumberobj });
        return new Result[] { sr };
      }
      // An unknown site number fails here, so the site filter never runs with a null site.
      site = (Site) SiteDao.getInstance().readByNumber(appctx, sitenumber);
      if (site == null) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sitenumberobj }));
        sr.setParams(new Object[] { sitenumberobj });
        return new Result[] { sr };
      }
    }

    // The situation is another Site, read through the same DAO as the site parameter but matched
    // against the situation_id column.
    String situationnumberobj = (String) command.getParams().get("situation");
    Integer situationnumber = null;
    Site situation = null;
    if (situationnumberobj != null) {
      try {
        situationnumber = Integer.parseInt(situationnumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { situationnumberobj }));
        sr.setParams(new Object[] { situationnumberobj });
        return new Result[] { sr };
      }
      situation = (Site) SiteDao.getInstance().readByNumber(appctx, situationnumber);
      if (situation == null) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { situationnumberobj }));
        sr.setParams(new Object[] { situationnumberobj });
        return new Result[] { sr };
      }
    }

    // The time parameter counts seconds back from now; see getMonitorDataByCM for how the window
    // is built.
    String timeobj = (String) command.getParams().get("time");
    Integer seconds = null;
    if (timeobj != null) {
      try {
        // Seconds are parsed as int; 0 gives a window that starts at the current second.
        seconds = Integer.parseInt(timeobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { timeobj }));
        sr.setParams(new Object[] { timeobj });
        return new Result[] { sr };
      }
    }

    // The list may be null when the terminal has no monitoring mode; the result stays SUCCESS and
    // carries that null in slot 1.
    List<TableDataRefImpl> tdrefs = getMonitorDataByCM(appctx, session, state, tableheaderid, eventnumber, tabledataid, waiter, so, site, situation, seconds);

    // prepare data
    sr.setParams(new Object[] { null, tdrefs });
    return new Result[] { sr };
  }

  /**
   * Prints, table by table, the entries routed to this terminal that are printed, not on hold and
   * not yet stamped with print_at, then stamps them so the next call skips them. It takes the same
   * filters as monitorMonitor except the zone, which is always left unset.
   */
  private Result[] printMonitor(ApplicationContext appctx, Command command) {
    SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    sr.setAmadeusCode(CodeDefinition.MONITOR_OK.toString());
    sr.setAmadeusMessage(CodeDefinition.MONITOR_OK.getLongText(appctx.getLocale(), new Object[] {}));
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    // Same session rule as the other handlers; without a session and a waiter, nothing is printed.
    if (session == null || session.getWaiter() == null) {
      sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_SESSION.toString());
      sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_SESSION.getLongText(appctx.getLocale(), new Object[] {}));
      return new Result[] { sr };
    }

    // Parameter parsing mirrors monitorMonitor step for step and produces the same failure
    // results.
    String tableheaderidobj = (String) command.getParams().get("table");
    Long tableheaderid = null;
    if (tableheaderidobj != null) {
      try {
        tableheaderid = Long.parseLong(tableheaderidobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { tableheaderidobj }));
        sr.setParams(new Object[] { tableheaderidobj });
        return new Result[] { sr };
      }
    }

    String eventnumberobj = (String) command.getParams().get("event");
    Integer eventnumber = null;
    if (eventnumberobj != null) {
      try {
        eventnumber = Integer.parseInt(eventnumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { eventnumberobj }));
        sr.setParams(new Object[] { eventnumberobj });
        return new Result[] { sr };
      }
    }

    String tabledataidobj = (String) command.getParams().get("article");
    Long tabledataid = null;
    if (tabledataidobj != null) {
      try {
        tabledataid = Long.parseLong(tabledataidobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { tabledataidobj }));
        sr.setParams(new Object[] { tabledataidobj });
        return new Result[] { sr };
      }
    }

    String waiternumberobj = (String) command.getParams().get("waiter");
    Integer waiternumber = null;
    Waiter waiter = null;
    if (waiternumberobj != null) {
      try {
        waiternumber = Integer.parseInt(waiternumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { waiternumberobj }));
        sr.setParams(new Object[] { waiternumberobj });
        return new Result[] { sr };
      }
      // An unknown waiter number stops the call before any entry is printed or stamped.
      waiter = (Waiter) WaiterDao.getInstance().readByNumber(appctx, waiternumber);
      if (waiter == null) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { waiternumberobj }));
        sr.setParams(new Object[] { waiternumberobj });
        return new Result[] { sr };
      }
    }

    String sortordernumberobj = (String) command.getParams().get("sortorder");
    Integer sortordernumber = null;
    SortOrder so = null;
    if (sortordernumberobj != null) {
      try {
        sortordernumber = Integer.parseInt(sortordernumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sortordernumberobj }));
        sr.setParams(new Object[] { sortordernumberobj });
        return new Result[] { sr };
      }
      so = (SortOrder) SortOrderDao.getInstance().readByNumber(appctx, sortordernumber);
      if (so == null) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sortordernumberobj }));
        sr.setParams(new Object[] { sortordernumberobj });
        return new Result[] { sr };
      }
    }

    String sitenumberobj = (String) command.getParams().get("site");
    Integer sitenumber = null;
    Site site = null;
    if (sitenumberobj != null) {
      try {
        sitenumber = Integer.parseInt(sitenumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sitenumberobj }));
        sr.setParams(new Object[] { sitenumberobj });
        return new Result[] { sr };
      }
      site = (Site) SiteDao.getInstance().readByNumber(appctx, sitenumber);
      if (site == null) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sitenumberobj }));
        sr.setParams(new Object[] { sitenumberobj });
        return new Result[] { sr };
      }
    }

    String situationnumberobj = (String) command.getParams().get("situation");
    Integer situationnumber = null;
    Site situation = null;
    if (situationnumberobj != null) {
      try {
        situationnumber = Integer.parseInt(situationnumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { situationnumberobj }));
        sr.setParams(new Object[] { situationnumberobj });
        return new Result[] { sr };
      }
      situation = (Site) SiteDao.getInstance().readByNumber(appctx, situationnumber);
      if (situation == null) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { situationnumberobj }));
        sr.setParams(new Object[] { situationnumberobj });
        return new Result[] { sr };
      }
    }

    // The seconds value limits printing to entries whose monitordatetime falls inside that window.
    String timeobj = (String) command.getParams().get("time");
    Integer seconds = null;
    if (timeobj != null) {
      try {
        seconds = Integer.parseInt(timeobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { timeobj }));
        sr.setParams(new Object[] { timeobj });
        return new Result[] { sr };
      }
    }

    // get actual data
    List<List<Object>> data = getMonitorData(appctx, session, null, tableheaderid, eventnumber, tabledataid, waiter, so, site, situation, seconds, false);

    // prepare data
    if (data != null) {
      // Groups entry ids by table header id and drops duplicates. For example, rows (7,101),
      // (7,102), (9,201) and (7,101) give {7=[101,102], 9=[201]}. A HashMap is used, so tables are
      // printed in no defined order.
      Map<Long, ArrayList<Long>> tabledata = new HashMap<Long, ArrayList<Long>>();
      for (List<Object> row : data) {
        // These casts expect both columns to arrive as Long from the JDBC layer.
        Long tableid = (Long) row.get(0);
        Long dataid = (Long) row.get(1);
        if (tabledata.containsKey(tableid)) {
          // The contains check keeps each id once per table, even when the same entry appears in
          // several rows.
          if (!tabledata.get(tableid).contains(dataid)) {
            tabledata.get(tableid).add(dataid);
          }
        } else {
          ArrayList<Long> idlist = new ArrayList<Long>();
          idlist.add(dataid);
          tabledata.put(tableid, idlist);
        }
      }
      // Both services come from the application controller. The booking manager supplies getTable
      // and printTableDataRef, and the compression manager builds the references.
      BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
      CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
      // Collects the ids of every table that was found, across all tables, for the single UPDATE
      // after the loop.
      String ids = "";
      // For each table, the ids feed both a per-table IN list for loading and the global list for
      // stamping.
      for (Map.Entry<Long, ArrayList<Long>> entry : tabledata.entrySet()) {
        tableheaderid = entry.getKey();
        // When a header cannot be read, its entries are skipped entirely. They are neither printed
        // nor added to ids, so their print_at stays null and a later print picks them up again.
        TableHeader table = bm.getTable(appctx, tableheaderid);
        if (table != null) {
          String tableDataIds = "";
          for (Long id : entry.getValue()) {
            tableDataIds += id + ",";
            ids += id + ",";
          }
          // Strips the trailing comma, so [101,102] becomes "101,102". Each list holds at least
          // one id, so the string is never empty here.
          if (tableDataIds.length() > 0) {
            tableDataIds = tableDataIds.substring(0, tableDataIds.length() - 1);
          }
          // Loads the entities with HQL, with the organization bound as a named parameter and
          // caching switched off as in getMonitorDataByCM.
          @SuppressWarnings("unchecked")
          List<TableData> datalist = (List<TableData>) appctx.getPersistencySession()
              .createQuery("from TableData where organization_id = :organizationId and id IN(" + tableDataIds + ")")
              .setParameter("organizationId", appctx.getOrganization().getId()).setCacheable(false).setCacheMode(CacheMode.IGNORE)
              .list();
          if (datalist != null) {
            // Converted to an array because both the loop and the compression manager work on
            // TableData[].
            TableData[] dataarray = datalist.toArray(new TableData[datalist.size()]);
            for (TableData td : dataarray) {
              td.setPrinted(false);// print also reprint-orders
            }
            // Printing runs once per table, with that table's header and only its selected
            // entries, and with the last flag of printTableDataRef set to true.
            ArrayList<TableDataRefImpl> dataref = cm.getAllTableDataRef(appctx, dataarray);
            bm.printTableDataRef(appctx, session, table, dataref, true);
          }
        }
      }
      // The stamp runs only when at least one entry was printed. It sets print_at, which the print
      // query tests with IS NULL, to the current local time, and writes printed Y and print_onhold
      // N for the same ids. For example, ids "101,102,201" end the statement with id
      // IN(101,102,201).
      if (ids.length() > 0) {
        ids = ids.substring(0, ids.length() - 1);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sql = "UPDATE TableData SET print_at = '" + sdf.format(c.getTime()) + "', printed = 'Y', print_onhold = 'N' " + "WHERE organization_id = " + appctx.getOrganizationId()
            + " AND id IN(" + ids + ");\r\n";
        appctx.getPersistencySession().executeJdbcCommand(sql);
      }
    }
    // Printing returns no payload; both slots are null.
    sr.setParams(new Object[] { null, null });
    return new Result[] { sr };
  }

  /**
   * Moves entries routed to this terminal into the requested zone, stamps the time of the change,
   * and logs one MonitoringState row for each moved entry. When an article id is given and its
   * group holds more than one unit, one unit is first split off into a new booking, so that only
   * that single unit changes zone.
   */
  private Result[] statusMonitor(ApplicationContext appctx, Command command) {
    SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
    sr.setAmadeusCode(CodeDefinition.MONITOR_OK.toString());
    sr.setAmadeusMessage(CodeDefinition.MONITOR_OK.getLongText(appctx.getLocale(), new Object[] {}));
    // Same session rule as the other handlers: a session and a waiter are required before anything
    // changes.
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    if (session == null || session.getWaiter() == null) {
      sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
      sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_SESSION.toString());
      sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_SESSION.getLongText(appctx.getLocale(), new Object[] {}));
      return new Result[] { sr };
    }

    // The terminal id serves both as the routing filter and as the source_id of the log rows.
    int terminalId = session.getTerminal().getId();

    String stateobj = (String) command.getParams().get("zone");
    // The zone is mandatory here: null or an unknown word fails with INVALID_INPUT before any
    // other parameter is read.
    MonitoringState state = getState(stateobj);
    if (state == null) {
      sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
      sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
      sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { stateobj }));
      sr.setParams(new Object[] { stateobj });
      return new Result[] { sr };
    }

    // The remaining parameters parse exactly as in monitorMonitor.
    String tableheaderidobj = (String) command.getParams().get("table");
    Long tableheaderid = null;
    if (tableheaderidobj != null) {
      try {
        tableheaderid = Long.parseLong(tableheaderidobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { tableheaderidobj }));
        sr.setParams(new Object[] { tableheaderidobj });
        return new Result[] { sr };
      }
    }

    String eventnumberobj = (String) command.getParams().get("event");
    Integer eventnumber = null;
    if (eventnumberobj != null) {
      try {
        eventnumber = Integer.parseInt(eventnumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { eventnumberobj }));
        sr.setParams(new Object[] { eventnumberobj });
        return new Result[] { sr };
      }
    }

    // The article id is only parsed here; whether the entry exists is checked later, after the
    // table and event filters are already in the clause.
    String tabledataidobj = (String) command.getParams().get("article");
    Long tabledataid = null;
    if (tabledataidobj != null) {
      try {
        tabledataid = Long.parseLong(tabledataidobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { tabledataidobj }));
        sr.setParams(new Object[] { tabledataidobj });
        return new Result[] { sr };
      }
    }

    String waiternumberobj = (String) command.getParams().get("waiter");
    Integer waiternumber = null;
    Waiter waiter = null;
    if (waiternumberobj != null) {
      try {
        waiternumber = Integer.parseInt(waiternumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { waiternumberobj }));
        sr.setParams(new Object[] { waiternumberobj });
        return new Result[] { sr };
      }
      waiter = (Waiter) WaiterDao.getInstance().readByNumber(appctx, waiternumber);
      if (waiter == null) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { waiternumberobj }));
        sr.setParams(new Object[] { waiternumberobj });
        return new Result[] { sr };
      }
    }

    String sortordernumberobj = (String) command.getParams().get("sortorder");
    Integer sortordernumber = null;
    SortOrder so = null;
    if (sortordernumberobj != null) {
      try {
        sortordernumber = Integer.parseInt(sortordernumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sortordernumberobj }));
        sr.setParams(new Object[] { sortordernumberobj });
        return new Result[] { sr };
      }
      so = (SortOrder) SortOrderDao.getInstance().readByNumber(appctx, sortordernumber);
      if (so == null) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sortordernumberobj }));
        sr.setParams(new Object[] { sortordernumberobj });
        return new Result[] { sr };
      }
    }

    String sitenumberobj = (String) command.getParams().get("site");
    Integer sitenumber = null;
    Site site = null;
    if (sitenumberobj != null) {
      try {
        sitenumber = Integer.parseInt(sitenumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sitenumberobj }));
        sr.setParams(new Object[] { sitenumberobj });
        return new Result[] { sr };
      }
      site = (Site) SiteDao.getInstance().readByNumber(appctx, sitenumber);
      if (site == null) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sitenumberobj }));
        sr.setParams(new Object[] { sitenumberobj });
        return new Result[] { sr };
      }
    }

    String situationnumberobj = (String) command.getParams().get("situation");
    Integer situationnumber = null;
    Site situation = null;
    if (situationnumberobj != null) {
      try {
        situationnumber = Integer.parseInt(situationnumberobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { situationnumberobj }));
        sr.setParams(new Object[] { situationnumberobj });
        return new Result[] { sr };
      }
      situation = (Site) SiteDao.getInstance().readByNumber(appctx, situationnumber);
      if (situation == null) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { situationnumberobj }));
        sr.setParams(new Object[] { situationnumberobj });
        return new Result[] { sr };
      }
    }

    String timeobj = (String) command.getParams().get("time");
    Integer seconds = null;
    if (timeobj != null) {
      try {
        seconds = Integer.parseInt(timeobj);
      } catch (NumberFormatException ex) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { timeobj }));
        sr.setParams(new Object[] { timeobj });
        return new Result[] { sr };
      }
    }

    // The routing group holds only this terminal's ten monitor columns and is closed at once; no
    // parent ids are added, unlike the read paths.
    String monitorwheresql = "(TableData.monitor_bon1master_id = " + terminalId + " OR TableData.monitor_bon2master_id = " + terminalId + " OR TableData.monitor_bon3master_id = "
        + terminalId + " OR TableData.monitor_bon4master_id = " + terminalId + " OR TableData.monitor_bon5master_id = " + terminalId + " OR ";
    monitorwheresql += "TableData.monitor_bon1slave_id = " + terminalId + " OR TableData.monitor_bon2slave_id = " + terminalId + " OR TableData.monitor_bon3slave_id = " + terminalId
        + " OR TableData.monitor_bon4slave_id = " + terminalId + " OR TableData.monitor_bon5slave_id = " + terminalId + ") ";
    if (tableheaderid != null) {
      monitorwheresql += "AND TableData.tableheader_id = " + tableheaderid + " ";
    }
    if (eventnumber != null) {
      monitorwheresql += "AND TableData.event_number = " + eventnumber + " ";
    }
    // With an article id, the state change targets one entry and the entries that reference it.
    // OUTZONE entries are not excluded in this case, so a named entry can leave OUTZONE again.
    if (tabledataid != null) {
      CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
      BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
      // The id must name an existing entry; otherwise nothing is split or updated.
      TableData orgdatadb = TableDataDao.getInstance().read(appctx, tabledataid);
      if (orgdatadb == null) {
        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
        sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { tabledataidobj }));
        sr.setParams(new Object[] { tabledataidobj });
        return new Result[] { sr };
      }
      // All entries of the entry's table are loaded, because the compression manager looks up the
      // entry and its equal entries among them.
      TableData[] ts = orgdatadb.getTableHeader().getData(appctx);
      // The split is considered only when exactly one reference comes back for this id. With none
      // or several, the clause below simply uses the given id.
      ArrayList<TableDataRefImpl> updatetds = cm.getTableDataById(appctx, ts, tabledataid, 1L);
      if (updatetds != null && updatetds.size() == 1) {
        // orgtdrefs must hold at least one element, because get(0) is read without a check.
        ArrayList<TableDataRefImpl> orgtdrefs = cm.getEqualTableData(appctx, ts, tabledataid);
        // The named entry's own group decides, not the first equal entry on the table.
        TableDataRefImpl orgtdref = orgtdrefs.get(0);
        // Compares against the primitive value, so the test is on the id number and not on Long
        // object identity.
        for (TableDataRefImpl x : orgtdrefs)
          if (x.getMainTableData().getId() == tabledataid.longValue()) orgtdref = x;
        // Splitting happens when the remaining quantity (count minus one) is at least 1, that
        // is, for counts of 2 or more. For example, count 5 gives a new booking of 1 and leaves
        // the original at 4. With count 2 the original is left at 1.
        if (orgtdref.getMainTableData().getCount() > 1) {
          long insertcount = 1;
          // The remaining count is taken from the stored entry, not from the group chosen above.
          long updatecount = orgdatadb.getCount() - 1;
          // A stored count of 1 or less leaves no remainder, so in that case nothing is split even
          // when the group count is above one.
          if (updatecount > 0) {
            // The new booking is a clone of the found reference with its count set to one. Its
            // balance is recomputed as count times clearing factor times unit price, for example 1
            // * 1 * 4.5 = 4.5.
            TableDataRefImpl tdinsert = updatetds.get(0).clone();
            tdinsert.setCount(appctx, insertcount);
            tdinsert.getMainTableData().setBalance((insertcount * tdinsert.getMainTableData().getFinanceType().getClearingFactor() * tdinsert.getMainTableData().getPricePerUnit()));
            if (tdinsert.getMainTableData() != null) {
              // After storing, the new entry's id replaces tabledataid, so the zone change below
              // applies to the split-off unit and not to the remaining quantity.
              bm.storeBookingInternal(appctx, session, tdinsert, false, true);
              tabledataid = tdinsert.getMainTableData().getId();
            }
            // The original reference is then reduced to the remaining count and written back
            // through updateBooking together with the table's entries.
            updatetds.get(0).setCount(appctx, updatecount);
            bm.updateBooking(appctx, ts, updatetds.get(0));
          }
        }
      }
      // Matches the entry and the entries that reference it directly, one level only, unlike the
      // two-level match on the read paths.
      monitorwheresql += "AND (TableData.id = " + tabledataid + " OR TableData.reference_id = " + tabledataid + ") ";
    } else {
      // Without an article id, entries already in OUTZONE are left where they are.
      monitorwheresql += "AND TableData.monitoringstate <> 'OUTZONE'";
    }
    if (waiter != null) {
      monitorwheresql += "AND TableData.waiter_id = " + waiter.getId() + " ";
    }
    if (so != null) {
      monitorwheresql += "AND TableData.sortorder_id = " + so.getId() + " ";
    }
    if (site != null) {
      monitorwheresql += "AND TableData.site_id = " + site.getId() + " ";
    }
    if (situation != null) {
      monitorwheresql += "AND TableData.situation_id = " + situation.getId() + " ";
    }
    // Same seconds window as on the read paths.
    if (seconds != null) {
      Calendar c = Calendar.getInstance();
      c.add(Calendar.SECOND, -seconds);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      monitorwheresql += "AND TableData.monitordatetime >= '" + sdf.format(c.getTime()) + "' ";
    }
    // The ids are read with the same filter before the update, because the filter can test
    // monitoringstate, which the update changes.
    String selectsql = "SELECT id FROM TableData WHERE " + monitorwheresql + ";\r\n";
    List<List<Object>> ids = appctx.getPersistencySession().executeJdbcQueryArray(selectsql);
    // log monitoring articles
    Calendar c = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Every matching entry gets the new state and the same timestamp in one statement.
    String sql = "UPDATE TableData SET TableData.monitoringstate_datetime = '" + sdf.format(c.getTime()) + "', TableData.monitoringstate = '" + state.toString() + "' WHERE "
        + monitorwheresql + ";\r\n";
    // A false return from the command fails the whole call with INVALID_INPUT and a "?" argument,
    // and no log rows are written.
    boolean result = appctx.getPersistencySession().executeJdbcCommand(sql);
    if (!result) {
      sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
      sr.setAmadeusCode(CodeDefinition.MONITOR_INVALID_INPUT.toString());
      sr.setAmadeusMessage(CodeDefinition.MONITOR_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { "?" }));
      sr.setParams(new Object[] { "?" });
      return new Result[] { sr };
    }

    // Writes one log row for each id selected before the update, carrying the organization, this
    // terminal as source, the current time, the new state and the entry id. For example, three
    // matched entries with zone "inzone" give three inserts with state INZONE.
    if (!ids.isEmpty()) {
      SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // Each insert takes its own new Date(), so logged times can fall a second later than the
      // monitoringstate_datetime set above.
      for (int i = 0; i < ids.size(); i++) {
        // The cast expects the id column to arrive as Long.
        long id = (Long) ids.get(i).get(0);
        String statesql = "INSERT INTO MonitoringState (organization_id,source_id,statedatetime,state,tabledata_id)" + " VALUES(" + appctx.getOrganizationId() + "," + terminalId + ","
            + "'" + datetimeformat.format(new Date()) + "'," + "'" + state.toString() + "'," + id + ");";
        appctx.getPersistencySession().executeJdbcCommand(statesql);
      }
    }
    // prepare data
    sr.setParams(new Object[] { null, null });
    return new Result[] { sr };
  }

}
