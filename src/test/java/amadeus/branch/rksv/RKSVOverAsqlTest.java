/*
 * Drives RKSV receipt signing for organization 18 through AsqlSession, with a soft-card keystore
 * at a temporary path. The class setup runs function 950, bills tables 1 and 2, then runs function
 * 953. The tests read the signed receipts back from open and archived table headers, ordered by
 * RKSV number. Methods run in name order, so the cancellation test adds its credit note before the
 * export test closes the day. The export test checks the hash chain, the amounts, and that the DEP
 * export holds every receipt and passes verification. It also checks that a tampered receipt
 * fails.
 */
package amadeus.branch.rksv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.session.AsqlSession;
import amadeus.biz.session.WebSession;
import amadeus.branch.rksv.common.CashBoxUtils;
import amadeus.branch.rksv.impl.RKSVImpl;
import amadeus.branch.rksv.smartcard.SoftCardInstaller;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.testcase.TestOrganization;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.dep.RKSVDEPExportVerificationModule;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Terminal 1 of organization 18, with "RKSV active" in its master data parameters, bills over the
 * interpreter as AsqlSession hands it the commands; the soft card stand-in signs. Needs MariaDB.
 * The cancellation runs before the day end of the export test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RKSVOverAsqlTest {

  private static final String SCHEMA = "amadeus_18";
  private static AsqlSession asql;

  private static Result run(Actions action, Subjects subject, String id, String... params) {
    Result result = TestOrganization.run(asql, "1", action, subject, id, params);
    assertEquals(action + " " + subject + " " + id + ": " + result.getAmadeusCode() + " " + result.getAmadeusMessage(), Severity.INFO, result.getSeverity());
    return result;
  }

  /**
   * Pays and prints one table; the setup calls it twice, for the bill receipts at indices 1 and 2.
   */
  private static void bill(String table, String articles) {
    run(Actions.OPEN, Subjects.TABLE, table);
    run(Actions.OPEN, Subjects.ARTICLE, articles, "plu", "Y");
    run(Actions.OPEN, Subjects.FINANCE, "20");
    run(Actions.PRINT, Subjects.BILL, "1");
  }

  /** The signed receipts of the organization (open and closed tables) by their RKSV numbers: type, JWS, bill number. */
  private static List<String[]> receipts() throws Exception {
    List<String[]> receipts = new ArrayList<String[]>();
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      // ORDER BY 4 sorts by rksvbillnumber, which is selected only for ordering; each array keeps
      // just the first three columns.
      ResultSet rs = connection.createStatement().executeQuery(
          "SELECT accounting_type, rksvdata, billnumber, rksvbillnumber FROM TableHeaders WHERE rksvdata IS NOT NULL"
          + " UNION SELECT accounting_type, rksvdata, billnumber, rksvbillnumber FROM TableHeaderArchive WHERE rksvdata IS NOT NULL ORDER BY 4");
      while (rs.next()) {
        receipts.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
      }
    }
    return receipts;
  }

  /**
   * The compact JWS is header.payload.signature. The payload is decoded and split on underscores.
   * The tests read index 5 as the amount, index 10 as the turnover counter field and index 12 as
   * the chaining value.
   */
  private static String[] elements(String jws) {
    return new String(CashBoxUtils.base64Decode(jws.split("\\.")[1], true), StandardCharsets.UTF_8).split("_");
  }

  @BeforeClass
  public static void startReceiptTwoBillsAndANullReceipt() throws Exception {
    // The temp file is deleted at once so that only its unique path is used.
    File keystore = File.createTempFile("rksv-softcard", ".p12");
    keystore.delete();
    System.setProperty("rksv.softcard.keystore", keystore.getPath());
    new SoftCardInstaller().contextInitialized(null);
    TestOrganization.master();
    TestOrganization.business(SCHEMA, 18, "RKSV-Betrieb", RKSVOverAsqlTest.class, "rksv-pos.sql");
    asql = new AsqlSession();
    assertTrue(asql.initialize(18));
    run(Actions.INITIALIZE, Subjects.TERMINAL, null);
    run(Actions.INITIALIZE, Subjects.WAITER, "1111");
    // This order fixes the indices the tests use: index 0 first, the bills of tables 1 and 2 at 1
    // and 2, and 953's receipt at 3.
    run(Actions.OPEN, Subjects.FUNCTION, "950");
    bill("1", "2x10");
    bill("2", "10");
    run(Actions.OPEN, Subjects.FUNCTION, "953");
  }

  @Test
  public void receiptsChainTheNullReceiptHasNoTurnoverAndTheExportAfterTheDayEndIsVerified() throws Exception {
    List<String[]> receipts = receipts();
    // At least four, because the cancellation test runs first and adds a fifth receipt.
    assertTrue(receipts.size() >= 4);
    // The chain value of receipt 2 must equal the first 8 bytes of the SHA-256 of receipt 1's
    // whole JWS, encoded with CashBoxUtils.
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(receipts.get(1)[1].getBytes(StandardCharsets.UTF_8));
    assertEquals(CashBoxUtils.base64Encode(Arrays.copyOf(hash, 8), false), elements(receipts.get(2)[1])[12]);
    // Two of article 10 give 7,00 and one gives 3,50; the receipt from function 953 carries 0,00.
    assertEquals("7,00", elements(receipts.get(1)[1])[5]);
    assertEquals("3,50", elements(receipts.get(2)[1])[5]);
    assertEquals("0,00", elements(receipts.get(3)[1])[5]);

    // The day is closed before the export is started.
    run(Actions.CLOSE, Subjects.BUSINESS, null);
    WebSession cockpit = new WebSession();
    cockpit.login(18);
    assertTrue(cockpit.initiateRksvExport(null, null).contains("RKSV_Export_erfolgreich"));
    String export = new String(Files.readAllBytes(new File(RKSVImpl.getInstance().getPropertyRksvExportDirectory(),
        "dep-export-from-Amadeus.json").toPath()), StandardCharsets.UTF_8);
    for (String[] receipt : receipts) {
      assertTrue(export.contains(receipt[1]));
    }
    // The AES key comes from rksv.properties on RKSVImpl's classpath and is handed to the verifier
    // with the export.
    Properties settings = new Properties();
    try (InputStream is = RKSVImpl.class.getClassLoader().getResourceAsStream("rksv.properties")) {
      settings.load(is);
    }
    assertEquals(VerificationState.PASS, verify(export, settings.getProperty("AESKey")));
    // Rewrites receipt 1's payload from 7,00 to 6,00 but keeps its header and signature. Neither
    // that signature nor receipt 2's chain value matches the changed receipt any longer, so
    // verification must fail.
    String[] parts = receipts.get(1)[1].split("\\.");
    String changed = parts[0] + "." + CashBoxUtils.base64Encode(new String(CashBoxUtils.base64Decode(parts[1], true),
        StandardCharsets.UTF_8).replace("_7,00_", "_6,00_").getBytes(StandardCharsets.UTF_8), true) + "." + parts[2];
    assertEquals(VerificationState.FAIL, verify(export.replace(receipts.get(1)[1], changed), settings.getProperty("AESKey")));
  }

  /** The DEP export verified alone: the certificate is the one the export carries. */
  private static VerificationState verify(String export, String aesKey) {
    return new RKSVDEPExportVerificationModule().verifySingle(BaseVerificationModule.prepareInput(
        new VerificationProperty(VerificationInputOutput.RECEIPT, export),
        new VerificationProperty(VerificationInputOutput.AESKEY, aesKey))).getVerificationState();
  }

  @Test
  public void cancellingABillSignsAStornoReceipt() throws Exception {
    // p1 is the bill number of receipt 2, the 3,50 bill of table 2, and function 212 follows.
    run(Actions.OPEN, Subjects.FUNCTION, "214", "p1", receipts().get(2)[2]);
    run(Actions.OPEN, Subjects.FUNCTION, "212");
    List<String[]> receipts = receipts();
    // Five receipts are the four from the setup plus the credit note. This count holds only
    // because this test runs before the export test.
    assertEquals(5, receipts.size());
    assertEquals("CREDITNOTE", receipts.get(4)[0]);
    // On the cancellation, field 10 holds the encoded STO marker in place of the turnover counter.
    assertEquals(CashBoxUtils.base64Encode("STO".getBytes(), false), elements(receipts.get(4)[1])[10]);
    assertEquals("-3,50", elements(receipts.get(4)[1])[5]); // the credit note's bookings are negated
  }
}
