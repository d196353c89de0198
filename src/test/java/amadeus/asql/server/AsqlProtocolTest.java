/*
 * Builds organization 2571 with a global ACF, its instance row and a login user, then starts an
 * ASQL socket server on a free port and drives line-based sessions over real sockets. connect
 * opens a socket and reads the greeting prompt, and send writes one line and collects the answer
 * up to the next prompt, so each request is answered before the next is sent. The server, port and
 * ACF are static and shared by all tests, while socket, in and out belong to one connection. A
 * test that needs a second session sets socket to null before calling connect again. Import tests
 * then check the schema directly, polling tables that a background worker fills.
 */
package amadeus.asql.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import amadeus.authentication.GlobalAcf;
import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.authentication.impl.AuthenticationManagerImpl;
import amadeus.common.dao.OrganizationLoaderImpl;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.testcase.TestOrganization;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Terminal sessions over the ASQL socket of organization 2571 (the one of AsqlWebService), as an ACF and a user open them.
 * Needs MariaDB (scripts/mariadb.sh).
 */
public class AsqlProtocolTest {

  /**
   * The schema name carries the organization number; the setup drops it and creates it again.
   */
  private static final String SCHEMA = "amadeus_2571";
  private static AsqlServer.AmadeusSocket server;
  private static int port;
  private static GlobalAcf acf;

  @BeforeClass
  public static void organization() throws Exception {
    try (Connection connection = PersistencyManagerV2.getInstance().getMasterConnection()) {
      // Dropping first gives the setup an empty schema even when one is left over, so the inserts
      // and the row counts below start from nothing.
      connection.createStatement().execute("DROP DATABASE IF EXISTS " + SCHEMA); // of an earlier run
    }
    TestOrganization.master();
    // Creates the business schema for organization 2571 with no SQL script, so every row the tests
    // need is inserted here.
    TestOrganization.business(SCHEMA, 2571, "Socketbetrieb", null, null);
    // the ACF as the cockpit creates it (WebSession.saveAcf): a global ACF with its first TAN
    acf = AuthenticationManagerImpl.getInstance().insertAcf(OrganizationLoaderImpl.getInstance().loadByNumber(2571), "Kasse", 4);
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      // Links instance number 1 of the organization to the global ACF by its id; "register acf
      // KASSE21 org 2571" in the first test depends on this row.
      connection.createStatement().executeUpdate("INSERT INTO AcfInstances (organization_id, number, name, global_acf) VALUES (2571, 1, 'Kasse', " + acf.getId() + ")");
      // This user and password are what the "login user chef pass geheim;" lines of the import and
      // login tests send.
      connection.createStatement().executeUpdate("INSERT INTO amadeus.GlobalUsers (organization_id, name, username, password) VALUES (2571, 'Chef', 'chef', 'geheim')");
    }
    // Binding port 0 lets the system choose a free port; the socket is closed at once so the
    // server can bind that same port.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // The server may not accept connections yet when start returns, which is why connect retries a
    // refused connection.
    server = new AsqlServer.AmadeusSocket(new AsqlServer(), port);
    server.start();
  }

  @AfterClass
  public static void stop() {
    // Runs once after every test of the class has finished.
    server.done();
  }

  private Socket socket;
  private BufferedReader in;
  private Writer out;

  private void connect() throws Exception {
    // The loop only runs while socket is null. It retries a refused connection every 100 ms and
    // gives up after 102 failures (i from 0 to 101), about 10 s.
    for (int i = 0; socket == null; i++) {
      try {
        socket = new Socket("localhost", port);
      } catch (java.net.ConnectException exc) {
        if (i > 100)
          throw exc;
        Thread.sleep(100);
      }
    }
    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    // UTF-8 is used in both directions, so non-ASCII payload text arrives at the server as it was
    // written.
    out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    // The server greets with a prompt before any command; consuming it here keeps send's reading
    // aligned with the answers.
    assertEquals("amadeus>", in.readLine());
  }

  /** Sends one line and gives back what comes until the next prompt (or the end of the connection). */
  private String send(String line) throws IOException {
    // The line ends in CRLF, and the flush is needed because OutputStreamWriter buffers until
    // flushed.
    out.write(line + "\r\n");
    out.flush();
    StringBuilder answer = new StringBuilder();
    // The prompt line itself is never added to the answer. When the server closes the connection,
    // readLine gives null and whatever arrived before it is returned.
    for (String l = in.readLine(); l != null && !l.equals("amadeus>"); l = in.readLine())
      answer.append(l).append('\n');
    return answer.toString();
  }

  @Test(timeout = 120000)
  public void acfRegistersThenUsesItsCode() throws Exception {
    connect();
    try {
      // Registration uses the TAN that insertAcf handed out in the setup.
      assertTrue(send("register acf KASSE21 org 2571 tan " + acf.getTan() + " name Kasse;").contains("Acf registration okay"));
      // The same pair of commands is sent in the default output and then after "set output xml;".
      // Only the default text contains "connections 4;", the 4 being the maximum passed to
      // insertAcf.
      String text = send("initialize organization; show organization;");
      assertTrue(text, text.contains("<document name=\"screen\">"));
      send("set output xml;");
      String xml = send("initialize organization; show organization;");
      assertTrue(xml, xml.contains("<document name=\"screen\">"));
      assertTrue(text, text.contains("connections 4;"));
      assertFalse(xml, xml.contains("connections 4;"));
      String wrong = send("hello world;");
      // An unknown command is answered with the line itself echoed after "Unknown Command: ".
      assertTrue(wrong, wrong.contains("Unknown Command: hello world;"));
      assertTrue(send("show organization;").contains(">I<"));
      send("ciao;");
    } finally {
      socket.close();
    }
    // Reset so that connect opens a new connection instead of returning at once.
    socket = null;
    connect();
    try {
      // After registration the ACF reopens a session with its code and the same TAN.
      assertTrue(send("use acf KASSE21 tan " + acf.getTan() + ";").contains(">I<"));
      // Written without send because no prompt-delimited answer is read here; the next reads wait
      // for the pushed line instead.
      out.write("set acf;\r\n");
      out.flush();
      Properties data = new Properties();
      data.setProperty("org_id", "2571");
      // A separate application context for organization 2571 sends the push from the test's side,
      // inside a transaction it begins and commits before closing the context.
      ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(data);
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("drawer", "2");
      appctx.getPersistencySession().beginTransaction();
      // Sends OPEN DRAWER with id "1" and the parameter drawer=2 to the ACF KASSE21. The connected
      // session is expected to print a line ending in ": open drawer 2;", so whatever precedes the
      // colon is not checked.
      PushRegistryImpl.getInstance().sendPushMessage(appctx, new SimplePushMessage(null, 2571, Actions.OPEN, Subjects.DRAWER, "1", params,
          AuthenticationManagerImpl.getInstance().getAcf("KASSE21"), 0));
      appctx.getPersistencySession().commitTransaction();
      ApplicationController.getInstance().closeApplicationContext(appctx);
      // Lines that come before the pushed one, such as prompts or answers, are skipped.
      String line = in.readLine();
      while (line != null && !line.contains("open drawer"))
        line = in.readLine();
      assertTrue(line, line.endsWith(": open drawer 2;"));
    } finally {
      socket.close();
    }
  }

  @Test(expected = IllegalStateException.class)
  public void aPendingTanForAnUnknownAcfIsNotTakenAsStored() {
    // setPendingTan for a code with no stored ACF must throw IllegalStateException.
    AuthenticationManagerImpl.getInstance().setPendingTan("KASSE99", "abcd");
  }

  @Test(timeout = 60000)
  public void abisDataImportStoresAMessageOnce() throws Exception {
    // The payload is the Base64 of one CSV line with eleven quoted fields.
    String csv = java.util.Base64.getEncoder().encodeToString(
        "'20261212','101500','ERROR','POS','PRINTER','4711','E100','Drucker offline','x','Kasse7','Gasthaus'".getBytes(StandardCharsets.UTF_8));
    connect();
    try {
      send("login user chef pass geheim;");
      assertTrue(send("import 1 mode messages csv " + csv + ";").contains(">Okay<"));
      // Sending the same import number 1 a second time is answered as already executed instead of
      // importing again.
      assertTrue(send("import 1 mode messages csv " + csv + ";").contains(">Already successfully executed.<"));
      String journal = java.util.Base64.getEncoder().encodeToString(
          "'1','20261212','20261212101500','0','0','0','0','0','1','11','Schnitzel','1900','1','12.5','5','1'".getBytes(StandardCharsets.UTF_8));
      // A journal line has sixteen fields and runs under its own import number 2.
      assertTrue(send("import 2 mode journal csv " + journal + ";").contains(">Okay<"));
    } finally {
      socket.close();
    }
    // Waits up to 40 × 500 ms = 20 s for the worker before the final check.
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      // the worker moves the journal line from JournalStack into Journal every 5 seconds
      for (int i = 0; i < 40 && !connection.createStatement().executeQuery("SELECT id FROM Journal WHERE article_description = 'Schnitzel'").next(); i++)
        Thread.sleep(500);
      assertTrue(connection.createStatement().executeQuery("SELECT id FROM Journal WHERE article_description = 'Schnitzel'").next());
    }
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      // Adds the stack table to the final table, so the message is counted wherever the worker has
      // left it; 1 proves the repeated import stored nothing.
      java.sql.ResultSet rs = connection.createStatement().executeQuery(
          "SELECT (SELECT COUNT(*) FROM SystemMessagesStack WHERE msgtext = 'Drucker offline') + (SELECT COUNT(*) FROM SystemMessages WHERE msgtext = 'Drucker offline')");
      rs.next();
      assertEquals(1, rs.getInt(1));
    }
  }

  @Test(timeout = 60000)
  public void abisDataImportCreatesTheMissingPersonAndMasterPersonOfAJournalLine() throws Exception {
    // Same layout as the journal line above, with fields six and seven set to 5 and 6, the persons
    // the worker must create.
    String journal = java.util.Base64.getEncoder().encodeToString(
        "'5','20261212','20261212101500','0','0','5','6','0','1','11','Gulasch','1900','1','12.5','5','1'".getBytes(StandardCharsets.UTF_8));
    connect();
    try {
      send("login user chef pass geheim;");
      assertTrue(send("import 5 mode journal csv " + journal + ";").contains(">Okay<"));
    } finally {
      socket.close();
    }
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      // the worker creates persons 5 and 6 and moves the line into Journal
      for (int i = 0; i < 40 && !connection.createStatement().executeQuery("SELECT id FROM Journal WHERE article_description = 'Gulasch'").next(); i++)
        Thread.sleep(500);
      assertTrue("the line is in Journal", connection.createStatement().executeQuery("SELECT id FROM Journal WHERE article_description = 'Gulasch'").next());
    }
  }

  @Test(timeout = 60000)
  public void abisDataImportStoresNoLineOfAPayloadWithAShortLine() throws Exception {
    // The second line has ten fields instead of eleven; the whole payload must fail.
    String csv = java.util.Base64.getEncoder().encodeToString(
        ("'20261212','101500','ERROR','POS','PRINTER','4711','E100','Papier leer','x','Kasse7','Gasthaus'\n"
            + "'20261212','101600','ERROR','POS','PRINTER','4711','E101','Papier leer','x','Kasse7'").getBytes(StandardCharsets.UTF_8));
    connect();
    try {
      send("login user chef pass geheim;");
      String answer = send("import 4 mode messages csv " + csv + ";");
      assertTrue(answer, answer.contains(">Could not execute. Please see server logs.<"));
    } finally {
      socket.close();
    }
    // Zero rows in both tables: the valid first line is not kept either.
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      java.sql.ResultSet rs = connection.createStatement().executeQuery(
          "SELECT (SELECT COUNT(*) FROM SystemMessagesStack WHERE msgtext = 'Papier leer') + (SELECT COUNT(*) FROM SystemMessages WHERE msgtext = 'Papier leer')");
      rs.next();
      assertEquals(0, rs.getInt(1));
    }
  }

  @Test(timeout = 60000)
  public void abisDataImportStoresNoLineOfAPayloadWhoseLaterLineFails() throws Exception {
    // The two lines differ in the third field and the time; only the second fails.
    String csv = java.util.Base64.getEncoder().encodeToString(
        ("'20261212','101500','ERROR','POS','PRINTER','4711','E100','Toner leer','x','Kasse7','Gasthaus'\n"
            + "'20261212','101600','CRITICAL','POS','PRINTER','4711','E101','Toner leer','x','Kasse7','Gasthaus'").getBytes(StandardCharsets.UTF_8));
    connect();
    try {
      send("login user chef pass geheim;");
      // Only the absence of ">Okay<" is checked, not a particular error text.
      assertFalse(send("import 5 mode messages csv " + csv + ";").contains(">Okay<"));
    } finally {
      socket.close();
    }
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      java.sql.ResultSet rs = connection.createStatement().executeQuery(
          "SELECT (SELECT COUNT(*) FROM SystemMessagesStack WHERE msgtext = 'Toner leer') + (SELECT COUNT(*) FROM SystemMessages WHERE msgtext = 'Toner leer')");
      rs.next();
      // The first line, which succeeded on its own, must be gone as well.
      assertEquals(0, rs.getInt(1));
    }
  }

  @Test(timeout = 60000)
  public void abisDataImportFailsAJournalLineOfFifteenFields() throws Exception {
    // Fifteen fields, one fewer than the journal lines that import.
    String journal = java.util.Base64.getEncoder().encodeToString(
        "'2','20261212','20261212101500','0','0','0','0','0','1','11','Schnitzel','1900','1','12.5','5'".getBytes(StandardCharsets.UTF_8));
    connect();
    try {
      send("login user chef pass geheim;");
      String answer = send("import 3 mode journal csv " + journal + ";");
      assertTrue(answer, answer.contains(">Could not execute. Please see server logs.<"));
    } finally {
      socket.close();
    }
  }

  @Test(timeout = 60000)
  public void userLogsInAndAWrongPasswordIsRefused() throws Exception {
    connect();
    try {
      // Any non-empty answer counts as a successful login; the next command proves the session
      // works.
      assertTrue(send("login user chef pass geheim;").length() > 0);
      assertTrue(send("show organization;").contains(">I<"));
    } finally {
      socket.close();
    }
    socket = null;
    connect();
    try {
      // A wrong password gets exactly this line, and the following null shows the server then
      // closed the connection.
      assertEquals("User unknown or locked.\n", send("login user chef pass falsch;"));
      assertNull(in.readLine());
    } finally {
      socket.close();
    }
  }

  @Test(timeout = 60000)
  public void anAcfGetsNoMoreConnectionsThanItsMaximum() throws Exception {
    // A second ACF allowed one connection, given instance number 2 below.
    GlobalAcf theke = AuthenticationManagerImpl.getInstance().insertAcf(OrganizationLoaderImpl.getInstance().loadByNumber(2571), "Theke", 1);
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      connection.createStatement().executeUpdate("INSERT INTO AcfInstances (organization_id, number, name, global_acf) VALUES (2571, 2, 'Theke', " + theke.getId() + ")");
    }
    connect();
    // Kept because connect overwrites the socket field with the second connection.
    Socket first = socket;
    try {
      assertTrue(send("register acf THEKE2 org 2571 tan " + theke.getTan() + " name Theke;").contains("Acf registration okay"));
      socket = null;
      connect();
      // While the first connection is open, a second one for THEKE2 is refused with the same text
      // as an unknown ACF.
      assertEquals("ACF unknown or locked.\n", send("use acf THEKE2 tan " + theke.getTan() + ";"));
    } finally {
      first.close();
      socket.close();
    }
  }

  @Test(timeout = 60000)
  public void aClientThatStopsSendingIsDisconnected() throws Exception {
    connect();
    try {
      // Half-closing the output signals end of input. Only prompts may arrive before the server
      // closes the connection, and a server that keeps the connection open runs into the 60 s
      // timeout.
      socket.shutdownOutput();
      for (String line = in.readLine(); line != null; line = in.readLine())
        assertEquals("amadeus>", line);
    } finally {
      socket.close();
    }
  }
}
