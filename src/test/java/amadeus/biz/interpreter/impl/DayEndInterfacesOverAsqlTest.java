package amadeus.biz.interpreter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amadeus.biz.asql.ASQLLexer;
import amadeus.biz.asql.ASQLParser;
import amadeus.biz.command.Command;
import amadeus.biz.command.CommandFactory;
import amadeus.biz.command.impl.CommandSequenceImpl;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.replication.rest.RestTool;
import amadeus.biz.replication.rest.code.Macro;
import amadeus.biz.replication.rest.code.ObjectFactory;
import amadeus.biz.replication.rest.code.Replication;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.biz.session.AsqlSession;
import amadeus.codedefinition.CodeDefinition;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.testcase.TestOrganization;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Terminal 1 of organization 56 over AsqlSession as it hands the interpreter a terminal's ASQL:
 * the business closing pushes the exports of the interfaces that Mediator's observers serve,
 * and a macro of the central replication server answers. Needs MariaDB
 * (scripts/mariadb.sh); the master data are in dayend.sql.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DayEndInterfacesOverAsqlTest {

  private static final String SCHEMA = "amadeus_56";
  /**
   * One session is shared by all tests, so tables and the business state carry over from test to
   * test.
   */
  private static AsqlSession asql;

  @BeforeClass
  public static void organization() throws Exception {
    TestOrganization.master();
    TestOrganization.business(SCHEMA, 56, "Testbetrieb", DayEndInterfacesOverAsqlTest.class, "dayend.sql");
    asql = new AsqlSession();
    // Both setup lines must answer INFO, or no test runs.
    assertTrue(asql.initialize(56));
    assertOk(run("d 1: start;"));
    assertOk(run("d 1: init 1111;"));
  }

  /** A line of ASQL as AsqlProtocol parses it and hands it to the session. */
  private static ResultList run(String line) throws Exception {
    ASQLParser parser = new ASQLParser(new CommonTokenStream(new ASQLLexer(new ANTLRStringStream(line))));
    parser.asql();
    // The line doubles as the failure message, so a syntax error names the ASQL that caused it.
    assertEquals(line, 0, parser.getNumberOfSyntaxErrors());
    // Every part the parser extracted goes into the command, and each line becomes a sequence of
    // exactly one command.
    Command command = CommandFactory.getInstance().getCommand(parser.getAction(), parser.getSubject(), parser.getId(), parser.getParams(), parser.getDeviceId(), parser.getXml());
    CommandSequenceImpl sequence = new CommandSequenceImpl();
    sequence.addCommand(command);
    return asql.process(sequence);
  }

  private static void assertOk(ResultList results) {
    // Only the first result is checked; on failure its code and message are shown.
    assertEquals(results.get(0).getAmadeusCode() + " " + results.get(0).getAmadeusMessage(), Severity.INFO, results.get(0).getSeverity());
  }

  private static long count(String sql) throws Exception {
    // Each count opens its own connection, so it sees what the session has committed.
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA);
        ResultSet rs = connection.createStatement().executeQuery(sql)) {
      // The query is expected to return a single row with one numeric column.
      rs.next();
      return rs.getLong(1);
    }
  }

  /** The central's macro, sent as the user, that books article 10 on the table at terminal 2. */
  private static ResultList macro(String username, String password, int table) throws Exception {
    ObjectFactory factory = new ObjectFactory();
    Replication replication = factory.createReplication();
    replication.setAuth(factory.createAuth());
    replication.getAuth().setOrganization(56);
    replication.getAuth().setUsername(username);
    replication.getAuth().setPassword(password);
    Macro macro = factory.createMacro();
    // The macro runs on terminal 2 as waiter 1, and its ASQL is two statements: the table, then
    // the booking of article 10.
    macro.setTerminal(2);
    macro.setWaiter(1);
    macro.setAsql("table " + table + "; book plu 10");
    replication.getMacro().add(macro);
    String xml = new String(RestTool.getInstance().marshal(replication), RestTool.ENCODING);
    // The marshalled XML travels as Base64 inside a command sent on terminal 1.
    return run("d 1: replication xml " + java.util.Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + ";");
  }

  @Test
  public void a_macroOfAUserWithoutTheRevenuePermissionIsRefused() throws Exception {
    assertEquals(CodeDefinition.REPLICATION_NO_PERMISSION.toString(), macro("aushilfe", "geheim", 6).get(0).getAmadeusCode());
    // A refused macro leaves no header for table 6.
    assertEquals(0, count("SELECT COUNT(*) FROM TableHeaders WHERE table_number = '6'"));
  }

  @Test
  public void a_macroOfTheCentralBooksAndAnswers() throws Exception {
    ResultList answer = macro("zentrale", "geheim", 5);
    assertEquals(CodeDefinition.REPLICATION_IMPORT_OKAY.toString(), answer.get(0).getAmadeusCode());
    // the macro's results travel back in its replication section
    assertEquals("replication", answer.getDocument().getSection().get(answer.getDocument().getSection().size() - 1).getName());
    // Exactly one row of article 10 on table 5 shows that the macro booked it once.
    assertEquals(1, count("SELECT COUNT(*) FROM TableData d JOIN TableHeaders h ON d.tableheader_id = h.id WHERE h.table_number = '5' AND d.article_id = 10"));
  }

  @Test
  public void b_businessClosingPushesTheInterfaceExportsAndTheWaiterReport() throws Exception {
    // A table, a booking and a payment of type 20 give the closing sales to export.
    assertOk(run("d 1: table 3;"));
    assertOk(run("d 1: book plu 10;"));
    assertOk(run("d 1: finance 20;"));
    assertEquals(CodeDefinition.BUSINESS_CLOSE_OK.toString(), run("d 1: close business;").get(0).getAmadeusCode());
    // Each of the three exports is pushed exactly once as an INTERFACE message.
    assertEquals(1, count("SELECT COUNT(*) FROM PushMessages WHERE subject = 'INTERFACE' AND params LIKE '%kFile%'"));
    assertEquals(1, count("SELECT COUNT(*) FROM PushMessages WHERE subject = 'INTERFACE' AND params LIKE '%<delegate>%,10,2,7.00,%'"));
    assertEquals(1, count("SELECT COUNT(*) FROM PushMessages WHERE subject = 'INTERFACE' AND object = '11'"));
  }

  /**
   * Tax contained in a gross amount is gross × rate / (100 + rate): 7.00 × 20 / 120 = 1.1666…,
   * which rounds to 1.17.
   */
  @Test
  public void c_theProAlphaBFileBooksTheTaxContainedInTheGross() throws Exception {
    // 7.00 of sales at 20 %: the tax in it is 1.17, not 20 % on top of it (1.40)
    assertEquals(1, count("SELECT COUNT(*) FROM PushMessages WHERE subject = 'INTERFACE' AND params LIKE '%<bFile>%|-7,00|2|%|-1,17|20|KA|%'"));
  }

  @Test
  public void c_theWaiterReportNamesTheWaiterTerminalAndVat() throws Exception {
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA);
        ResultSet rs = connection.createStatement().executeQuery("SELECT params FROM PushMessages WHERE subject = 'INTERFACE' AND object = '11'")) {
      rs.next();
      // The report is the Base64 text between "innerxml=" and the next carriage return.
      // decodeToObject accepts only a serialized String, hence the cast.
      String report = (String) Base64.decodeToObject(StringUtils.substringBetween(rs.getString(1), "innerxml=", "\r"));
      // The report is embedded as escaped XML, so the tags are matched in their &lt; and &gt;
      // form.
      assertTrue(report, report.contains("&lt;WAITERNR&gt;1&lt;/WAITERNR&gt;&lt;WAITERNAME&gt;Anna&lt;/WAITERNAME&gt;"));
      assertTrue(report, report.contains("&lt;TERMINALNAME&gt;Kasse 2&lt;/TERMINALNAME&gt;"));
      assertTrue(report, report.contains("&lt;VATNAME&gt;20 %&lt;/VATNAME&gt;"));
    }
  }

  /** ProAlpha's debitor import for interface 8: the XML as a serialized String in Base64. */
  private static ResultList proAlphaImport(String debitor) throws Exception {
    // The XML is serialized as one String and Base64-encoded without gzip.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject("<action>import</action><debitor><customer>501</customer>" + debitor
          + "<lastname>Huber</lastname><street>Gasse</street><streetnumber>1</streetnumber><zip>1010</zip><city>Wien</city><country>AT</country></debitor>");
    }
    return run("d 1: invoke interface 8 xml " + java.util.Base64.getEncoder().encodeToString(bytes.toByteArray()) + ";");
  }

  @Test
  public void d_proAlphaImportStoresTheMiddleNameOfAKnownDebitor() throws Exception {
    assertOk(proAlphaImport("<firstname>Hans</firstname>"));
    // The second import names the same customer 501 and adds a middle name; one matching row shows
    // the known debitor was updated, not added a second time.
    assertOk(proAlphaImport("<firstname>Hans</firstname><middlename>Peter</middlename>"));
    assertEquals(1, count("SELECT COUNT(*) FROM Debitors d JOIN NaturalPersons p ON d.natperson_id = p.id WHERE d.number = 501 AND p.first_name = 'Hans' AND p.middle_name = 'Peter'"));
  }
}
