package amadeus.biz.interpreter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.CommandSequenceImpl;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.session.AsqlSession;
import amadeus.biz.session.WebSession;
import amadeus.authentication.impl.AuthenticationManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.licence.client.ClientLicenceManager;
import amadeus.licence.client.LicenceStatus;
import amadeus.licence.portal.LicencePortalStandIn;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.testcase.TestOrganization;
import amadeus.web.cockpit.AmadeusCockpit;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Terminal 1 of organization 71 over the interpreter as AsqlSession hands it the commands: after
 * the licence portal stand-in refuses the licence, a bill goes to the printer delayed and the
 * cockpit's licence details show the refusal; a bill is charged to the room of a hotel
 * guest, the hotel's side (guest list, answer) sent over its interface as its ACF does.
 * Needs MariaDB (scripts/mariadb.sh); the master data are in licence-hotel.sql.
 */
public class LicenceAndHotelOverAsqlTest {

  private static final String SCHEMA = "amadeus_71";
  private static AsqlSession asql;
  private static HttpServer portal;

  @BeforeClass
  public static void organization() throws Exception {
    portal = LicencePortalStandIn.start(0);
    System.setProperty("licence.url", "http://127.0.0.1:" + portal.getAddress().getPort() + "/interface/");
    TestOrganization.master();
    TestOrganization.business(SCHEMA, 71, "Hotelbetrieb", LicenceAndHotelOverAsqlTest.class, "licence-hotel.sql");
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection("amadeus")) {
      connection.createStatement().executeUpdate("UPDATE Organizations SET code = 'LICENCEKEY71' WHERE id = 71");
    }
    asql = new AsqlSession();
    assertTrue(asql.initialize(71));
    run(Actions.INITIALIZE, Subjects.TERMINAL, null);
    assertOk(run(Actions.INITIALIZE, Subjects.WAITER, "1111"));
  }

  @AfterClass
  public static void stopPortal() {
    System.clearProperty("licence.url");
    portal.stop(0);
  }

  private static Result run(Actions action, Subjects subject, String id, String... params) {
    return TestOrganization.run(asql, "1", action, subject, id, params);
  }

  private static void assertOk(Result result) {
    assertEquals(result.getAmadeusCode() + " " + result.getAmadeusMessage(), Severity.INFO, result.getSeverity());
  }

  /** The first push message matching the condition, waited for up to 20 s: pushdatetime and params. */
  private static String[] awaitPush(String condition) throws Exception {
    for (int i = 0; i < 200; i++) {
      try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA);
          ResultSet rs = connection.createStatement().executeQuery("SELECT pushdatetime, params FROM PushMessages WHERE " + condition + " ORDER BY id")) {
        if (rs.next()) {
          return new String[] { rs.getString(1), rs.getString(2) };
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no push message where " + condition);
  }

  @Test
  public void afterTheRefusedLicenceABillIsPrintedDelayedAndTheCockpitShowsTheStatus() throws Exception {
    run(Actions.INITIALIZE, Subjects.ORGANIZATION, null, "acf", "1");
    assertEquals(LicenceStatus.REJECTED, ClientLicenceManager.getInstance().getLicenceStatus(71));

    assertOk(run(Actions.OPEN, Subjects.TABLE, "1"));
    assertOk(run(Actions.OPEN, Subjects.ARTICLE, "2x10", "plu", "Y"));
    long printed = System.currentTimeMillis();
    // "open finance 20; print bill 1;" in one line, as a terminal sends it: the bill prints at once
    CommandSequenceImpl sequence = new CommandSequenceImpl();
    sequence.addCommand(new SimpleCommand(Actions.OPEN, Subjects.FINANCE, "20", new HashMap<String, Object>(), "1"));
    sequence.addCommand(new SimpleCommand(Actions.PRINT, Subjects.BILL, "1", new HashMap<String, Object>(), "1"));
    assertOk(asql.process(sequence).get(1));
    // the bill reaches the printer's ACF no earlier than 10 s after it was printed
    String[] bill = awaitPush("global_acf = 7101 AND subject = 'Bon' AND pushdatetime >= " + printed + " AND params LIKE '%Rechnung #%Bier%'");
    assertTrue(bill[0] + " " + printed, Long.parseLong(bill[0]) >= printed + 10 * 1000);

    WebSession web = new WebSession();
    web.login(71);
    assertEquals("REJECTED", cockpit(web, "getlicencestatus"));
    assertTrue(cockpit(web, "getlicencemessage").contains(LicencePortalStandIn.REFUSAL));
  }

  @Test
  public void anInterimBillPrintedAloneReachesThePrinter() throws Exception {
    assertOk(run(Actions.OPEN, Subjects.TABLE, "4"));
    assertOk(run(Actions.OPEN, Subjects.ARTICLE, "3x10", "plu", "Y"));
    // a lone "print bill 1;" before payment: the bill prints in a thread after the command returns
    assertOk(run(Actions.PRINT, Subjects.BILL, "1"));
    awaitPush("global_acf = 7101 AND subject = 'Bon' AND params LIKE '%Zwischenrechnung%<var key=\"table.number\">4<%Bier%'");
  }

  @Test
  public void theBillPrintsAfterTheInterimBillAndThePayment() throws Exception {
    // the interim bill's thread signs the table's rows while the terminal's next commands book
    // and print on them: each table's bill prints, none fails on a row the thread saved
    for (int table = 11; table <= 20; table++) {
      assertOk(run(Actions.OPEN, Subjects.TABLE, "" + table));
      assertOk(run(Actions.OPEN, Subjects.ARTICLE, "10", "plu", "Y"));
      assertOk(run(Actions.PRINT, Subjects.BILL, "1"));
      assertOk(run(Actions.OPEN, Subjects.FINANCE, "20"));
      assertOk(run(Actions.PRINT, Subjects.BILL, "1"));
    }
  }

  @Test
  public void aBillIsChargedToTheRoomOfAGuestTheHotelConfirms() throws Exception {
    chargeToRoom("2", "R-5", 0);
    String booking = awaitPush("subject = 'INTERFACE' AND params LIKE '%<BOOKING><RESERVATIONR>R-5<%'")[1];
    assertTrue(booking, booking.contains("<BALANCE>7.0</BALANCE>"));
    awaitPush("subject = 'Terminal' AND params LIKE '%" + CodeDefinition.FINANCE_CLOSE_OK + "%'");
    assertEquals(1, paidToRoom("2"));
  }

  @Test
  public void aGuestTheHotelDoesNotConfirmIsNotCharged() throws Exception {
    chargeToRoom("3", "R-6", 1);
    awaitPush("subject = 'Terminal' AND params LIKE '%" + CodeDefinition.ROOM_OPEN_INVALID_INPUT + "%'");
    assertEquals(0, paidToRoom("3"));
  }

  /**
   * Books 7.00 on the table and charges it to the room of the reservation at hotel interface 9;
   * the hotel (its guest list sent first) answers the server's question whether the guest is in
   * the house with this result (0: yes).
   */
  private static void chargeToRoom(String table, String reservation, int result) throws Exception {
    AsqlSession hotel = new AsqlSession();
    assertTrue(hotel.initialize(71));
    String today = new SimpleDateFormat("ddMMyyyy").format(new Date());
    String guests = "<RESERVATIONS>";
    for (String[] guest : new String[][] { { "R-5", "12", "Huber" }, { "R-6", "14", "Maier" } }) {
      guests += "<RESERVATION><RESNR>" + guest[0] + "</RESNR><ROOM>" + guest[1] + "</ROOM><GUEST>" + guest[2] + "</GUEST><RESDATEFROM>" + today
          + "</RESDATEFROM><RESDATEUNITL>" + today + "</RESDATEUNITL></RESERVATION>";
    }
    assertOk(invoke(hotel, guests + "</RESERVATIONS>"));
    // the hotel's ACF logs in, as AsqlProtocol has it when the ACF connects
    assertTrue(AuthenticationManagerImpl.getInstance().authenticateGlobalAcf("ACF7101", "TAN7101", "127.0.0.1") != null);

    assertOk(run(Actions.OPEN, Subjects.TABLE, table));
    assertOk(run(Actions.OPEN, Subjects.ARTICLE, "2x10", "plu", "Y"));
    Result started = run(Actions.OPEN, Subjects.ROOM, "9", "room", reservation.equals("R-5") ? "12" : "14", "guest", reservation);
    assertEquals(started.getAmadeusMessage(), CodeDefinition.FINANCE_OPEN_STARTED.toString(), started.getAmadeusCode());
    String asked = awaitPush("subject = 'INTERFACE' AND params LIKE '%<RESERVATIONR>" + reservation + "</RESERVATIONR></ISGUESTINHOUSE>%'")[1];
    assertOk(invoke(hotel, "<BOOKINGANSWER><MESSAGENR>" + StringUtils.substringBetween(asked, "<MESSAGNR>", "</MESSAGNR>")
        + "</MESSAGENR><RESULT>" + result + "</RESULT></BOOKINGANSWER>"));
  }

  /** The payments of the table with the room's finance type 40. */
  private static int paidToRoom(String table) throws Exception {
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA);
        ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM TableData d JOIN TableHeaders h ON d.tableheader_id = h.id"
            + " WHERE h.table_number = '" + table + "' AND d.financetype_id = 40 AND d.balance = -7000000")) {
      rs.next();
      return rs.getInt(1);
    }
  }

  @Test
  public void aTerminalsSettingFileIsStoredAsSent() throws Exception {
    // "set interface 1 type terminal file settings.xml xml <Base64>;" with a Windows path in it
    String xml = "<settings><path>C:\\temp\\new</path></settings>";
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("type", "terminal");
    params.put("file", "settings.xml");
    CommandSequenceImpl sequence = new CommandSequenceImpl();
    sequence.addCommand(new SimpleCommand(Actions.SET, Subjects.INTERFACE, "1", params, "1", Base64.encodeObject(xml, Base64.GZIP)));
    assertOk(asql.process(sequence).get(0));
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA);
        ResultSet rs = connection.createStatement().executeQuery("SELECT value FROM DeviceProperties WHERE name = 'settings.xml'")) {
      assertTrue(rs.next());
      assertEquals(xml, rs.getString(1));
    }
  }

  /** What the hotel system sends to its interface 9 over its ACF (gzipped, serialized, Base64). */
  private static Result invoke(AsqlSession hotel, String xml) throws Exception {
    CommandSequenceImpl sequence = new CommandSequenceImpl();
    sequence.addCommand(new SimpleCommand(Actions.INVOKE, Subjects.INTERFACE, "9", new HashMap<String, Object>(), "9", Base64.encodeObject(xml, Base64.GZIP)));
    return hotel.process(sequence).get(0);
  }

  /** The cockpit's licence details (app info, type licencedetails) with this action, for the logged-in web session. */
  private static String cockpit(WebSession web, String action) throws Exception {
    String root = new File(LicenceAndHotelOverAsqlTest.class.getResource("/amadeus/tools/velocity/velocity.properties").toURI()).getParentFile().getParentFile().getParentFile().getParent();
    ServletContext context = proxy(ServletContext.class, (name, args) -> "getRealPath".equals(name) ? root : null);
    AmadeusCockpit cockpit = new AmadeusCockpit();
    cockpit.init(proxy(ServletConfig.class, (name, args) -> "getServletContext".equals(name) ? context : null));
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("app", "info");
    parameters.put("type", "licencedetails");
    parameters.put("action", action);
    HttpSession session = proxy(HttpSession.class, (name, args) -> "getAttribute".equals(name) && "websession".equals(args[0]) ? web : null);
    HttpServletRequest request = proxy(HttpServletRequest.class, (name, args) -> "getParameter".equals(name) ? parameters.get(args[0])
        : "getSession".equals(name) ? session : "getMethod".equals(name) ? "GET" : null);
    StringWriter out = new StringWriter();
    PrintWriter writer = new PrintWriter(out, true);
    cockpit.service((javax.servlet.ServletRequest) request, proxy(HttpServletResponse.class, (name, args) -> "getWriter".equals(name) ? writer : null));
    return out.toString();
  }

  private interface Answer {
    Object answer(String name, Object[] args) throws Exception;
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Answer answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
      Object result = answer.answer(method.getName(), args);
      return result == null && method.getReturnType() == boolean.class ? Boolean.FALSE : result;
    });
  }
}
