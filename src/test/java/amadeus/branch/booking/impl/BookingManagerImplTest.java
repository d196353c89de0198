/*
 * Runs the booking service against one organization database that is built once in organization().
 * That method inserts a waiter, an article with its price, a printer with a bon and a bill
 * document, and opens one session that every test shares. Tests use their own table numbers (12,
 * 13, 14), so their bookings do not mix on one table, but they share the rows, push messages and
 * session state of that database. book and bookPlu are the two ways a test books the article:
 * directly through the manager, or as an article command. sharedSchema and count serve the two
 * update tests, which put two organizations into one schema and check it through a plain JDBC
 * connection.
 */
package amadeus.branch.booking.impl;



import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.interpreter.impl.ArticleCommandHandler;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.branch.AmadeusSession;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.branch.article.dao.VatDao;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.DDWeakCredit;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.DDWeakCreditDao;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.dao.DocumentDao;
import amadeus.branch.documents.impl.DocumentGeneratorImpl;
import amadeus.branch.documents.jobs.OutputJob;
import amadeus.branch.documents.jobs.PrintJob;
import amadeus.branch.documents.sectiongenerators.page.PageHeaderBillDetailGenerator;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.branch.reporting.tools.waiter.WaiterReportDataSource;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.common.OrganizationType;
import amadeus.common.dao.OrganizationDao;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.jaxb.model.Dataset;
import amadeus.persistency.CoreServiceClassProvider;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.persistency.PosClassProvider;
import amadeus.testcase.TestOrganization;
import amadeus.tools.DatabaseSchemaCreator;
import amadeus.update.UpdateManager;
import amadeus.update.routines.DeltaRoutine000002Snapshot;
import amadeus.update.routines.DeltaRoutine010401;

/**
 * Booking on a table through the booking service the interpreter calls, on an organization
 * database made by the schema job and the update routines (needs scripts/mariadb.sh): an article is
 * booked, its bon sent to the printer, paid, billed (closed, it stays among the current bookings
 * until the day end archives it) and shown in the waiter report of the current bookings; the
 * article handler books a PLU and refuses an unknown article and a closed table; the coupon of bill
 * 10042 that a software interface receives carries the branch digits of its organization; the
 * drink dispenser credits of two articles of one slip are both kept.
 */
public class BookingManagerImplTest {

  /**
   * Number of the only sales article inserted in setup; book and bookPlu book it.
   */
  private static final int ARTICLE = 100;
  /**
   * price1 of the article's price row; balances are multiples of it, so two articles give 2 ×
   * 3500000 = 7000000.
   */
  private static final long PRICE = 3500000L;
  /**
   * Context of organization 4713, set once in setup, used by every test and closed in close().
   */
  private static ApplicationContext appctx;
  /**
   * Session of terminal 0 and waiter 7, registered in appctx under "AMADEUS_SESSION";
   * pageHeaderIsMadeWithoutATable changes its table and restores it.
   */
  private static AmadeusSession session;
  private static final BookingManager bm = BookingManagerImpl.getInstance();

  @BeforeClass
  public static void organization() throws Exception {
    // the persistent classes, registered as the server's start registers them
    CoreServiceClassProvider.getInstance();
    PosClassProvider.getInstance();
    // The master organization is made first, then business organization 4713 in schema
    // amadeus_4713.
    TestOrganization.master();
    TestOrganization.business("amadeus_4713", 4713, "Booking Test", null, null);
    // the update routines, as the server's start runs them
    UpdateManager.getInstance().executeAmadeusUpdates();
    UpdateManager.getInstance().executeDatabaseUpdates();
    appctx = context(4713);
    int id = 4713;
    // Waiter 7's parameters allow PLU booking and slip printing; bookPlu depends on PLU_ALLOWED.
    sql("INSERT INTO Waiters (organization_id, number, name, person_id, waiterrole_id, parameters) VALUES (" + id + ", 7, 'Anna', 0, 0, 'PLU_ALLOWED,NONE,Y\\nPRINT_SLIPS,NONE,Y')");
    sql("INSERT INTO SalesArticles (organization_id, number, name, detailcategory_id, meccode_id, financetype_id, type, use_netto) VALUES (" + id + ", " + ARTICLE + ", 'Bier', 0, 0, 1, 'MAIN', 'N')");
    // Site 0 prints slips, alongside the waiter's PRINT_SLIPS parameter.
    sql("UPDATE Sites SET print_slips = 'Y' WHERE id = 0 AND organization_id = " + id);
    // a printer at the till's ACF, with a bon and a bill document made of the schema job's sections
    sql("INSERT INTO amadeus.GlobalAcfs (id, code, name, organization_id) VALUES (9, 'ACF-4713', 'Kasse', " + id + ")");
    // ACF instance 5 points to global ACF 9, and printer 3 stands at ACF 5; both documents below
    // print on printer 3.
    sql("INSERT INTO AcfInstances (id, organization_id, number, name, global_acf) VALUES (5, " + id + ", 1, 'Kasse', 9)");
    sql("INSERT INTO PrinterDevices (id, organization_id, number, name, acf_id, printertype_id, activeprofile_id) VALUES (3, " + id + ", 1, 'Theke', 5, 1, 0)");
    sql("INSERT INTO Documents (id, organization_id, number, name, document_type, bon_type, printer_id, template_id, drawer) VALUES (1, " + id + ", 1, 'Bon', 'BON', 'SINGLE', 3, 1, -1)");
    sql("INSERT INTO Documents (id, organization_id, number, name, document_type, bill_type, printer_id, template_id, drawer) VALUES (2, " + id + ", 2, 'Rechnung', 'BILL', 'BILL', 3, 1, -1)");
    // Each document gets every section of its document type from Sections, ordered by the
    // section's number.
    sql("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) SELECT " + id + ", 1, id, number FROM Sections WHERE document_type = 'BON'");
    sql("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) SELECT " + id + ", 2, id, number FROM Sections WHERE document_type = 'BILL'");
    // Price row 1 ties the article to menucard 0, site 0 and VAT 0, and sets bon document 1 as the
    // article's bon; the bon test below expects "1".
    sql("INSERT INTO SalesArticlePrices (id, organization_id, is_active, article_id, menucard_id, site_id, price1, vat1_id, bon1_id) SELECT 1, " + id
        + ", 'Y', id, 0, 0, " + PRICE + ", 0, 1 FROM SalesArticles WHERE number = " + ARTICLE);
    // the organization's currency, as the cockpit's organization settings store it
    MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Main Currency", "EUR");
    // Terminal 0 and waiter 7 are read through their DAOs, so the session holds the persisted
    // objects.
    Terminal terminal = (Terminal) TerminalDao.getInstance().readByNumber(appctx, 0);
    Waiter waiter = (Waiter) WaiterDao.getInstance().readByNumber(appctx, 7);
    session = AmadeusSessionManagerImpl.getInstance().newSession(appctx, terminal, waiter);
    // The terminal is opened, and the waiter's parameters are refreshed, so the ones inserted
    // above take effect.
    session.setTerminalOpen(appctx, true);
    session.refreshWaiterParameters(appctx);
    // Code that looks the session up in the context, such as the article handler, finds this one.
    appctx.registerObject("AMADEUS_SESSION", session);
  }

  @AfterClass
  public static void close() {
    // Closes the shared context after every test of the class has run.
    ApplicationController.getInstance().closeApplicationContext(appctx);
  }

  /**
   * A new context for one organization, chosen through the "org_id" property. The credit test uses
   * it to get a second, separate context.
   */
  private static ApplicationContext context(int orgId) {
    java.util.Properties data = new java.util.Properties();
    data.setProperty("org_id", Integer.toString(orgId));
    return ApplicationController.getInstance().createApplicationContext(data);
  }

  /**
   * Runs raw SQL through the shared context's persistency session; the schema's tables are
   * addressed without a schema prefix.
   */
  private static void sql(String sql) {
    appctx.getPersistencySession().executeJdbcCommand(sql);
  }

  /**
   * Books count pieces of the article on the table the way a sales booking is stored: a sales
   * finance type, a unit price from the article's price fallback, the VAT of the session's VAT
   * level, price level 1 and sort order 0. storeBooking must return a positive value.
   */
  private TableData book(TableHeader table, int count) {
    SalesArticle article = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, ARTICLE);
    TableData td = bm.prepareBooking(appctx, table, session);
    td.setFinanceType(bm.getFinanceTypeSales(appctx));
    td.setArticle(article);
    td.setCount(count);
    td.setPricePerUnit(article.getPriceWithFallback(appctx, session, 0, 0, 1));
    // The balance is count × unit price, for example 2 × 3500000 = 7000000.
    td.setBalance(count * td.getPricePerUnit());
    td.setVat(article.getVatWithFallback(session, 0, 0, session.getVatLevel()));
    td.setPriceLevel((PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, 1));
    td.setSortOrder((SortOrder) SortOrderDao.getInstance().read(appctx, 0));
    assertTrue(bm.storeBooking(appctx, session, td, false) > 0);
    return td;
  }

  @Test(timeout = 300000)
  public void bookedArticleIsPaidBilledAndInTheWaiterReport() {
    TableHeader table = bm.openTable(appctx, "12", session);
    // Opening table "12" a second time returns the same table, not a new one.
    assertEquals(table.getId(), bm.openTable(appctx, "12", session).getId());
    TableData beer = book(table, 2);
    assertEquals(2 * PRICE, bm.getBalance(appctx, table));

    // finalizing sends the bon to the printer and marks the booking printed
    ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
    tables.add(table);
    // Only the own waiter's bookings are finalized, which prints their bon.
    assertTrue(bm.finalizeBookingsOnlyOwnWaiter(appctx, session, tables, false, true));
    TableData printed = bm.getTableDataById(bm.getBookings(appctx, table), beer.getId());
    assertTrue(printed.isPrinted());
    // The first finalize gives the booking event number 1.
    assertEquals(1, printed.getEventNumber());
    List<List<Object>> bons = appctx.getPersistencySession().executeJdbcQueryArray("SELECT subject, object FROM PushMessages WHERE action = 'PRINT'");
    // Exactly one PRINT push message: subject BON, object "1", the bon document from the price
    // row.
    assertEquals(bons.toString(), 1, bons.size());
    assertEquals(Subjects.BON.toString(), bons.get(0).get(0));
    assertEquals("1", bons.get(0).get(1));

    // paid in cash as the finance handler books it: article, price level and sort order 0
    TableData cash = bm.prepareBooking(appctx, table, session);
    cash.setFinanceType(bm.getFinanceTypeCash(appctx));
    cash.setArticle((SalesArticle) SalesArticleDao.getInstance().read(appctx, 0));
    cash.setPriceLevel((PriceLevelObject) PriceLevelDao.getInstance().read(appctx, 0));
    cash.setSortOrder((SortOrder) SortOrderDao.getInstance().read(appctx, 0));
    cash.setVat((Vat) VatDao.getInstance().read(appctx, 0));
    cash.setCount(1);
    // A negative amount equal to the booked 7000000 brings the table's balance to 0.
    cash.setPricePerUnit(-2 * PRICE);
    cash.setBalance(-2 * PRICE);
    bm.storeBooking(appctx, session, cash, false);
    assertEquals(0, bm.getBalance(appctx, table));

    Document bill = (Document) DocumentDao.getInstance().readByNumber(appctx, 2);
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("table", table);
    params.put("Copy", Boolean.FALSE);
    // The bill document with "Copy" false gives one print job on printer 1, and its data holds the
    // article name.
    OutputJob[] jobs = DocumentGeneratorImpl.getInstance().getOutput(appctx, params, bill, session);
    assertEquals(1, jobs.length);
    assertEquals(1, ((PrintJob) jobs[0]).getPrinter().getNumber());
    assertTrue(jobs[0].getData(), jobs[0].getData().contains("Bier"));

    // A document number marks the table as billed, which closeTable needs; afterwards no open
    // table "12" is found.
    table.setDocumentNumber(1);
    assertTrue(bm.closeTable(appctx, table));
    assertNull(bm.getTable(appctx, "12"));

    // With all filters null the report covers the current bookings, and the closed table's 2 ×
    // PRICE still counts for waiter 7.
    List<Dataset> report = WaiterReportDataSource.getInstance().getReportData(appctx, null, null, null, null, null);
    Dataset waiter = null;
    for (Dataset d : report)
      if ("report.waiter.waiter".equals(d.getType()))
        waiter = d;
    assertNotNull(report.toString(), waiter);
    assertEquals("7", waiter.getVar("waiter.number"));
    assertEquals(String.valueOf(2 * PRICE), waiter.getVar("balance"));
  }

  @Test(timeout = 300000)
  public void pageHeaderIsMadeWithoutATable() {
    // The session's table is removed, so the page header has to be made without one; the finally
    // block puts it back for the other tests.
    TableHeader table = session.getTable();
    session.setTable(null);
    try {
      Document bill = (Document) DocumentDao.getInstance().readByNumber(appctx, 2);
      HashMap<String, Object> params = new HashMap<String, Object>();
      params.put("AmadeusSession", session);
      // The bill's first section is generated directly, with the session passed under
      // "AmadeusSession".
      String data = PageHeaderBillDetailGenerator.getInstance().getSectionData(appctx, bill, bill.getSections().get(0), params, false);
      assertTrue(data, data.startsWith("<section name="));
    } finally {
      session.setTable(table);
    }
  }

  @Test(timeout = 300000)
  public void theCouponOfBill10042CarriesTheBranchOfItsOrganization() {
    // a software interface at the till's ACF, which receives the coupon of each bill
    sql("INSERT INTO PeripheralEquipmentDevices (organization_id, number, name, acf_id, peripheralequipmentdevicetype_id) VALUES (4713, 13, 'Import/Export', 5, 13)");
    // the bill's coupon section with a format, as the document's design in the cockpit makes it
    sql("INSERT INTO Formats (organization_id, number, name, criteria, document_section_id, sortnumber) SELECT 4713, 900, 'Gutschein', '<eqCriteria><field>type</field>"
        + "<value class=\"java.lang.String\">bill.coupon</value></eqCriteria>', ds.id, 0 FROM DocumentSection ds JOIN Sections s ON ds.section_id = s.id"
        + " AND ds.organization_id = s.organization_id WHERE ds.document_id = 2 AND s.name = 'bill.coupon'");
    TableHeader table = bm.openTable(appctx, "14", session);
    // Bill number 10042 gives the last four digits 0042 of the coupon number.
    table.setDocumentNumber(10042);
    Document bill = (Document) DocumentDao.getInstance().readByNumber(appctx, 2);
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("table", table);
    params.put("Copy", Boolean.FALSE);
    // Generating the bill writes the coupon into a push message with subject INTERFACE, whose
    // params are searched as text.
    DocumentGeneratorImpl.getInstance().getOutput(appctx, params, bill, session);
    String coupons = appctx.getPersistencySession().executeJdbcQueryArray("SELECT params FROM PushMessages WHERE subject = 'INTERFACE'").toString();
    // day of the year, branch 13 (organization 4713), the bill's last four digits 0042
    String day = String.format("%03d", Integer.parseInt(new SimpleDateFormat("D").format(new Date())));
    // The expected GUTNR starts with the fixed 227, then the day, the branch digits 13 and 0042.
    assertTrue(coupons, coupons.contains("<GUTNR>227" + day + "130042"));
  }

  @Test(timeout = 300000)
  public void theDrinkDispenserCreditsOfTwoArticlesOfOneSlipAreBothKept() {
    // as the print thread credits each article of a slip in one context, the day's first of each
    ApplicationContext ctx = context(4713);
    try {
      ctx.getPersistencySession().beginTransaction();
      // Article 100 and the article with id 0, two different articles of one slip.
      for (SalesArticle article : new SalesArticle[] {(SalesArticle) SalesArticleDao.getInstance().readByNumber(ctx, ARTICLE), (SalesArticle) SalesArticleDao.getInstance().read(ctx, 0)}) {
        DDWeakCredit credit = DDWeakCreditDao.getInstance().newInstance(ctx);
        credit.setTerminal((Terminal) TerminalDao.getInstance().readByNumber(ctx, 0));
        credit.setWaiter((Waiter) WaiterDao.getInstance().readByNumber(ctx, 7));
        credit.setArticle(article);
        credit.setBusinessdate(ctx.getOrganization().getBusinessDate());
        credit.setBooked(2);
        // Each credit books 2 and draws 0. Both calls must succeed inside the one open
        // transaction.
        assertTrue("credit of " + article.getName(), DDWeakCreditManagerImpl.getInstance().addBookedDrawnWeakCredit(ctx, credit, 2, 0));
      }
      assertTrue(ctx.getPersistencySession().commitTransaction());
      // Read through appctx after the commit, two rows with booked = 2 show that the second credit
      // did not replace the first.
      assertEquals("2", String.valueOf(appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(*) FROM DDWeakCredit WHERE booked = 2").get(0).get(0)));
    } finally {
      // Only the test's own context is closed; appctx is still used by the other tests.
      ApplicationController.getInstance().closeApplicationContext(ctx);
    }
  }

  /**
   * Sends an OPEN ARTICLE command with the PLU as text and "plu" set to "Y"; the handler books on
   * the session's table.
   */
  private Result[] bookPlu(String plu) {
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("plu", "Y");
    return ArticleCommandHandler.getInstance().handleCommand(appctx, new SimpleCommand(Actions.OPEN, Subjects.ARTICLE, plu, params));
  }

  @Test(timeout = 300000)
  public void articleHandlerBooksAndRefusesUnknownArticleOrClosedTable() {
    TableHeader table = bm.openTable(appctx, "13", session);
    // The handler books on the session's table, so the table is set there first.
    session.setTable(table);
    Result[] booked = bookPlu(String.valueOf(ARTICLE));
    assertEquals(booked[0].getAmadeusCode(), Severity.INFO, booked[0].getSeverity());
    // One booked piece gives a balance of exactly one PRICE.
    assertEquals(PRICE, bm.getBalance(appctx, table));
    Result[] unknown = bookPlu("999");
    assertEquals(unknown[0].getAmadeusCode(), Severity.FAIL, unknown[0].getSeverity());
    assertEquals(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.toString(), unknown[0].getAmadeusCode());

    // Document number 5 marks the table as closed. The handler refuses the booking, and the table
    // still holds only the one booking made above.
    table.setDocumentNumber(5);
    Result[] closed = bookPlu(String.valueOf(ARTICLE));
    assertEquals(closed[0].getAmadeusCode(), Severity.FAIL, closed[0].getSeverity());
    assertEquals(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.toString(), closed[0].getAmadeusCode());
    assertEquals(1, table.getDataFromDB(appctx).length);
  }

  /**
   * Organizations first and first + 1 in one schema, as an older database holds them, and the SQL
   * that gives a row of each the state before the update routines; a connection to the schema.
   */
  private static Connection sharedSchema(String schema, int first, String... sql) throws Exception {
    // The first organization creates the schema; setupSchema then adds first + 1 to the same
    // schema as a business organization.
    TestOrganization.business(schema, first, "Shared A", null, null);
    DatabaseSchemaCreator.getInstance().setupSchema(schema, first + 1, first + 1, "Shared B", OrganizationType.BUSINESS);
    Connection shared = PersistencyManagerV2.getInstance().getApplicationConnection(schema);
    for (String command : sql) {
      // The SQL runs in the given order on the new schema, so a column change comes before the
      // rows that rely on it.
      shared.createStatement().execute(command);
    }
    // The caller closes the connection; both tests do so through try-with-resources.
    return shared;
  }

  /**
   * Reads the first column of the first row, so the query has to return at least one row.
   */
  private static long count(Connection connection, String sql) throws Exception {
    ResultSet rs = connection.createStatement().executeQuery(sql);
    rs.next();
    return rs.getLong(1);
  }

  @Test(timeout = 300000)
  public void updateResetsTheMasterWaitersOfEveryOrganizationOfTheSchema() throws Exception {
    // masterwaiter_id is made nullable with a NULL default, and one row is inserted per
    // organization without it, so both start out NULL.
    try (Connection shared = sharedSchema("amadeus_4715", 4715, "ALTER TABLE TableData MODIFY COLUMN masterwaiter_id INTEGER DEFAULT NULL",
        "INSERT INTO TableData (organization_id) VALUES (4715), (4716)")) {
      for (int org : new int[] {4715, 4716}) {
        // The routine runs once for each organization, read by number through the shared context.
        DeltaRoutine000002Snapshot.getInstance().executeUpdate((Organization) OrganizationDao.getInstance().readByNumber(appctx, org));
      }
      // No NULL left means the rows of both organizations in the schema were set.
      assertEquals(0, count(shared, "SELECT COUNT(*) FROM TableData WHERE masterwaiter_id IS NULL"));
    }
  }

  @Test(timeout = 300000)
  public void updateGivesTheTerminalsOfEveryOrganizationOfTheSchemaAnAlias() throws Exception {
    // alias_id is made nullable, and both organizations get a terminal with the same number 7 and
    // no alias.
    try (Connection shared = sharedSchema("amadeus_4717", 4717, "ALTER TABLE Terminals MODIFY COLUMN alias_id INTEGER DEFAULT NULL",
        "INSERT INTO Terminals (organization_id, number, name) VALUES (4717, 7, 'Kasse'), (4718, 7, 'Kasse')")) {
      for (int org : new int[] {4717, 4718}) {
        DeltaRoutine010401.getInstance().executeUpdate((Organization) OrganizationDao.getInstance().readByNumber(appctx, org));
      }
      // No terminal without an alias is left for either organization of the schema.
      assertEquals(0, count(shared, "SELECT COUNT(*) FROM Terminals WHERE alias_id IS NULL"));
    }
  }
}
