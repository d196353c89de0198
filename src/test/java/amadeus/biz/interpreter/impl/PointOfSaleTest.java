package amadeus.biz.interpreter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.session.AsqlSession;
import amadeus.biz.session.ServerCleanUpManager;
import amadeus.biz.status.impl.StatusDamonManagerImpl;
import amadeus.biz.timer.TimeRule;
import amadeus.biz.timer.impl.TimeRuleManagerImpl;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Section;
import amadeus.branch.documents.dao.DocumentDao;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.SectionManagerImpl;
import amadeus.branch.documents.sectiongenerators.report.statistic.StatisticReportGenerator;
import amadeus.branch.reporting.tools.finance.FinanceReportDataSource;
import amadeus.branch.timereporting.impl.TimeReportingManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.dao.NaturalPersonDao;
import amadeus.jaxb.model.Dataset;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.testcase.TestOrganization;
import amadeus.tools.DatabaseSchemaCreator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Point of sale at terminal 1 with the waiter of PIN 1111, through the interpreter as
 * AsqlSession hands it a terminal's commands. Needs MariaDB (scripts/mariadb.sh); the
 * organization gets the schema of DatabaseSchemaCreator and the master data of pos.sql.
 * The business closing runs last, as it closes all tables of the day.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PointOfSaleTest {

  private static final String SCHEMA = "amadeus_7";
  private static AsqlSession asql;

  @BeforeClass
  public static void organization() throws Exception {
    TestOrganization.master();
    TestOrganization.business(SCHEMA, 7, "Testbetrieb", PointOfSaleTest.class, "pos.sql");
    // a second organization on the same server, without master data
    TestOrganization.business("amadeus_8", 8, "Zweitbetrieb", null, null);
    asql = new AsqlSession();
    assertTrue(asql.initialize(7));
    assertOk(run(Actions.INITIALIZE, Subjects.TERMINAL, null));
    assertOk(run(Actions.INITIALIZE, Subjects.WAITER, "1111"));
  }

  /** Runs one command of terminal 1; params are pairs of name and value. */
  private static Result run(Actions action, Subjects subject, String id, String... params) {
    return runAt("1", action, subject, id, params);
  }

  private static Result runAt(String terminal, Actions action, Subjects subject, String id, String... params) {
    return TestOrganization.run(asql, terminal, action, subject, id, params);
  }

  /** The first column of the first row of the query on the organization's schema, null if none. */
  private static Object query(String sql) throws Exception {
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA);
        Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
      return rs.next() ? rs.getObject(1) : null;
    }
  }

  /** Runs one statement that changes the organization's schema. */
  private static void update(String sql) throws Exception {
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA);
        Statement statement = connection.createStatement()) {
      statement.executeUpdate(sql);
    }
  }

  private static void assertOk(Result result) {
    assertEquals(result.getAmadeusCode() + " " + result.getAmadeusMessage(), Severity.INFO, result.getSeverity());
  }

  @Test
  public void a_waiterBooksCancelsBillsAndPaysCash() throws Exception {
    assertOk(run(Actions.OPEN, Subjects.TABLE, "1"));
    Result booked = run(Actions.OPEN, Subjects.ARTICLE, "2x10", "plu", "Y");
    assertEquals(CodeDefinition.ARTICLE_BOOK_OK.toString(), booked.getAmadeusCode());
    assertOk(run(Actions.OPEN, Subjects.ARTICLE, "11", "plu", "Y"));
    Object beer = query("SELECT d.id FROM TableData d JOIN TableHeaders h ON d.tableheader_id = h.id WHERE h.table_number = '1' AND d.article_id = 10");
    Result cancelled = run(Actions.CANCEL, Subjects.ARTICLE, "1", "id", "1x" + beer);
    assertEquals(cancelled.getAmadeusMessage(), CodeDefinition.ARTICLE_CANCEL_OK.toString(), cancelled.getAmadeusCode());
    Result bills = run(Actions.PRINT, Subjects.BILL, null);
    assertEquals(CodeDefinition.BILL_LIST_OK.toString(), bills.getAmadeusCode());
    Result paid = run(Actions.OPEN, Subjects.FINANCE, "20"); // cash
    assertEquals(CodeDefinition.FINANCE_OPEN_OK.toString(), paid.getAmadeusCode());
    assertEquals(15.5, (Double) paid.getParams()[0], 0.001);
    // Leaving the paid table prints its new bookings: the beer's slip goes to the bar printer's
    // ACF as a push message, the kitchen bon to the kitchen monitor instead of paper.
    assertEquals(1L, ((Number) query("SELECT COUNT(*) FROM PushMessages WHERE global_acf = 7001 AND subject = 'Bon' AND params LIKE '%Bier%'")).longValue());
  }

  @Test
  public void b_financeReportSumsTheBookedAndPaidTable() throws Exception {
    // The day's finance report as the quick view reads it, on table 1's bookings: 2 Bier and a
    // Schnitzel booked, a Bier cancelled, 15.50 paid in cash.
    Properties data = new Properties();
    data.setProperty("org_id", "7");
    ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(data);
    try {
      Map<String, String> balances = new HashMap<String, String>();
      for (Dataset d : FinanceReportDataSource.getInstance().getReportData(appctx, null, null, null, new HashMap<String, String>(), null)) {
        balances.put(d.getVar("financetype.number"), d.getVar("financetype.balance"));
      }
      assertEquals("-3500000", balances.get("10"));
      assertEquals("-15500000", balances.get("20"));
    } finally {
      ApplicationController.getInstance().closeApplicationContext(appctx);
    }
  }

  @Test
  public void b_tableTransfersOfAnotherDayAreNotInTheDaysStatistic() throws Exception {
    // table 90 handed over on 1 March 2020: Tischuebergabe (22) and Tischuebernahme (23) at one time
    update("INSERT INTO TableHeaders (id, organization_id, table_number, bookdate, waiter_id) VALUES (9000, 7, '90', '2020-03-01', 1)");
    update("INSERT INTO TableData (organization_id, tableheader_id, financetype_id, waiter_id, bookdatetime, balance) VALUES"
        + " (7, 9000, 22, 1, '2020-03-01 12:00:00', 1000000), (7, 9000, 23, 1, '2020-03-01 12:00:00', -1000000)");
    Properties data = new Properties();
    data.setProperty("org_id", "7");
    ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(data);
    try {
      Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2020-03-02");
      List<Dataset> transfers = new ArrayList<Dataset>(StatisticReportGenerator.getInstance().getReportDataTableGive(appctx, day, day, null, 99));
      transfers.addAll(StatisticReportGenerator.getInstance().getReportDataTableTake(appctx, day, day, null, 99));
      for (Dataset d : transfers) {
        assertTrue(d.getType() + " of table " + d.getVar("table.number"), !"90".equals(d.getVar("table.number")));
      }
    } finally {
      ApplicationController.getInstance().closeApplicationContext(appctx);
      update("DELETE FROM TableData WHERE tableheader_id = 9000");
      update("DELETE FROM TableHeaders WHERE id = 9000");
    }
  }

  @Test
  public void b_tableIsSplitAndMoved() throws Exception {
    assertOk(run(Actions.OPEN, Subjects.TABLE, "2"));
    assertOk(run(Actions.OPEN, Subjects.ARTICLE, "10", "plu", "Y"));
    assertOk(run(Actions.OPEN, Subjects.ARTICLE, "11", "plu", "Y"));
    Object schnitzel = query("SELECT d.id FROM TableData d JOIN TableHeaders h ON d.tableheader_id = h.id WHERE h.table_number = '2' AND d.article_id = 11");
    assertOk(run(Actions.SPLIT, Subjects.TABLE, "2", "table", "3", "target", "3", "tabledataids", "1x" + schnitzel));
    assertEquals("3", query("SELECT h.table_number FROM TableData d JOIN TableHeaders h ON d.tableheader_id = h.id WHERE d.article_id = 11 AND h.table_number IN ('2', '3')"));
    assertOk(run(Actions.SPLIT, Subjects.TABLE, "3", "table", "4", "target", "4", "tabledataids", "all"));
    assertEquals("4", query("SELECT h.table_number FROM TableData d JOIN TableHeaders h ON d.tableheader_id = h.id WHERE d.article_id = 11 AND h.table_number IN ('2', '3', '4')"));
  }

  @Test
  public void c_kitchenMonitorListsTheOpenOrder() throws Exception {
    assertOk(run(Actions.OPEN, Subjects.TABLE, "5"));
    assertOk(run(Actions.OPEN, Subjects.ARTICLE, "11", "plu", "Y"));
    // Leaving the table hands the new bookings to the print thread, which routes the kitchen bon
    // to its monitor.
    assertEquals(CodeDefinition.TABLE_LIST_OK.toString(), run(Actions.OPEN, Subjects.TABLE, null).getAmadeusCode());
    assertOk(runAt("2", Actions.INITIALIZE, Subjects.TERMINAL, null));
    assertOk(runAt("2", Actions.INITIALIZE, Subjects.WAITER, "1111"));
    Result monitor = runAt("2", Actions.MONITOR, Subjects.MONITOR, null);
    assertEquals(CodeDefinition.MONITOR_OK.toString(), monitor.getAmadeusCode());
    // The kitchen bons of all tables so far (1, 4 and 5), none of the bar's beer.
    List<String> tables = new ArrayList<String>();
    for (Object order : (List<?>) monitor.getParams()[1]) {
      TableData td = ((TableDataRefImpl) order).getMainTableData();
      assertEquals(11, td.getArticle().getNumber());
      tables.add(td.getTableHeader().getTableNumber());
    }
    assertTrue(tables.toString(), tables.contains("5"));
    // The kitchen moves the first order to the work zone, whose list then holds it alone.
    TableData order = ((TableDataRefImpl) ((List<?>) monitor.getParams()[1]).get(0)).getMainTableData();
    assertOk(runAt("2", Actions.STATUS, Subjects.MONITOR, null, "zone", "workzone", "table", "" + order.getTableHeader().getId(), "article", "" + order.getId()));
    List<?> work = (List<?>) runAt("2", Actions.MONITOR, Subjects.MONITOR, null, "zone", "workzone").getParams()[1];
    assertEquals(1, work.size());
    assertEquals(order.getId(), ((TableDataRefImpl) work.get(0)).getMainTableData().getId());
  }

  @Test
  public void c_kitchenMovesOneOfTwoAndLogsTheTableOut() throws Exception {
    assertOk(run(Actions.OPEN, Subjects.TABLE, "9"));
    assertOk(run(Actions.OPEN, Subjects.ARTICLE, "2x11", "plu", "Y"));
    assertEquals(CodeDefinition.TABLE_LIST_OK.toString(), run(Actions.OPEN, Subjects.TABLE, null).getAmadeusCode());
    Object header = query("SELECT id FROM TableHeaders WHERE table_number = '9'");
    Object two = query("SELECT id FROM TableData WHERE article_id = 11 AND tableheader_id = " + header);
    // One of the two Schnitzel goes to the work zone: it is split off, the other one stays.
    assertOk(runAt("2", Actions.STATUS, Subjects.MONITOR, null, "zone", "workzone", "table", "" + header, "article", "" + two));
    assertEquals(2L, ((Number) query("SELECT COUNT(*) FROM TableData WHERE article_id = 11 AND count = 1 AND tableheader_id = " + header)).longValue());
    // The whole table then leaves the kitchen, each order with its history row.
    assertOk(runAt("2", Actions.STATUS, Subjects.MONITOR, null, "zone", "outzone", "table", "" + header));
    assertEquals(2L, ((Number) query("SELECT COUNT(*) FROM MonitoringState m JOIN TableData d ON m.tabledata_id = d.id WHERE m.state = 'OUTZONE' AND d.tableheader_id = " + header)).longValue());
  }

  @Test
  public void c_kitchenMovesOneOfTheSecondOrder() throws Exception {
    // A Schnitzel ordered, then two more: the kitchen takes one of the two, which is split off.
    assertOk(run(Actions.OPEN, Subjects.TABLE, "19"));
    assertOk(run(Actions.OPEN, Subjects.ARTICLE, "11", "plu", "Y"));
    assertEquals(CodeDefinition.TABLE_LIST_OK.toString(), run(Actions.OPEN, Subjects.TABLE, null).getAmadeusCode());
    assertOk(run(Actions.OPEN, Subjects.TABLE, "19"));
    assertOk(run(Actions.OPEN, Subjects.ARTICLE, "2x11", "plu", "Y"));
    assertEquals(CodeDefinition.TABLE_LIST_OK.toString(), run(Actions.OPEN, Subjects.TABLE, null).getAmadeusCode());
    Object header = query("SELECT id FROM TableHeaders WHERE table_number = '19'");
    Object two = query("SELECT id FROM TableData WHERE article_id = 11 AND count = 2 AND tableheader_id = " + header);
    assertOk(runAt("2", Actions.STATUS, Subjects.MONITOR, null, "zone", "workzone", "table", "" + header, "article", "" + two));
    assertEquals(1L, ((Number) query("SELECT SUM(count) FROM TableData WHERE article_id = 11 AND monitoringstate = 'WORKZONE' AND tableheader_id = " + header)).longValue());
  }

  @Test
  public void c_vatChangeJournalsTheMainArticlesVatOfATender() throws Exception {
    // Article 12, a tender whose price has no VAT of its own, booked for a Bier: the change to
    // the first VAT writes the Bier's VAT onto it, and the journal names that VAT.
    update("INSERT INTO SalesArticles (id, organization_id, number, name, detailcategory_id, meccode_id, type, use_netto) VALUES (12, 7, 12, 'Salat', 0, 0, 'TENDER', 'N')");
    update("INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, price1) VALUES (7, 12, 0, 0, 0, 2000000)");
    assertOk(run(Actions.OPEN, Subjects.TABLE, "20"));
    assertOk(run(Actions.OPEN, Subjects.ARTICLE, "10", "plu", "Y"));
    Object beer = query("SELECT d.id FROM TableData d JOIN TableHeaders h ON d.tableheader_id = h.id WHERE h.table_number = '20' AND d.article_id = 10");
    assertOk(run(Actions.OPEN, Subjects.ARTICLE, "12", "plu", "Y", "for id", "" + beer));
    Object salad = query("SELECT d.id FROM TableData d JOIN TableHeaders h ON d.tableheader_id = h.id WHERE h.table_number = '20' AND d.article_id = 12");
    assertOk(run(Actions.OPEN, Subjects.FUNCTION, "400", "p1", "1"));
    assertEquals(1, ((Number) query("SELECT vat_id FROM TableData WHERE id = " + salad)).intValue());
    assertEquals(1, ((Number) query("SELECT target_vat FROM VatChangeJournal WHERE tabledata_id = " + salad)).intValue());
  }

  @Test
  public void c_tableOpensAgainAfterItsBookingsWerePrinted() throws Exception {
    assertOk(run(Actions.OPEN, Subjects.TABLE, "8"));
    assertOk(run(Actions.OPEN, Subjects.ARTICLE, "10", "plu", "Y"));
    // the open-table list hands the beer to the print thread, which gives it its event number
    assertOk(run(Actions.SHOW, Subjects.TABLE, null));
    assertEquals(1L, ((Number) query("SELECT COUNT(*) FROM TableData d JOIN TableHeaders h ON d.tableheader_id = h.id WHERE h.table_number = '8' AND d.event_number > 0")).longValue());
    assertOk(run(Actions.OPEN, Subjects.TABLE, "8"));
  }

  @Test
  public void c_bonIsPrintedBesideAFormatWithoutTypeCriterion() throws Exception {
    // The counter bon's detail section gets a format whose criterion is no "type equals" one (a
    // like on the article name); the bon is printed all the same.
    update("INSERT INTO Formats (organization_id, number, name, criteria, document_section_id, sortnumber) SELECT 7, 9102, 'Bier',"
        + " '<iLikeCriteria><field>article.name</field><value class=\"java.lang.String\">Bier</value></iLikeCriteria>', id, 1 FROM DocumentSection WHERE document_id = 1 AND section_id = 2");
    try {
      long bons = ((Number) query("SELECT COUNT(*) FROM PushMessages WHERE global_acf = 7001 AND subject = 'Bon' AND params LIKE '%Bier%'")).longValue();
      assertOk(run(Actions.OPEN, Subjects.TABLE, "10"));
      assertOk(run(Actions.OPEN, Subjects.ARTICLE, "10", "plu", "Y"));
      assertEquals(CodeDefinition.TABLE_LIST_OK.toString(), run(Actions.OPEN, Subjects.TABLE, null).getAmadeusCode());
      assertEquals(bons + 1, ((Number) query("SELECT COUNT(*) FROM PushMessages WHERE global_acf = 7001 AND subject = 'Bon' AND params LIKE '%Bier%'")).longValue());
    } finally {
      update("DELETE FROM Formats WHERE number = 9102");
    }
  }

  @Test
  public void c_drinkDispenserBooksTheDrawnDrink() throws Exception {
    assertOk(runAt("3", Actions.INITIALIZE, Subjects.TERMINAL, null));
    Result drawn = runAt("3", Actions.DEBIT, Subjects.DRINKDISPENSER, "10", "table", "7", "waiter", "1", "count", "2");
    assertEquals(drawn.getAmadeusMessage(), CodeDefinition.DD_DEBIT_OK.toString(), drawn.getAmadeusCode());
    assertEquals(7000000L, ((Number) query("SELECT SUM(d.balance) FROM TableData d JOIN TableHeaders h ON d.tableheader_id = h.id WHERE h.table_number = '7'")).longValue());
  }

  @Test
  public void d_unknownArticleIsRefused() {
    assertOk(run(Actions.OPEN, Subjects.TABLE, "6"));
    Result refused = run(Actions.OPEN, Subjects.ARTICLE, "999", "plu", "Y");
    assertEquals(Severity.FAIL, refused.getSeverity());
    assertEquals(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.toString(), refused.getAmadeusCode());
    assertEquals(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.getLongText(Locale.GERMAN, "999"),
        refused.getAmadeusMessage());
    // PLU 0 of list 0 stands in every new organization's schema without an article
    assertEquals(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.toString(), run(Actions.OPEN, Subjects.ARTICLE, "0", "plu", "Y").getAmadeusCode());
  }

  @Test
  public void d_debitorSearchNamesACompanyFromAnotherSystem() throws Exception {
    update("INSERT INTO JuristicPersons (id, organization_id, number, name, companyname) VALUES (50, 7, 50, 'Muster GmbH', 'Muster GmbH')");
    update("INSERT INTO PostalAddresses (id, organization_id, number, name, city) VALUES (50, 7, 50, 'Muster GmbH', 'Hamburg')");
    update("INSERT INTO Debitors (id, organization_id, number, name, jurperson_id, postaladdress_id, source_system, source_id) VALUES (50, 7, 50, 'Muster GmbH', 50, 50, 'GASTROBOOK', '50')");
    assertOk(run(Actions.OPEN, Subjects.TABLE, "31"));
    Result found = run(Actions.OPEN, Subjects.FUNCTION, "610", "p1", "Muster");
    assertOk(found);
    assertEquals("Firma : Muster GmbH, Hamburg", ((amadeus.jaxb.model.Section) found.getParams()[2]).getDataset().get(0).getVar("function.name"));
  }

  @Test
  public void d_aSecondOrganizationStartingLeavesTheFirstsPrinterOnline() throws Exception {
    // As the server's start starts the status daemon for each organization, one after the other.
    StatusDamonManagerImpl.getInstance().startUp(7);
    StatusDamonManagerImpl.getInstance().startUp(8);
    assertTrue(StatusDamonManagerImpl.getInstance().checkprinter(7, 1));
  }

  @Test
  public void d_formatKeepsFontSizeAndColourOfItsLines() {
    // A level line with font size 14 and a field line with colour on and font size 16, as their
    // toCsv writes them, come back the same when the document generators read and copy them.
    String csv = "level,1,2,3,a,b,,14\r\nfield,f,left,left,,n,15,y,n,n,,y,16,\r\n";
    FormatImpl format = new FormatImpl();
    format.setFormats(csv);
    assertEquals(csv, format.getFormatItems().toCsv());
  }

  @Test
  public void d_slipsSetToCancelOnAPrinterAreCanceled() throws Exception {
    // A slip that the cockpit marked for cancelling on printer 1; the printer's ACF confirms all
    // of them with slip -1 (p2 the printer number).
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA);
        Statement statement = connection.createStatement()) {
      statement.executeUpdate("INSERT INTO SlipState (organization_id, systemnumber, docnumber, terminal_id, zcount, businessdate, createdatetime, lastchange, state, waiter_id, masterwaiter_id, globalacf_id, printer_id, slipdata, params)"
          + " VALUES (7, 99001, 1, 1, 0, NOW(), NOW(), NOW(), 'SET2CANCEL', 1, 0, 7001, 1, '<document/>', '')");
    }
    assertOk(run(Actions.SET, Subjects.SLIP, "-1", "p2", "1", "p3", "cancelok"));
    assertEquals("CANCELED", query("SELECT state FROM SlipState WHERE systemnumber = 99001"));
  }

  @Test
  public void d_printerIsSetInactiveAndActiveAgain() throws Exception {
    try {
      assertOk(run(Actions.SET, Subjects.PRINTER, "1", "mode", "inactive"));
      assertEquals("N", query("SELECT is_active FROM PrinterDevices WHERE number = 1"));
    } finally {
      assertOk(run(Actions.SET, Subjects.PRINTER, "1", "mode", "active"));
    }
    assertEquals("Y", query("SELECT is_active FROM PrinterDevices WHERE number = 1"));
  }

  @Test
  public void d_timeReportingGivesTheEntriesOfThePeriodAsked() throws Exception {
    // The waiter's login today recorded her working time; the day before holds none of it.
    Properties data = new Properties();
    data.setProperty("org_id", "7");
    ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(data);
    try {
      NaturalPerson anna = (NaturalPerson) NaturalPersonDao.getInstance().read(appctx, 1);
      long now = System.currentTimeMillis(), day = 86400000L;
      assertEquals(((Number) query("SELECT COUNT(*) FROM TimeReportingEntries WHERE person_id = 1")).intValue(),
          TimeReportingManagerImpl.getInstance().getEntries(appctx, anna, new Date(now - day), new Date(now + day)).length);
      assertEquals(0, TimeReportingManagerImpl.getInstance().getEntries(appctx, anna, new Date(now - 2 * day), new Date(now - day)).length);
    } finally {
      ApplicationController.getInstance().closeApplicationContext(appctx);
    }
  }

  @Test
  public void da_newTimeEntriesTakeTheIdsAfterTheHighestOfTheOrganization() throws Exception {
    Properties data = new Properties();
    data.setProperty("org_id", "7");
    ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(data);
    try {
      NaturalPerson anna = (NaturalPerson) NaturalPersonDao.getInstance().read(appctx, 1);
      int highest = ((Number) query("SELECT COALESCE(MAX(id), 0) FROM TimeReportingEntries")).intValue();
      // each start closes the open entry and opens the next
      appctx.getPersistencySession().beginTransaction();
      TimeReportingManagerImpl.getInstance().startRecording(appctx, anna);
      TimeReportingManagerImpl.getInstance().startRecording(appctx, anna);
      appctx.getPersistencySession().commitTransaction();
      assertEquals((highest + 1) + "," + (highest + 2), query("SELECT GROUP_CONCAT(id ORDER BY id) FROM TimeReportingEntries WHERE id > " + highest));
    } finally {
      ApplicationController.getInstance().closeApplicationContext(appctx);
    }
  }

  @Test
  public void e_timerRunsTheDueMacro() throws Exception {
    // As the server's clean-up starts it; the timer looks for due jobs at each full minute.
    ServerCleanUpManager.initAmadeusTimer();
    long until = System.currentTimeMillis() + 75000;
    while (!Integer.valueOf(3).equals(query("SELECT profile_id FROM Terminals WHERE number = 2")) && System.currentTimeMillis() < until) {
      Thread.sleep(1000);
    }
    assertEquals(3, query("SELECT profile_id FROM Terminals WHERE number = 2"));
    assertEquals(1L, ((Number) query("SELECT COUNT(*) FROM TimeRuleLog WHERE timerule_id = 1")).longValue());
  }

  @Test
  public void f_dailyRuleRunsAgainTheNextDay() throws Exception {
    // As the timer's job asks for the run after the one it has just started.
    Properties data = new Properties();
    data.setProperty("org_id", "7");
    ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(data);
    TimeRule rule = TimeRuleManagerImpl.getInstance().readTimeRule(appctx, 2);
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    assertEquals("2000-01-02 18:00:00", format.format(rule.getNextOccurrence(appctx, format.parse("2000-01-01 18:00:00"))));
    ApplicationController.getInstance().closeApplicationContext(appctx);
  }

  @Test
  public void y_businessClosingRefusesADayThatDoesNotExist() throws Exception {
    long closings = ((Number) query("SELECT COUNT(*) FROM CloseBusinessLog")).longValue();
    Result refused = run(Actions.CLOSE, Subjects.BUSINESS, null, "date", "20990231");
    assertEquals(refused.getAmadeusMessage(), CodeDefinition.BUSINESS_CLOSE_INVALID_INPUT.toString(), refused.getAmadeusCode());
    assertEquals(closings, ((Number) query("SELECT COUNT(*) FROM CloseBusinessLog")).longValue());
  }

  @Test
  public void z_businessClosingArchivesTheDay() throws Exception {
    long closings = ((Number) query("SELECT COUNT(*) FROM CloseBusinessLog")).longValue();
    Result closed = run(Actions.CLOSE, Subjects.BUSINESS, null);
    assertEquals(closed.getAmadeusMessage(), CodeDefinition.BUSINESS_CLOSE_OK.toString(), closed.getAmadeusCode());
    assertEquals(closings + 1, ((Number) query("SELECT COUNT(*) FROM CloseBusinessLog")).longValue());
    // The day's waiter report went to the printer's ACF.
    assertEquals(1L, ((Number) query("SELECT COUNT(*) FROM PushMessages WHERE global_acf = 7001 AND params LIKE '%Kellnerbericht%'")).longValue());
    // with its waiter section (the waiters' sales) and its finance section (the cash paid)
    assertEquals(1L, ((Number) query("SELECT COUNT(*) FROM PushMessages WHERE global_acf = 7001 AND params LIKE '%Kellnerbericht%report.waiter%waiter.name%report.finance%Bar gegeben%'")).longValue());
    assertEquals(0L, ((Number) query("SELECT COUNT(*) FROM TableHeaders")).longValue());
    assertTrue(((Number) query("SELECT COUNT(*) FROM TableHeaderArchive")).longValue() >= 5);
  }

  @Test
  public void zz_documentDropsOnlyItsOwnSectionLink() throws Exception {
    // The kitchen bon (document 2) drops section 3; the counter bon (document 1) keeps its link.
    Properties data = new Properties();
    data.setProperty("org_id", "7");
    ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(data);
    try {
      Document kitchen = (Document) DocumentDao.getInstance().read(appctx, 2);
      List<Section> kept = new ArrayList<Section>();
      for (Section section : SectionManagerImpl.getInstance().getSectionsForDocument(appctx, kitchen)) {
        if (section.getId() != 3) {
          kept.add(section);
        }
      }
      SectionManagerImpl.getInstance().setSectionsForDocument(appctx, kitchen, kept.toArray(new Section[kept.size()]));
    } finally {
      ApplicationController.getInstance().closeApplicationContext(appctx);
    }
    assertEquals(0L, ((Number) query("SELECT COUNT(*) FROM DocumentSection WHERE document_id = 2 AND section_id = 3")).longValue());
    assertEquals(1L, ((Number) query("SELECT COUNT(*) FROM DocumentSection WHERE document_id = 1 AND section_id = 3")).longValue());
  }
}
