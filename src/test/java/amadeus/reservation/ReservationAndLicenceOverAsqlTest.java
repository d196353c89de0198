/*
 * Runs organization 7 on MariaDB through one AsqlSession shared by every test. Setup starts the
 * licence portal server on a free port, points licence.url at it, builds the master and business
 * schemas from pos.sql, sets the organization's code and initializes the session. Commands reach
 * the interpreter either through run(), as terminal 1, or through ratskeller(), which wraps an XML
 * request in a GZIP-compressed Base64 INVOKE INTERFACE command. state() reads a stored reservation
 * back in its own application context. The interface tests each insert a device row with a
 * different id and number, because they share one schema.
 */
package amadeus.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import amadeus.biz.command.Actions;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.CommandSequenceImpl;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.session.AsqlSession;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.licence.client.ClientLicenceManager;
import amadeus.licence.client.LicenceStatus;
import amadeus.licence.portal.LicencePortalStandIn;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.reservation.impl.ReservationManagerImpl;
import amadeus.testcase.TestOrganization;

/**
 * Terminal 1 of organization 7 (the master data pos.sql of PointOfSaleTest) over the interpreter as
 * AsqlSession hands it the commands: the licence check at the organization's initialization asks
 * the licence portal stand-in, and a reservation is listed, checked in at a table and cancelled.
 * Needs MariaDB (scripts/mariadb.sh).
 */
public class ReservationAndLicenceOverAsqlTest {

  /**
   * The business schema name, used both to create the organization and for direct JDBC inserts.
   */
  private static final String SCHEMA = "amadeus_7";
  private static AsqlSession asql;
  private static HttpServer portal;

  @BeforeClass
  public static void organization() throws Exception {
    // Port 0 lets the system pick a free port; the real port is read back so licence.url is set
    // before the organization is created and initialized.
    portal = LicencePortalStandIn.start(0);
    System.setProperty("licence.url", "http://127.0.0.1:" + portal.getAddress().getPort() + "/interface/");
    TestOrganization.master();
    TestOrganization.business(SCHEMA, 7, "Testbetrieb", ReservationAndLicenceOverAsqlTest.class, "/amadeus/biz/interpreter/impl/pos.sql");
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection("amadeus")) {
      // The code is written to the Organizations row of the master schema "amadeus";
      // try-with-resources closes the connection.
      connection.createStatement().executeUpdate("UPDATE Organizations SET code = 'LICENCEKEY7' WHERE id = 7");
    }
    asql = new AsqlSession();
    // If initialization fails, setup fails and none of the tests run.
    assertTrue(asql.initialize(7));
  }

  @AfterClass
  public static void stopPortal() {
    // Clearing the property before stopping the server keeps later classes in the same JVM from
    // using the stopped server's address.
    System.clearProperty("licence.url");
    portal.stop(0);
  }

  private static Result run(Actions action, Subjects subject, String id, String... params) {
    // Every command goes out as terminal "1"; the parameters are passed through unchanged.
    return TestOrganization.run(asql, "1", action, subject, id, params);
  }

  private static void assertOk(Result result) {
    // Success means Severity.INFO; the failure message carries the result's code and text.
    assertEquals(result.getAmadeusCode() + " " + result.getAmadeusMessage(), Severity.INFO, result.getSeverity());
  }

  @Test
  public void initializingTheOrganizationIsRefusedByThePortal() {
    // The command's own result is not checked; what counts is the status ClientLicenceManager
    // records for organization 7 and the portal's refusal text in its last info.
    run(Actions.INITIALIZE, Subjects.ORGANIZATION, null, "acf", "1");
    assertEquals(LicenceStatus.REJECTED, ClientLicenceManager.getInstance().getLicenceStatus(7));
    String info = ClientLicenceManager.getInstance().getLastLicenceInfo(7);
    assertTrue(info, info.contains(LicencePortalStandIn.REFUSAL));
  }

  @Test
  public void reservationIsListedCheckedInAndCancelled() {
    Properties data = new Properties();
    data.setProperty("org_id", "7");
    ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(data);
    // The reservation is made directly through the manager, starting in one hour and ending in
    // two, and saved and committed in its own context, so the interpreter can read it.
    Reservation made = ReservationManagerImpl.getInstance().makeNew(appctx);
    made.setCode("R-17");
    made.setNbrAdults(4);
    made.setCustomerId(0);
    made.setStatus(ReservationStatus.OPEN);
    made.setStartDate(new Date(System.currentTimeMillis() + 3600 * 1000L));
    made.setEndDate(new Date(System.currentTimeMillis() + 7200 * 1000L));
    appctx.getPersistencySession().beginTransaction();
    ReservationManagerImpl.getInstance().save(appctx, made);
    appctx.getPersistencySession().commitTransaction();
    ApplicationController.getInstance().closeApplicationContext(appctx);

    // Terminal, waiter and table are opened in this order before function 605 lists the
    // reservations.
    assertOk(run(Actions.INITIALIZE, Subjects.TERMINAL, null));
    assertOk(run(Actions.INITIALIZE, Subjects.WAITER, "1111"));
    assertOk(run(Actions.OPEN, Subjects.TABLE, "5"));
    Result listed = run(Actions.OPEN, Subjects.FUNCTION, "605");
    assertOk(listed);
    Dataset entry = null;
    // The section is the third result parameter; the loop keeps the entry whose function.number is
    // "605 " plus the reservation id, and if none matches, entry stays null and the next assertion
    // throws.
    for (Dataset listedEntry : ((Section) listed.getParams()[2]).getDataset()) {
      if (("605 " + made.getId()).equals(listedEntry.getVar("function.number"))) {
        entry = listedEntry;
      }
    }
    // The entry's click action repeats its function number with a semicolon, e.g. "FUNC 605 17;"
    // for id 17.
    assertEquals("FUNC 605 " + made.getId() + ";", entry.getAction().getAction());

    // Passing the id as p1 checks the reservation in at the open table 5, which state() reports as
    // "CHECKIN 5".
    assertOk(run(Actions.OPEN, Subjects.FUNCTION, "605", "p1", String.valueOf(made.getId())));
    assertEquals("CHECKIN 5", state(made.getId()));

    assertOk(run(Actions.OPEN, Subjects.FUNCTION, "606"));
    // After function 606 the reservation is OPEN again and its table number is null.
    assertEquals("OPEN null", state(made.getId()));
  }

  /** A command of the Ratskeller reservation system to its interface 5, as the ACF hands it on. */
  private static Section ratskeller(String xml) throws Exception {
    // Interface 5 is the device row the first interface test inserts.
    return ratskeller(5, xml);
  }

  /** The same to the interface of the number. */
  private static Section ratskeller(int device, String xml) throws Exception {
    CommandSequence sequence = new CommandSequenceImpl();
    // The XML travels as a serialized object, GZIP-compressed and Base64-encoded; the
    // unreadable-request test shows that plain Base64 of the raw bytes fails.
    sequence.addCommand(new SimpleCommand(Actions.INVOKE, Subjects.INTERFACE, String.valueOf(device), new HashMap<String, Object>(), "1",
        Base64.encodeObject(xml, Base64.GZIP)));
    // The sequence holds one command, so its result is the first element; the answered section is
    // its third parameter.
    Result result = asql.process(sequence).get(0);
    assertOk(result);
    return (Section) result.getParams()[2];
  }

  @Test
  public void ratskellerReservationIsStoredAndItsStatusAnswered() throws Exception {
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      // The device row with number 5 and category RATSKELLERRESERVATION must exist before
      // ratskeller() addresses interface 5.
      connection.createStatement().executeUpdate("INSERT INTO PeripheralEquipmentDevices (id, organization_id, number, name, acf_id,"
          + " peripheralequipmentdevicetype_id, peripheralequipmentcategory) VALUES (5, 7, 5, 'Ratskeller', 0, 6, 'RATSKELLERRESERVATION')");
    }
    // The start is formatted one week ahead of now.
    String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 7 * 24 * 3600 * 1000L));
    // The first dataset of the answer carries the reservation's id and status.
    Dataset made = ratskeller("<action>reservation</action><reservation id=\"RK-9\"><status>OPEN</status><start>" + start
        + "</start><duration>2:30:00</duration><nbr_adults>2</nbr_adults><lastname>Huber</lastname><customer>K-9</customer></reservation>").getDataset().get(0);
    assertEquals("RK-9 OPEN", made.getVar("id") + " " + made.getVar("status"));
    // The status request finds the reservation by the id given in the reservation element.
    Dataset status = ratskeller("<action>status</action><id>RK-9</id>").getDataset().get(0);
    assertEquals("RK-9 OPEN", status.getVar("id") + " " + status.getVar("status"));
  }

  @Test
  public void ratskellerDetailsGiveTheDocumentDate() throws Exception {
    String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 7 * 24 * 3600 * 1000L));
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      connection.createStatement().executeUpdate("INSERT INTO PeripheralEquipmentDevices (id, organization_id, number, name, acf_id,"
          + " peripheralequipmentdevicetype_id, peripheralequipmentcategory) VALUES (6, 7, 6, 'Ratskeller', 0, 6, 'RATSKELLERRESERVATION')");
      // The reservation must be stored before the TableHeaders insert, which selects its id by
      // code.
      ratskeller(6, "<action>reservation</action><reservation id=\"RK-10\"><status>OPEN</status><start>" + start
          + "</start><duration>2:30:00</duration><nbr_adults>2</nbr_adults><lastname>Huber</lastname><customer>K-10</customer></reservation>");
      // The table header links table 9 and document 12 to the reservation; the details answer
      // reports them.
      connection.createStatement().executeUpdate("INSERT INTO TableHeaders (organization_id, table_number, reservation_id, document, documentdate)"
          + " SELECT 7, '9', id, 12, '2026-12-13 15:40:24' FROM Reservations WHERE code = 'RK-10'");
    }
    Dataset details = ratskeller(6, "<action>details</action><id>RK-10</id>").getDataset().get(0);
    // The stored document date comes back with a T between date and time.
    assertEquals("9 12 2026-12-13T15:40:24", details.getVar("table") + " " + details.getVar("document") + " " + details.getVar("datetime"));
  }

  @Test
  public void ratskellerRequestThatCannotBeReadFails() throws Exception {
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      connection.createStatement().executeUpdate("INSERT INTO PeripheralEquipmentDevices (id, organization_id, number, name, acf_id,"
          + " peripheralequipmentdevicetype_id, peripheralequipmentcategory) VALUES (8, 7, 8, 'Ratskeller', 0, 6, 'RATSKELLERRESERVATION')");
    }
    CommandSequence sequence = new CommandSequenceImpl();
    // The request is encoded with java.util.Base64 from raw bytes, without serialization or GZIP,
    // and the interpreter answers FAIL.
    sequence.addCommand(new SimpleCommand(Actions.INVOKE, Subjects.INTERFACE, "8", new HashMap<String, Object>(), "1",
        java.util.Base64.getEncoder().encodeToString("<action>status</action><id>RK-9</id>".getBytes("UTF-8"))));
    assertEquals(Severity.FAIL, asql.process(sequence).get(0).getSeverity());
  }

  @Test
  public void ratskellerDetailsGiveTheBookedArticles() throws Exception {
    String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 7 * 24 * 3600 * 1000L));
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      connection.createStatement().executeUpdate("INSERT INTO PeripheralEquipmentDevices (id, organization_id, number, name, acf_id,"
          + " peripheralequipmentdevicetype_id, peripheralequipmentcategory) VALUES (9, 7, 9, 'Ratskeller', 0, 6, 'RATSKELLERRESERVATION')");
      ratskeller(9, "<action>reservation</action><reservation id=\"RK-11\"><status>OPEN</status><start>" + start
          + "</start><duration>2:30:00</duration><nbr_adults>2</nbr_adults><lastname>Huber</lastname><customer>K-11</customer></reservation>");
      connection.createStatement().executeUpdate("INSERT INTO TableHeaders (organization_id, table_number, reservation_id)"
          + " SELECT 7, '11', id FROM Reservations WHERE code = 'RK-11'");
      // The VAT factor is stored scaled; the answer gives 19000000 as vat.factor "19.0". The price
      // and balance are stored scaled the same way.
      connection.createStatement().executeUpdate("INSERT INTO Vats (id, organization_id, number, name, factor, label) VALUES (2, 7, 2, '19 %', 19000000, 'B')");
      connection.createStatement().executeUpdate("INSERT INTO TableData (organization_id, tableheader_id, article_id, vat_id, count, price_per_unit, balance)"
          + " SELECT 7, id, 11, 2, 1, 12500000, 12500000 FROM TableHeaders WHERE table_number = '11'");
    }
    // The booked article is the dataset at index 1 of the details answer.
    Dataset article = ratskeller(9, "<action>details</action><id>RK-11</id>").getDataset().get(1);
    assertEquals("article Schnitzel 19.0", article.getVar("type") + " " + article.getVar("salesarticle.name") + " " + article.getVar("vat.factor"));
  }

  @Test
  public void ratskellerReservationsTableIsPaidAndBilled() throws Exception {
    // Unlike the other interface tests, the start here is only one hour ahead of now.
    String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600 * 1000L));
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      connection.createStatement().executeUpdate("INSERT INTO PeripheralEquipmentDevices (id, organization_id, number, name, acf_id,"
          + " peripheralequipmentdevicetype_id, peripheralequipmentcategory) VALUES (10, 7, 10, 'Ratskeller', 0, 6, 'RATSKELLERRESERVATION')");
    }
    ratskeller(10, "<action>reservation</action><reservation id=\"RK-12\"><status>OPEN</status><start>" + start
        + "</start><duration>2:30:00</duration><nbr_adults>2</nbr_adults><lastname>Huber</lastname><customer>K-12</customer></reservation>");
    Properties data = new Properties();
    data.setProperty("org_id", "7");
    ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(data);
    // The id is looked up by code, category and device number 10, so the check-in below can pass
    // it as p1.
    int id = ReservationManagerImpl.getInstance().load(appctx, "RK-12", "RATSKELLERRESERVATION", 10).getId();
    ApplicationController.getInstance().closeApplicationContext(appctx);
    assertOk(run(Actions.INITIALIZE, Subjects.TERMINAL, null));
    assertOk(run(Actions.INITIALIZE, Subjects.WAITER, "1111"));
    assertOk(run(Actions.OPEN, Subjects.TABLE, "12"));
    // Article 11 is booked on table 12 before the check-in.
    assertOk(run(Actions.OPEN, Subjects.ARTICLE, "11", "plu", "Y"));
    assertOk(run(Actions.OPEN, Subjects.FUNCTION, "605", "p1", String.valueOf(id)));
    // Finance 20 and the printed bill close the table, and state() then reports "CLOSED 12".
    assertOk(run(Actions.OPEN, Subjects.FINANCE, "20"));
    assertOk(run(Actions.PRINT, Subjects.BILL, "1"));
    assertEquals("CLOSED 12", state(id));
    // Logging the waiter out leaves the shared session without a waiter for the tests that follow.
    assertOk(run(Actions.INITIALIZE, Subjects.WAITER, null)); // logout
  }

  /** Status and table number of the stored reservation. */
  private static String state(int id) {
    // Each call opens its own context for organization 7 and closes it in finally, even when the
    // load throws.
    Properties data = new Properties();
    data.setProperty("org_id", "7");
    ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(data);
    try {
      Reservation res = ReservationManagerImpl.getInstance().load(appctx, id);
      return res.getStatus() + " " + res.getTableNumber();
    } finally {
      ApplicationController.getInstance().closeApplicationContext(appctx);
    }
  }
}
