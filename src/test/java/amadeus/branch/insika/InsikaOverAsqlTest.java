/*
 * Runs a whole INSIKA business day for organization 19 through AsqlSession, with the soft TIM
 * keystore installed at a temporary path before the organization is set up from insika-pos.sql.
 * Commands reach terminal 1 through run, which fails the test on any result that is not INFO.
 * After the bill is printed, the test polls the database until signed insikadata appears. It then
 * closes the business and counts the signed day-end reports. Finally it exports through a cockpit
 * WebSession and checks the newest export file.
 */
package amadeus.branch.insika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.session.AsqlSession;
import amadeus.biz.session.WebSession;
import amadeus.branch.insika.impl.InsikaImpl;
import amadeus.branch.rksv.smartcard.SoftCardInstaller;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.testcase.TestOrganization;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

/**
 * Terminal 1 of organization 19, with "INSIKA active" in its master data parameters, closes an
 * empty day, then books, pays, prints the bill and closes the business over the interpreter as
 * AsqlSession hands it the commands; the TIM stand-in on the soft card signs. Needs MariaDB.
 */
public class InsikaOverAsqlTest {

  private static final String SCHEMA = "amadeus_19";
  private static AsqlSession asql;

  /**
   * The assertion message names the action, subject, id, code and message, so a failure shows
   * which command broke.
   */
  private static Result run(Actions action, Subjects subject, String id, String... params) {
    Result result = TestOrganization.run(asql, "1", action, subject, id, params);
    assertEquals(action + " " + subject + " " + id + ": " + result.getAmadeusCode() + " " + result.getAmadeusMessage(), Severity.INFO, result.getSeverity());
    return result;
  }

  /**
   * Returns the first column of the first row, or null when there is no row; the polling loop
   * relies on that null.
   */
  private static String query(String sql) throws Exception {
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      ResultSet rs = connection.createStatement().executeQuery(sql);
      return rs.next() ? rs.getString(1) : null;
    }
  }

  @Test
  public void billCarriesInsikaDataAndTheDayEndReportsAndExports() throws Exception {
    // Only a unique free path is wanted. The empty temp file is deleted at once, and the keystore
    // and its .state companion are marked for removal when the JVM exits.
    File keystore = File.createTempFile("insika-softtim", ".p12");
    keystore.delete();
    keystore.deleteOnExit();
    new File(keystore.getPath() + ".state").deleteOnExit();
    // The property is set before the installer starts, so it is in place when the soft TIM is set
    // up.
    System.setProperty("insika.softtim.keystore", keystore.getPath());
    new SoftCardInstaller().contextInitialized(null);
    TestOrganization.master();
    TestOrganization.business(SCHEMA, 19, "INSIKA-Betrieb", InsikaOverAsqlTest.class, "insika-pos.sql");
    asql = new AsqlSession();
    assertTrue(asql.initialize(19));
    run(Actions.INITIALIZE, Subjects.TERMINAL, null);
    run(Actions.INITIALIZE, Subjects.WAITER, "1111");
    run(Actions.CLOSE, Subjects.BUSINESS, null); // a day without sales: the TIM reports before any bill connected it
    run(Actions.INITIALIZE, Subjects.WAITER, "1111");
    run(Actions.OPEN, Subjects.TABLE, "1");
    run(Actions.OPEN, Subjects.ARTICLE, "2x10", "plu", "Y");
    run(Actions.OPEN, Subjects.FINANCE, "20");
    run(Actions.PRINT, Subjects.BILL, "1");
    String bill = null; // the bill's print thread signs it
    // Polls every 200 ms for up to 20 seconds and stops at the first signed value. The union
    // covers open and archived table headers, so the bill is found in either table. If nothing
    // appears in time, bill stays null and the check below fails.
    for (long until = System.currentTimeMillis() + 20000; bill == null && System.currentTimeMillis() < until; Thread.sleep(200)) {
      bill = query("SELECT insikadata FROM TableHeaders WHERE insikadata IS NOT NULL UNION SELECT insikadata FROM TableHeaderArchive WHERE insikadata IS NOT NULL");
    }
    // The bill itself is the assertion message, so a failure shows the data that came back.
    assertTrue(bill, bill.startsWith("<transactionEncoded><itemListEncoded>") && bill.endsWith("</transactionResponse></transactionEncoded>"));
    assertEquals("Business close ok", run(Actions.CLOSE, Subjects.BUSINESS, null).getAmadeusMessage());
    // Two reports are expected: one from the empty day's close and one from the close just above.
    assertEquals("2", query("SELECT COUNT(*) FROM CloseBusinessLog WHERE insikadata LIKE '<reportEncoded><reportRequest>%</reportResponse></reportEncoded>'"));

    WebSession cockpit = new WebSession();
    cockpit.login(19);
    assertEquals("okay", cockpit.initiateInsikaExport(null, null));
    // Takes the InsikaExport_ file modified last, so files left in the directory by earlier
    // exports are not read. get throws if no such file exists.
    File export = Arrays.stream(new File(InsikaImpl.getInstance().getPropertyInsikaExportDirectory()).listFiles((dir, name) -> name.startsWith("InsikaExport_")))
        .max(Comparator.comparingLong(File::lastModified)).get();
    String xml = new String(Files.readAllBytes(export.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(xml, xml.contains("<reportEncoded>") && xml.contains("<transactionEncoded>") && xml.endsWith("</insika>\n"));
  }
}
