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
import amadeus.biz.session.WebSession;
import amadeus.codedefinition.CodeDefinition;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.testcase.TestOrganization;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.GastroBookServer;
import standins.GiftCardService;
import standins.MacxSystem;

/**
 * Terminal 1 of organization 54 over the interpreter as AsqlSession hands it a terminal's
 * commands, against the outside servers' stand-ins started in-process: a bill paid with a gift
 * card and by MACX chip, a Datev export of the day, Kost articles, a replication
 * from the central and a GastroBook reservation imported from the cockpit.
 * Needs MariaDB (scripts/mariadb.sh); the master data are in outside.sql.
 */
public class OutsideOverAsqlTest {

  /**
   * Schema of organization 54; count, execute and pay all read it directly, so it must match the
   * number given to business and initialize.
   */
  private static final String SCHEMA = "amadeus_54";
  /**
   * Logged in once as terminal 1 with waiter 1111, so every test's commands run as that waiter.
   */
  private static AsqlSession asql;
  /**
   * Holds card 4711 with 20.0 and card 4712 with 5.0, both with code 1234; stopped in stop.
   */
  private static GiftCardService giftcards;

  @BeforeClass
  public static void organization() throws Exception {
    TestOrganization.master();
    TestOrganization.business(SCHEMA, 54, "Testbetrieb", OutsideOverAsqlTest.class, "outside.sql");
    giftcards = new GiftCardService("shop", "secret");
    giftcards.addCard("4711", "1234", 20.0);
    giftcards.addCard("4712", "1234", 5.0);
    // The value start returns becomes the port of the URL that the voucher timer is pointed at.
    String url = "http://127.0.0.1:" + giftcards.start(0) + "/GIFTCARD/GIFTCARD.asmx?";
    // as the cockpit does when it saves an active gift card provider
    VoucherOnlineImpl.getInstance().startTimer(null, null, "shop", "secret", "1", url);
    // The terminal must be initialized before the waiter logs in, and a failure of either stops
    // the whole class.
    asql = new AsqlSession();
    assertTrue(asql.initialize(54));
    assertOk(run(command(Actions.INITIALIZE, Subjects.TERMINAL, null)));
    assertOk(run(command(Actions.INITIALIZE, Subjects.WAITER, "1111")));
  }

  @AfterClass
  public static void stop() {
    giftcards.stop();
  }

  /**
   * params alternate name and value, so ("accountid", "4711", "code", "1234") gives
   * {accountid=4711, code=1234}. An odd count throws at params[i + 1], and a repeated name keeps
   * the last value. The terminal is always "1".
   */
  private static Command command(Actions action, Subjects subject, String id, String... params) {
    Map<String, Object> map = new HashMap<String, Object>();
    for (int i = 0; i < params.length; i += 2) {
      map.put(params[i], params[i + 1]);
    }
    return new SimpleCommand(action, subject, id, map, "1");
  }

  /** A line of ASQL as AsqlProtocol parses it, sent by terminal 1. */
  private static Command parse(String line) throws Exception {
    // Builds the same lexer, token stream and parser chain for one statement. The line is the
    // assertion message, so a syntax error shows which input failed.
    ASQLParser parser = new ASQLParser(new CommonTokenStream(new ASQLLexer(new ANTLRStringStream(line))));
    parser.asql();
    assertEquals(line, 0, parser.getNumberOfSyntaxErrors());
    return CommandFactory.getInstance().getCommand(parser.getAction(), parser.getSubject(), parser.getId(), parser.getParams(), "1", parser.getXml());
  }

  /**
   * process returns one result per command in the sequence; with a single command, element 0 is
   * its result.
   */
  private static Result run(Command command) {
    CommandSequenceImpl sequence = new CommandSequenceImpl();
    sequence.addCommand(command);
    return asql.process(sequence).get(0);
  }

  private static void assertOk(Result result) {
    // The message carries the code and text, so a failing assertion shows why the interpreter
    // refused.
    assertEquals(result.getAmadeusCode() + " " + result.getAmadeusMessage(), Severity.INFO, result.getSeverity());
  }

  /**
   * A COUNT query always yields one row, which is why next() is not checked.
   */
  private static long count(String sql) throws Exception {
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA);
        ResultSet rs = connection.createStatement().executeQuery(sql)) {
      rs.next();
      return rs.getLong(1);
    }
  }

  private static void execute(String sql) throws Exception {
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      connection.createStatement().executeUpdate(sql);
    }
  }

  /** Pays the open table with this card of this finance type and returns the outcome pushed to the terminal. */
  private static String pay(String financetype, String card) throws Exception {
    // The push count is taken before the payment so the loop can tell when the provider's answer
    // has arrived.
    long pushes = count("SELECT COUNT(*) FROM PushMessages");
    Result started = run(command(Actions.OPEN, Subjects.FINANCE, financetype, "accountid", card, "code", "1234"));
    // STARTED means the command returns before the provider answers; the outcome comes later as a
    // Terminal push.
    assertEquals(CodeDefinition.FINANCE_OPEN_STARTED.toString(), started.getAmadeusCode());
    // Waits at most 100 × 100 ms, about 10 s. The loop ends without failing, so the newest
    // Terminal push is read either way.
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
    // Two of article 10 cost 7.00: card 4711 goes from 20.0 to 13.0, and the payment row stores
    // -7.00 as -7000000, amounts being kept in millionths.
    assertTrue(pay("30", "4711").contains(CodeDefinition.FINANCE_OPEN_PROVIDER_OK.toString()));
    assertEquals(13.0, VoucherOnlineImpl.getInstance().getAvailableAmount(null, "4711", null), 0.001);
    assertEquals(1, count("SELECT COUNT(*) FROM TableData WHERE financetype_id = 30 AND balance = -7000000"));

    assertOk(run(command(Actions.OPEN, Subjects.TABLE, "2")));
    assertOk(run(command(Actions.OPEN, Subjects.ARTICLE, "2x10", "plu", "Y")));
    // Card 4712 holds 5.0, less than the 7.00 bill. It is refused, its balance is unchanged, and
    // finance type 30 still has only table 1's row.
    assertTrue(pay("30", "4712").contains(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString()));
    assertEquals(5.0, VoucherOnlineImpl.getInstance().getAvailableAmount(null, "4712", null), 0.001);
    assertEquals(1, count("SELECT COUNT(*) FROM TableData WHERE financetype_id = 30"));
    // the table still waits for its payment
    Result cash = run(command(Actions.OPEN, Subjects.FINANCE, "20"));
    assertEquals(CodeDefinition.FINANCE_OPEN_OK.toString(), cash.getAmadeusCode());
    // The whole 7.00 is still open, so cash pays all of it.
    assertEquals(7.0, (Double) cash.getParams()[0], 0.001);
  }

  @Test
  public void macxChipIsDebitedForTheTable() throws Exception {
    MacxSystem macx = new MacxSystem();
    macx.addChip("2206810697", 10.0, 0.0);
    execute("UPDATE FinancialServiceProviders SET params = CONCAT(params, 'user=" + macx.start(0) + "\\n') WHERE id = 2");
    assertOk(run(command(Actions.OPEN, Subjects.TABLE, "5")));
    assertOk(run(command(Actions.OPEN, Subjects.ARTICLE, "2x10", "plu", "Y")));
    assertTrue(pay("31", "2206810697").contains(CodeDefinition.FINANCE_OPEN_PROVIDER_OK.toString()));
    // The chip pays 7.00 of its 10.00, leaving 3.00.
    assertEquals(1, count("SELECT COUNT(*) FROM TableData WHERE financetype_id = 31 AND balance = -7000000"));
    // 3.00 are left on the chip
    assertOk(run(command(Actions.OPEN, Subjects.TABLE, "6")));
    assertOk(run(command(Actions.OPEN, Subjects.ARTICLE, "1x10", "plu", "Y")));
    // One article 10 costs 3.50, more than the 3.00 left on the chip, so this payment is refused.
    assertTrue(pay("31", "2206810697").contains(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString()));
    macx.stop();
  }

  @Test
  public void chipPaymentRefusedBeforeItStartsLeavesTheTerminalFree() throws Exception {
    assertOk(run(command(Actions.OPEN, Subjects.TABLE, "7")));
    assertOk(run(command(Actions.OPEN, Subjects.ARTICLE, "1x10", "plu", "Y")));
    // an article parameter that is no number ends the payment before the chip system is asked
    assertEquals(Severity.FAIL, run(command(Actions.OPEN, Subjects.FINANCE, "31", "accountid", "2206810697", "article", "x")).getSeverity());
    // The terminal counts as free if table 7 opens again after the failed payment.
    assertOk(run(command(Actions.OPEN, Subjects.TABLE, "7")));
  }

  @Test
  public void kostArticleIsCreatedAndItsDatesAreKept() throws Exception {
    // One article, PLU 100, with twenty prices: 9.5 followed by nineteen 0.0. The price 9.5 is
    // stored as 9500000.
    String json = "{\"Date\":{\"LastModifiedDateStamm\":1765500000000,\"LastModifiedDateZuordnung\":1765500000001},"
        + "\"Articles\":{\"100\":{\"plu\":100,\"name1\":\"Gulasch\",\"name2\":\"Gulasch\",\"name3\":\"\",\"beschreibung\":\"Rind\","
        + "\"warengruppe\":\"Speisen\",\"kostenstelle\":\"K1\",\"verkauf\":true,\"kassaArtikel\":false,"
        + "\"preise\":[9.5" + String.join("", Collections.nCopies(19, ",0.0")) + "]}}}";
    // The JSON goes gzip-compressed and Base64-encoded as the xml payload of an ASQL line for
    // interface 8, so it passes through parse like a terminal's line.
    assertOk(run(parse("invoke interface 8 xml " + Base64.encodeObject(json, Base64.GZIP) + ";")));
    assertEquals(1, count("SELECT COUNT(*) FROM SalesArticles a JOIN SalesArticlePrices p ON p.article_id = a.id"
        + " WHERE a.number = 100 AND a.name = 'Gulasch' AND p.price1 = 9500000"));
    // Device 8's parameters must start with both received date stamps and Anzahl=1 for the one
    // article. The trailing % allows further entries.
    assertEquals(1, count("SELECT COUNT(*) FROM PeripheralEquipmentDevices WHERE id = 8 AND parameters"
        + " LIKE 'lastModifiedDateStamm=1765500000000,lastModifiedDateZuordnung=1765500000001,Anzahl=1,%'"));
  }

  @Test
  public void kostFirstSyncWithDatesZeroIsTakenAndItsDatesAreKept() throws Exception {
    String json = "{\"Date\":{\"LastModifiedDateStamm\":0,\"LastModifiedDateZuordnung\":0},"
        + "\"Articles\":{\"101\":{\"plu\":101,\"name1\":\"Suppe\",\"name2\":\"Suppe\",\"name3\":\"\",\"beschreibung\":\"Tag\","
        + "\"warengruppe\":\"Speisen\",\"kostenstelle\":\"K1\",\"verkauf\":true,\"kassaArtikel\":false,"
        + "\"preise\":[4.5" + String.join("", Collections.nCopies(19, ",0.0")) + "]}}}";
    assertOk(run(parse("invoke interface 8 xml " + Base64.encodeObject(json, Base64.GZIP) + ";")));
    // Zero stamps are written as they came rather than being replaced.
    assertEquals(1, count("SELECT COUNT(*) FROM PeripheralEquipmentDevices WHERE id = 8 AND parameters"
        + " LIKE 'lastModifiedDateStamm=0,lastModifiedDateZuordnung=0,%'"));
  }

  @Test
  public void gastroBookReservationIsImported() throws Exception {
    GastroBookServer book = new GastroBookServer();
    // Reservation 77 for table 5 with 4 adults, one hour from now in epoch seconds, as the check
    // below reads them back.
    book.addReservation(77, 5, 4, System.currentTimeMillis() / 1000 + 3600, "Huber");
    String url = "http://127.0.0.1:" + book.start(0) + "/";
    execute("UPDATE PeripheralEquipmentDevices SET parameters = 'bookurl=" + url + ",ladennummer=1,key=" + book.publicKey() + "' WHERE id = 9");
    WebSession cockpit = new WebSession();
    cockpit.login(54);
    // the first import takes the unknown client in, the next its reservation
    assertTrue(cockpit.executeManuellGastrobook("9", url, "1").startsWith("Update"));
    assertTrue(cockpit.executeManuellGastrobook("9", url, "1").startsWith("Update"));
    assertEquals(1, count("SELECT COUNT(*) FROM Reservations WHERE source_system = 'GASTROBOOK' AND source_id = 77 AND table_number = '5' AND nbr_adults = 4"));
    book.stop();
  }

  @Test
  public void gastroBookTaggedGuestsAreImported() throws Exception {
    GastroBookServer book = new GastroBookServer();
    String url = "http://127.0.0.1:" + book.start(0) + "/";
    execute("UPDATE PeripheralEquipmentDevices SET parameters = 'bookurl=" + url + ",ladennummer=1,key=" + book.publicKey() + "' WHERE id = 9");
    WebSession cockpit = new WebSession();
    cockpit.login(54);
    // the first import takes the server's tag 1 in; tag 2 is none of its tags
    assertTrue(cockpit.executeManuellGastrobook("9", url, "1").startsWith("Update"));
    // Both reservations are added after the first import, which has already taken in the tags.
    book.addReservation(78, 6, 2, System.currentTimeMillis() / 1000 + 3600, "Maier");
    book.tag(78, 1);
    book.addReservation(79, 7, 2, System.currentTimeMillis() / 1000 + 3600, "Berger");
    book.tag(79, 2);
    assertTrue(cockpit.executeManuellGastrobook("9", url, "1").startsWith("Update"));
    assertTrue(cockpit.executeManuellGastrobook("9", url, "1").startsWith("Update"));
    assertEquals(2, count("SELECT COUNT(*) FROM Reservations WHERE source_system = 'GASTROBOOK' AND source_id IN (78, 79)"));
    // Both reservations are imported, but only Maier's person (source number 78, tag 1) gets a
    // role link.
    assertEquals(1, count("SELECT COUNT(*) FROM NaturalPersonRoles_NaturalPersons l JOIN NaturalPersons p ON p.id = l.natperson_id WHERE p.sourcenumber = 78"));
    book.stop();
  }

  /**
   * Runs the interface 7 export as an ASQL line. The account row is the first dataset of the
   * Section in the result's third parameter.
   */
  private static Dataset datevAccount() throws Exception {
    Result export = run(parse("invoke interface 7 xml " + Base64.encodeObject("<action>export</action>", Base64.GZIP) + ";"));
    assertOk(export);
    return ((Section) export.getParams()[2]).getDataset().get(0);
  }

  @Test
  public void datevExportOfTheDayIsPushedToTheInterface() throws Exception {
    // Other tests book on the same day, so the balance before this sale is the baseline. With no
    // TableData rows at all, it is 0 and no export runs.
    long before = count("SELECT COUNT(*) FROM TableData") == 0 ? 0 : Long.parseLong(datevAccount().getVar("balance"));
    assertOk(run(command(Actions.OPEN, Subjects.TABLE, "3")));
    assertOk(run(command(Actions.OPEN, Subjects.ARTICLE, "1x10", "plu", "Y")));
    assertOk(run(command(Actions.OPEN, Subjects.FINANCE, "20")));
    // Counted just before the second export, which must add exactly one INTERFACE push.
    long pushes = count("SELECT COUNT(*) FROM PushMessages WHERE subject = 'INTERFACE'");
    Dataset account = datevAccount();
    assertEquals("8400", account.getVar("account"));
    // the sale and its cash payment, each counted with its finance type's clearing factor (the
    // other tests' bookings of the day are in it as well)
    assertEquals(7000000, Long.parseLong(account.getVar("balance")) - before);
    assertEquals(pushes + 1, count("SELECT COUNT(*) FROM PushMessages WHERE subject = 'INTERFACE'"));
  }

  @Test
  public void vatsOfTheCentralAreImportedAndAWrongPasswordIsRefused() throws Exception {
    ObjectFactory factory = new ObjectFactory();
    // The replication authenticates for organization 54 as zentrale with password geheim and
    // carries one VAT: number 2, 10 %, 10.0, code B.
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

    // The replication line takes plain Base64 of the UTF-8 XML, unlike the gzip Base64 of the
    // interface lines.
    Result imported = run(parse("replication xml " + java.util.Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + ";"));
    assertEquals(CodeDefinition.REPLICATION_IMPORT_OKAY.toString(), imported.getAmadeusCode());
    // The VAT's code is stored in the label column.
    assertEquals(1, count("SELECT COUNT(*) FROM Vats WHERE number = 2 AND name = '10 %' AND label = 'B'"));
    // the central reads the answer with the model it sent
    Section answer = (Section) imported.getParams()[1];
    // The answer's type.xml is decoded with the MIME decoder, which accepts line breaks, and then
    // unmarshalled as a Replication whose response must report success.
    assertTrue(RestTool.getInstance().unmarshal(java.util.Base64.getMimeDecoder().decode(answer.getDataset().get(0).getVar("type.xml"))).getResponse().isSuccess());

    // The same data with only the password changed must be refused with INVALID_AUTH.
    replication.getAuth().setPassword("falsch");
    xml = new String(RestTool.getInstance().marshal(replication), RestTool.ENCODING);
    Result refused = run(parse("replication xml " + java.util.Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + ";"));
    assertEquals(CodeDefinition.REPLICATION_INVALID_AUTH.toString(), refused.getAmadeusCode());
  }
}
