package amadeus.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amadeus.biz.asql.ASQLLexer;
import amadeus.biz.asql.ASQLParser;
import amadeus.biz.command.CommandFactory;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.command.impl.CommandSequenceImpl;
import amadeus.biz.replication.impl.FullReplicationManagerImpl;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.session.AsqlSession;
import amadeus.biz.session.ServerCleanUpManager;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.testcase.TestOrganization;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * An organization that DatabaseSchemaCreator sets up while the server runs holds at once what the
 * code's SQL names:
 * terminal 7 (fixed waiter) lists the articles of a MEC code and closes the day with its tables,
 * and an article inserted as the Excel import inserts it takes the schema's defaults.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewOrganizationSchemaTest {

  /**
   * Must name the schema of organization 16, the number that business, initialize and the test's
   * org_id all use.
   */
  private static final String SCHEMA = "amadeus_16";
  private static AsqlSession asql;

  @BeforeClass
  public static void organization() throws Exception {
    TestOrganization.master();
    // Order matters: the update routines run first, so the organization created next finds a
    // schema they have already updated, as it would at a server's start.
    ServerCleanUpManager.cleanUp(); // the server's start: the update routines run before the organization exists
    TestOrganization.business(SCHEMA, 16, "Neu", NewOrganizationSchemaTest.class, "new-organization.sql");
    asql = new AsqlSession();
    assertTrue(asql.initialize(16));
    // Terminal 7 is started once; the tests then share it and run in name order.
    assertEquals(Severity.INFO, run("d 7: start;").getSeverity());
  }

  /** One ASQL command of the terminal, parsed as AsqlProtocol parses it. */
  private static Result run(String text) throws Exception {
    ASQLParser parser = new ASQLParser(new CommonTokenStream(new ASQLLexer(new ANTLRStringStream(text))));
    parser.asql();
    CommandSequence sequence = new CommandSequenceImpl();
    sequence.addCommand(CommandFactory.getInstance().getCommand(parser.getAction(), parser.getSubject(), parser.getId(),
        parser.getParams(), parser.getDeviceId(), parser.getXml()));
    // Each sequence holds one command, so only the first result counts.
    return asql.process(sequence).get(0);
  }

  @Test
  public void a_mecCodeListsItsArticle() throws Exception {
    // Table 14 stays open past this test, and c_ books on it and closes it.
    run("d 7: table 14;");
    Result mec = run("d 7: plu mec 1;");
    assertEquals(mec.getAmadeusMessage(), CodeDefinition.ARTICLE_BOOK_MEC_ARTICLE_LIST.toString(), mec.getAmadeusCode());
  }

  @Test
  public void b_excelImportedArticleTakesTheDefaults() throws Exception {
    // The INSERTs of the cockpit's Excel import (FullReplicationManagerImpl), with their columns.
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      connection.createStatement().executeUpdate("INSERT INTO SalesArticles (organization_id, number, name, is_active, allowed_split_always, allowed_negative_tender, colour, priority, type, meccode_id, detailcategory_id) VALUES (16, 13, 'Suppe', 'Y', 'N', 'N', 'BLACK', 0, 'MAIN', 0, 0)");
      // The SELECT takes the id that the first INSERT generated, found by article number 13. A
      // price1 of 4000000 means 4,00 on the scale where the cockpit stores 2,50 as 2500000.
      connection.createStatement().executeUpdate("INSERT INTO SalesArticlePrices (organization_id, article_id, menucard_id, site_id, vat1_id, vat2_id, vbon1_id, vbon2_id, vbon3_id, vbon4_id, vbon5_id, vcourse_bon_id, bon1_id, bon2_id, bon3_id, bon4_id, bon5_id, course_bon_id, price1, price2, price3, price4, price5, price6, price_per_unit, open_price, weighting_article, with_fax, provision_free) "
          + "SELECT 16, id, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4000000, 0, 0, 0, 0, 0, 0, 'N', 'N', 'N', 'N' FROM SalesArticles WHERE number = 13");
    }
    Properties sessionData = new Properties();
    sessionData.setProperty("org_id", "16");
    ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);
    try {
      List<List<Object>> articles = FullReplicationManagerImpl.getInstance().getArticles(appctx, new HashMap<String, List<List<Object>>>());
      // The list holds the script's article and the soup, with the soup expected second.
      assertEquals(2, articles.size());
      List<Object> soup = articles.get(1);
      assertEquals(soup.toString(), "1", soup.get(28)); // the sales finance type, as the cockpit proposes it
      // Price 7 was never inserted, so "0.00" is the schema's default as getArticles reads it.
      assertEquals(soup.toString(), "0.00", ((List<?>) ((List<?>) soup.get(37)).get(0)).get(9)); // price 7
    } finally {
      // Closed even when an assertion fails.
      ApplicationController.getInstance().closeApplicationContext(appctx);
    }
  }

  @Test
  public void c_businessClosingClosesTheTables() throws Exception {
    assertEquals(Severity.INFO, run("d 7: plu 12;").getSeverity()); // table 14 stays open with it
    Result closed = run("d 7: close business closetables;");
    assertEquals(closed.getAmadeusMessage(), CodeDefinition.BUSINESS_CLOSE_OK.toString(), closed.getAmadeusCode());
  }
}
