package amadeus.biz.interpreter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amadeus.biz.asql.ASQLLexer;
import amadeus.biz.asql.ASQLParser;
import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.CommandFactory;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.CommandSequenceImpl;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.interpreter.impl.finance.voucher.impl.VoucherOnlineImpl;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.replication.rest.RestTool;
import amadeus.biz.replication.rest.code.ObjectFactory;
import amadeus.biz.replication.rest.code.Replication;
import amadeus.biz.replication.rest.code.Vat;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.session.AsqlSession;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.OrganizationType;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.testcase.SqlScriptRunner;
import amadeus.tools.DatabaseSchemaCreator;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.GiftCardService;

/**
 * Terminal 1 of organization 54 over the interpreter as AsqlSession hands it a terminal's
 * commands, against the outside servers' stand-ins started in-process: a bill paid with a gift
 * card (job 19), a Datev export of the day (job 20) and a replication from the central (job 16).
 * Needs MariaDB (scripts/mariadb.sh); the master data are in outside.sql.
 */
public class OutsideOverAsqlTest {

  private static final String SCHEMA = "amadeus_54";
  private static AsqlSession asql;
  private static GiftCardService giftcards;

  @BeforeClass
  public static void organization() throws Exception {
    DatabaseSchemaCreator dsc = DatabaseSchemaCreator.getInstance();
    dsc.setupMasterSchema();
    dsc.initializeMasterSchema();
    dsc.setupSchema(SCHEMA, 54, 54, "Testbetrieb", OrganizationType.BUSINESS);
    dsc.initializeOrganization(SCHEMA, 54, OrganizationType.BUSINESS);
    try (Connection master = PersistencyManagerV2.getInstance().getMasterConnection()) { // the business date, as the cockpit sets it for a new organization
      master.createStatement().executeUpdate("UPDATE amadeus.Organizations SET business_date = NOW() WHERE number = 54");
    }
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      new SqlScriptRunner(connection, true, true).runScript(
          new InputStreamReader(OutsideOverAsqlTest.class.getResourceAsStream("outside.sql"), StandardCharsets.UTF_8));
    }
    giftcards = new GiftCardService("shop", "secret");
    giftcards.addCard("4711", "1234", 20.0);
    giftcards.addCard("4712", "1234", 5.0);
    String url = "http://127.0.0.1:" + giftcards.start(0) + "/GIFTCARD/GIFTCARD.asmx?";
    // as the cockpit does when it saves an active gift card provider
    VoucherOnlineImpl.getInstance().startTimer(null, null, "shop", "secret", "1", url);
    asql = new AsqlSession();
    assertTrue(asql.initialize(54));
    assertOk(run(command(Actions.INITIALIZE, Subjects.TERMINAL, null)));
    assertOk(run(command(Actions.INITIALIZE, Subjects.WAITER, "1111")));
  }

  @AfterClass
  public static void stop() {
    giftcards.stop();
  }

  private static Command command(Actions action, Subjects subject, String id, String... params) {
    Map<String, Object> map = new HashMap<String, Object>();
    for (int i = 0; i < params.length; i += 2) {
      map.put(params[i], params[i + 1]);
    }
    return new SimpleCommand(action, subject, id, map, "1");
  }

  /** A line of ASQL as AsqlProtocol parses it, sent by terminal 1. */
  private static Command parse(String line) throws Exception {
    ASQLParser parser = new ASQLParser(new CommonTokenStream(new ASQLLexer(new ANTLRStringStream(line))));
    parser.asql();
    assertEquals(line, 0, parser.getNumberOfSyntaxErrors());
    return CommandFactory.getInstance().getCommand(parser.getAction(), parser.getSubject(), parser.getId(), parser.getParams(), "1", parser.getXml());
  }

  private static Result run(Command command) {
    CommandSequenceImpl sequence = new CommandSequenceImpl();
    sequence.addCommand(command);
    return asql.process(sequence).get(0);
  }

  private static void assertOk(Result result) {
    assertEquals(result.getAmadeusCode() + " " + result.getAmadeusMessage(), Severity.INFO, result.getSeverity());
  }

  private static long count(String sql) throws Exception {
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA);
        ResultSet rs = connection.createStatement().executeQuery(sql)) {
      rs.next();
      return rs.getLong(1);
    }
  }

  /** Pays the open table with gift card 30 and returns the outcome pushed to the terminal. */
  private static String payWithGiftCard(String card) throws Exception {
    long pushes = count("SELECT COUNT(*) FROM PushMessages");
    Result started = run(command(Actions.OPEN, Subjects.FINANCE, "30", "accountid", card, "code", "1234"));
    assertEquals(CodeDefinition.FINANCE_OPEN_STARTED.toString(), started.getAmadeusCode());
    for (int i = 0; i < 100 && count("SELECT COUNT(*) FROM PushMessages") == pushes; i++) {
      Thread.sleep(100);
    }
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA);
        ResultSet rs = connection.createStatement().executeQuery("SELECT params FROM PushMessages WHERE subject = 'Terminal' ORDER BY id DESC")) {
      assertTrue(rs.next());
      return rs.getString(1);
    }
  }

  @Test
  public void billIsPaidWithAGiftCardAndTooSmallABalanceIsRefused() throws Exception {
    assertOk(run(command(Actions.OPEN, Subjects.TABLE, "1")));
    assertOk(run(command(Actions.OPEN, Subjects.ARTICLE, "2x10", "plu", "Y")));
    assertTrue(payWithGiftCard("4711").contains(CodeDefinition.FINANCE_OPEN_PROVIDER_OK.toString()));
    assertEquals(13.0, VoucherOnlineImpl.getInstance().getAvailableAmount(null, "4711", null), 0.001);
    assertEquals(1, count("SELECT COUNT(*) FROM TableData WHERE financetype_id = 30 AND balance = -7000000"));

    assertOk(run(command(Actions.OPEN, Subjects.TABLE, "2")));
    assertOk(run(command(Actions.OPEN, Subjects.ARTICLE, "2x10", "plu", "Y")));
    assertTrue(payWithGiftCard("4712").contains(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString()));
    assertEquals(5.0, VoucherOnlineImpl.getInstance().getAvailableAmount(null, "4712", null), 0.001);
    assertEquals(1, count("SELECT COUNT(*) FROM TableData WHERE financetype_id = 30"));
    // the table still waits for its payment
    Result cash = run(command(Actions.OPEN, Subjects.FINANCE, "20"));
    assertEquals(CodeDefinition.FINANCE_OPEN_OK.toString(), cash.getAmadeusCode());
    assertEquals(7.0, (Double) cash.getParams()[0], 0.001);
  }

  @Test
  public void datevExportOfTheDayIsPushedToTheInterface() throws Exception {
    assertOk(run(command(Actions.OPEN, Subjects.TABLE, "3")));
    assertOk(run(command(Actions.OPEN, Subjects.ARTICLE, "1x10", "plu", "Y")));
    assertOk(run(command(Actions.OPEN, Subjects.FINANCE, "20")));
    long pushes = count("SELECT COUNT(*) FROM PushMessages WHERE subject = 'INTERFACE'");
    Result export = run(parse("invoke interface 7 xml " + Base64.encodeObject("<action>export</action>", Base64.GZIP) + ";"));
    assertOk(export);
    Dataset account = ((Section) export.getParams()[2]).getDataset().get(0);
    assertEquals("8400", account.getVar("account"));
    // the sale and its cash payment, each counted with its finance type's clearing factor
    assertEquals("7000000", account.getVar("balance"));
    assertEquals(pushes + 1, count("SELECT COUNT(*) FROM PushMessages WHERE subject = 'INTERFACE'"));
  }

  @Test
  public void vatsOfTheCentralAreImportedAndAWrongPasswordIsRefused() throws Exception {
    ObjectFactory factory = new ObjectFactory();
    Replication replication = factory.createReplication();
    replication.setAuth(factory.createAuth());
    replication.getAuth().setOrganization(54);
    replication.getAuth().setUsername("zentrale");
    replication.getAuth().setPassword("geheim");
    replication.setData(factory.createData());
    Vat vat = factory.createVat();
    vat.setNumber(2);
    vat.setName("10 %");
    vat.setTaxrate(10.0);
    vat.setCode("B");
    vat.setActive(true);
    replication.getData().getVat().add(vat);
    String xml = new String(RestTool.getInstance().marshal(replication), RestTool.ENCODING);

    Result imported = run(parse("replication xml " + java.util.Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + ";"));
    assertEquals(CodeDefinition.REPLICATION_IMPORT_OKAY.toString(), imported.getAmadeusCode());
    assertEquals(1, count("SELECT COUNT(*) FROM Vats WHERE number = 2 AND name = '10 %' AND label = 'B'"));

    replication.getAuth().setPassword("falsch");
    xml = new String(RestTool.getInstance().marshal(replication), RestTool.ENCODING);
    Result refused = run(parse("replication xml " + java.util.Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + ";"));
    assertEquals(CodeDefinition.REPLICATION_INVALID_AUTH.toString(), refused.getAmadeusCode());
  }
}
