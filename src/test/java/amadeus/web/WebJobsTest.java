package amadeus.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import amadeus.authentication.GlobalUser;
import amadeus.biz.session.AsqlSessionRemote;
import amadeus.biz.session.ServerCleanUpManager;
import amadeus.branch.article.PluNumber;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.impl.PluNumberManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.i18n.Language;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.web.abis.AbisController;
import amadeus.web.apad.AsqlController;
import amadeus.web.apad.TallyUpController;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.setup.Setup;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The browser jobs as a user runs them, through the servlets on the local MariaDB
 * (scripts/mariadb.sh): the setup creates the holding and its admin, who logs in to the cockpit,
 * creates the restaurant (number 2, the apad's organization), changes into it and enters its
 * master data; the apad opens a table and shows its balance; the cockpit's quick view reports the
 * booked article; abis reports the holding of its user; the cockpit closes nothing on a custom date
 * left empty, closes the day, and the quick view's reports answer the closed day; a document's
 * form, a person's and a terminal's form posted as the browser posts them keep the design and the
 * PINs they show, as does deleting the person's image; a drink dispenser's form without login
 * modes and the time rules' form save; a
 * terminal's description and a waiter role's excluded finance categories are kept by an unchanged
 * save, and the finance categories' and types' searches find their entries; a PLU list saved
 * without one of the two PLU numbers of an article keeps the other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebJobsTest {

  private static final Map<String, Object> cockpitSession = new HashMap<String, Object>();
  private static final Map<String, Object> apadSession = new HashMap<String, Object>();
  private static ServletConfig config;
  private static String redirect;

  @BeforeClass
  public static void noMasterDatabase() throws Exception {
    final String root = new File(WebJobsTest.class.getResource("/amadeus/tools/velocity/velocity.properties").toURI()).getParentFile().getParentFile().getParentFile().getParent();
    final ServletContext context = proxy(ServletContext.class, (name, args) -> "getRealPath".equals(name) ? root : null);
    config = proxy(ServletConfig.class, (name, args) -> "getServletContext".equals(name) ? context : null);
    // the setup runs on a server without the master database (and without a restaurant of an earlier run)
    try (Connection connection = PersistencyManagerV2.getInstance().getAdministrativeConnection("mysql");
        Statement statement = connection.createStatement()) {
      statement.execute("DROP DATABASE IF EXISTS amadeus");
      statement.execute("DROP DATABASE IF EXISTS amadeus_2");
      statement.execute("DROP DATABASE IF EXISTS amadeus_4790");
    }
    // the server's start (AsqlServer) registers the class providers before any organization is used
    ServerCleanUpManager.cleanUp();
  }

  @Test
  public void a_setupCreatesTheHoldingAndItsAdmin() throws Exception {
    final Setup setup = init(new Setup());
    assertTrue(call(setup, "GET", cockpitSession).contains("name=\"orgnumber\""));
    assertTrue(call(setup, "GET", cockpitSession, "field", "orgnumber", "value", "12").contains("1000"));
    assertTrue(call(setup, "POST", cockpitSession, "orgnumber", "4790", "description", "Web Holding", "username", "webadmin").contains("/amadeus/cockpit"));
    assertEquals("HOLDING", query("amadeus", "SELECT type FROM Organizations WHERE number = 4790"));
    // the master holds what the update routines add, e.g. the BANKETT interface type
    assertEquals("BANKETT", query("amadeus", "SELECT swtype FROM PeripheralEquipmentTypes WHERE number = 23"));
    // installed: the setup sends the browser to the cockpit
    redirect = null;
    call(setup, "GET", cockpitSession);
    assertEquals("/amadeus/cockpit", redirect);

    final AmadeusCockpit cockpit = init(new AmadeusCockpit());
    assertTrue(call(cockpit, "POST", cockpitSession, "username", "webadmin", "password", "wrong").contains("type=\"password\""));
    call(cockpit, "POST", cockpitSession, "username", "webadmin", "password", "amadeus");
    assertTrue(call(cockpit, "GET", cockpitSession).contains("Web Holding"));
    call(cockpit, "GET", cockpitSession, "app", "info", "type", "childorganization", "action", "new");
    assertTrue(call(cockpit, "POST", cockpitSession, "app", "info", "type", "childorganization", "save", "true", "oldnbr", "-1",
        "customernumber", "2", "name", "Web Restaurant", "email", "", "active", "true").contains("Gespeichert"));
    final Matcher ticket = Pattern.compile("name=\"ticket\" value=\"([^\"]*)\"").matcher(
        call(cockpit, "GET", cockpitSession, "app", "info", "type", "childorganization", "action", "show", "view", "icon"));
    assertTrue(ticket.find());
    call(cockpit, "POST", cockpitSession, "ticket", ticket.group(1));
    assertTrue(call(cockpit, "GET", cockpitSession).contains("Web Restaurant"));
    // the list of its documents, none yet, reads the sections of its reports
    call(cockpit, "GET", cockpitSession, "app", "pos", "type", "document", "action", "show", "view", "icon");

    // its master data: a VAT, a category, a detail category and an article with its price
    save(cockpit, "vat", "number", "1", "name", "Normal", "factor", "19", "label", "A");
    save(cockpit, "category", "number", "1", "name", "Getraenke", "vat1", "1", "vat2", "1", "grosscategory", "0");
    save(cockpit, "detailcategory", "number", "1", "name", "Softdrinks", "category", "1");
    // the article needs its detail category: without it WebSession refuses the save
    call(cockpit, "GET", cockpitSession, "app", "pos", "type", "article", "action", "new");
    assertTrue(call(cockpit, "POST", cockpitSession, "app", "pos", "type", "article", "save", "true", "oldnbr", "-1", "number", "1",
        "name", "Cola", "financetype", "1", "meccode", "0", "sortorder", "0", "pricelevel", "0").contains("nicht gespeichert"));
    save(cockpit, "article", "number", "1", "name", "Cola", "detailcategory", "1", "financetype", "1", "meccode", "0", "sortorder", "0",
        "pricelevel", "0", "0.menucard", "0", "0.site", "0", "0.active", "true", "0.vat1", "1", "0.vat2", "1", "0.price1", "2,50");
    assertEquals(2500000L, ((Number) query("amadeus_2", "SELECT price1 FROM SalesArticlePrices")).longValue());
  }

  @Test
  public void b_apadOpensATableAndShowsItsBalance() throws Exception {
    // terminal 7 of the apad, with a fixed waiter whose role may open tables and book
    final AmadeusCockpit cockpit = init(new AmadeusCockpit());
    save(cockpit, "waiterrole", "number", "1", "name", "Service", "TABLE_INPUT_ALLOWED", "Y", "PLU_ALLOWED", "Y");
    save(cockpit, "waiter", "number", "1", "name", "Anna", "waiterrole", "1");
    save(cockpit, "terminal", "number", "7", "name", "apad", "terminalloginmode", "AUTO", "waiterloginmode", "FIX", "waiter", "1");
    final TallyUpController apad = init(new TallyUpController());
    assertTrue(call(apad, "GET", apadSession).contains("name=\"table\""));
    String page = call(apad, "POST", apadSession, "type", "login", "table", "5");
    assertTrue(page, page.contains("Tisch 5") && page.contains("0,00"));
    // the booking its order sends
    AsqlController.getInstance().execute("5", "book plu 1*1;");
    page = call(apad, "GET", apadSession, "mec", "0");
    assertTrue(page, page.contains("Cola") && page.contains("2,50"));
  }

  @Test
  public void c_theQuickViewReportsTheBookedArticle() throws Exception {
    final String page = call(init(new AmadeusCockpit()), "GET", cockpitSession, "app", "info", "type", "quickview", "action", "show", "report", "article");
    assertTrue(page, page.contains("Cola") && page.contains("2.5"));
  }

  @Test
  public void d_abisReportsTheHoldingOfItsUser() throws Exception {
    final Map<String, Object> session = new HashMap<String, Object>();
    final AbisController abis = init(new AbisController());
    final String page = call(abis, "POST", session, "login", "1", "username", "webadmin", "password", "amadeus");
    assertTrue(page, page.contains("4790 Web Holding") && !page.contains("Fehler!"));
    // the overview's link to the organization answers its journal
    final String journal = call(abis, "GET", session, "org", "-4790");
    assertTrue(journal, journal.contains("4790 Web Holding") && !journal.contains("Fehler!"));
  }

  @Test
  public void e_callsIntoOneBeanRunOneAtATime() throws Exception {
    // abis' login and the browser's GET of its redirect call into the servlet's one AsqlSession
    final Properties properties = new Properties();
    properties.setProperty("java.naming.factory.initial", "org.apache.openejb.client.LocalInitialContextFactory");
    final AsqlSessionRemote sess = (AsqlSessionRemote) new InitialContext(properties).lookup("AsqlSessionRemote");
    final CountDownLatch inside = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    final GlobalUser user = proxy(GlobalUser.class, (name, args) -> {
      inside.countDown();
      release.await();
      return null;
    });
    new Thread(() -> sess.initialize("first", Language.DE, user)).start();
    inside.await();
    final FutureTask<Boolean> second = new FutureTask<Boolean>(sess::ping);
    new Thread(second).start();
    try {
      second.get(1, TimeUnit.SECONDS);
      fail("the second call ran while the first was still in the bean");
    }
    catch (TimeoutException expected) {
    }
    release.countDown();
    assertTrue(second.get(10, TimeUnit.SECONDS));
  }

  @Test
  public void ea_aCustomDateLeftEmptyClosesNothing() throws Exception {
    // the form's date chosen but its field left empty (so not posted)
    final String page = call(init(new AmadeusCockpit()), "POST", cockpitSession, "app", "pos", "type", "closebusiness",
        "businessdate", "date", "closetables", "true");
    assertTrue(page, page.contains("class=\"message\">Konnte nicht gespeichert werden."));
    assertTrue(((Number) query("amadeus_2", "SELECT COUNT(*) FROM TableHeaders")).longValue() > 0);
  }

  @Test
  public void f_theCockpitClosesTheDayWithItsTables() throws Exception {
    // WebSession runs it as terminal 0, whose alias is the schema's default
    final String page = call(init(new AmadeusCockpit()), "POST", cockpitSession, "app", "pos", "type", "closebusiness",
        "businessdate", "this", "date", "", "closetables", "true");
    assertTrue(page, page.contains("class=\"message\">Gespeichert."));
    assertEquals(0L, ((Number) query("amadeus_2", "SELECT COUNT(*) FROM TableHeaders")).longValue());
  }

  @Test
  public void fa_theReportsAnswerTheClosedDay() throws Exception {
    // each report of the quick view on the day just closed, as its custom span reads the archive
    final String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
    final String[][] reports = { { "category", "date.from: " + today }, { "finance", "Boniert" }, { "journal", "Cola" },
        { "opentable", "day.balance: 2500000" }, { "site", "site.balance: 2500000" }, { "waiter", "Anna" } };
    for (final String[] report : reports) {
      final String page = call(init(new AmadeusCockpit()), "GET", cockpitSession, "app", "info", "type", "quickview", "action", "show",
          "report", report[0], "dateFrom", "CUSTOMSPAN", "start", today, "end", today);
      assertTrue(report[0] + ": " + page, page.contains(report[1]));
    }
  }

  @Test
  public void g_aDocumentFormKeepsAndChangesItsDesign() throws Exception {
    final AmadeusCockpit cockpit = init(new AmadeusCockpit());
    save(cockpit, "acf", "number", "1", "name", "Kasse");
    save(cockpit, "printer", "number", "1", "name", "Bon", "printertype", "1", "acf", "1");
    save(cockpit, "document", "number", "1", "name", "Kuechenbon", "doctype", "BON", "bontype", "SUMMATION", "printer", "1");
    final String docsecs = "SELECT GROUP_CONCAT(id, ':', sectionsortnumber ORDER BY id) FROM DocumentSection WHERE document_id = (SELECT id FROM Documents WHERE number = 1)";
    final Object sections = query("amadeus_2", docsecs);
    String page = call(cockpit, "GET", cockpitSession, "app", "pos", "type", "document", "action", "show", "view", "form", "id", "1");
    // its design as the form shows it (its sections and their formats), saved unchanged
    final String design = field(page, "amadeusdesign");
    assertTrue(design, design.startsWith("docsec,") && design.contains("\r\nformat,"));
    page = submit(cockpit, "pos", "document", page);
    assertTrue(page, page.contains("Gespeichert."));
    assertEquals(design, field(page, "amadeusdesign"));
    assertEquals(sections, query("amadeus_2", docsecs));
    // a format added to its first section
    final int first = design.indexOf("\r\n") + 2;
    page = submit(cockpit, "pos", "document", page, "amadeusdesign", design.substring(0, first) + "format,-1,2\r\ncriteria,header.table\r\ntext,Tisch:,left,left,,7,n,n,n,n,0\r\n" + design.substring(first));
    assertTrue(page, field(page, "amadeusdesign").contains(",2\r\ncriteria,header.table\r\ntext,Tisch:,left,left,,7,n,n,n,n,0\r\nformat,"));
    assertEquals(1L, query("amadeus_2", "SELECT COUNT(*) FROM Formats WHERE fontsize = 2"));
  }

  @Test
  public void h_thePinsOfAPersonAndATerminalAreGivenAndKept() throws Exception {
    final AmadeusCockpit cockpit = init(new AmadeusCockpit());
    String page = call(cockpit, "GET", cockpitSession, "app", "crm", "type", "natperson", "action", "new");
    // a new PIN in the empty row, then the unchanged form (its PIN left empty)
    page = submit(cockpit, "crm", "natperson", page, "number", "1", "name", "Anna", "lastname", "Huber", "pintype_0", "WAITER", "pin_0", "4321");
    assertTrue(page, page.contains("Gespeichert."));
    final Object pin = query("amadeus_2", "SELECT pin FROM NaturalPersonPins WHERE type = 'WAITER'");
    assertTrue(page, page.contains("name=\"pintype_0\" value=\"WAITER\""));
    assertTrue(submit(cockpit, "crm", "natperson", page).contains("Gespeichert."));
    assertEquals(pin, query("amadeus_2", "SELECT GROUP_CONCAT(pin) FROM NaturalPersonPins WHERE type = 'WAITER'"));
    // the person's image deleted, its PIN kept
    assertTrue(submit(cockpit, "crm", "natperson", page, "image", "data:image/png;base64,AAAA").contains("Gespeichert."));
    assertEquals("1", call(cockpit, "GET", cockpitSession, "app", "crm", "type", "natperson", "action", "deleteimage"));
    assertEquals(null, query("amadeus_2", "SELECT image FROM NaturalPersons WHERE number = 1"));
    assertEquals(pin, query("amadeus_2", "SELECT GROUP_CONCAT(pin) FROM NaturalPersonPins WHERE type = 'WAITER'"));
    // the terminal's form the same way
    page = call(cockpit, "GET", cockpitSession, "app", "pos", "type", "terminal", "action", "new");
    page = submit(cockpit, "pos", "terminal", page, "number", "8", "name", "Kasse 8", "terminaltype", "2", "acf", "1", "terminalloginmode", "AUTO",
        "waiterloginmode", "PIN", "pintype_0", "CARD", "pin_0", "777");
    assertTrue(page, page.contains("Gespeichert."));
    assertTrue(submit(cockpit, "pos", "terminal", page).contains("Gespeichert."));
    assertEquals(1L, query("amadeus_2", "SELECT COUNT(*) FROM TerminalPins WHERE type = 'CARD'"));
  }

  @Test
  public void i_aDeviceWithoutLoginModesAndTheTimeRulesAreSavedThroughTheirForms() throws Exception {
    final AmadeusCockpit cockpit = init(new AmadeusCockpit());
    // login modes and station number left empty take the defaults
    String page = call(cockpit, "GET", cockpitSession, "app", "pos", "type", "drinkdispenser", "action", "new");
    page = submit(cockpit, "pos", "drinkdispenser", page, "number", "9", "name", "Schank", "terminaltype", "4", "acf", "1");
    assertTrue(page, page.contains("Gespeichert.") && page.contains("name=\"terminalloginmode\" value=\"AUTO\""));
    // Neu opens the time rules' form with no rules yet; the rule entered there is kept by an unchanged save
    page = call(cockpit, "GET", cockpitSession, "app", "pos", "type", "timerule", "action", "new");
    page = submit(cockpit, "pos", "timerule", page, "timerules", "rule,0,Abend,Y,18:00:00,DAILY,2026/12/12,00:00:00,,,Y,0,N,N,N,N,N,N,N,N\r\naction,0,0,TERMINAL,7,profile,2\r\n");
    assertTrue(page, page.contains("Gespeichert."));
    page = call(cockpit, "GET", cockpitSession, "app", "pos", "type", "timerule", "action", "show", "view", "form");
    final String rules = field(page, "timerules");
    assertTrue(rules, rules.matches("rule,\\d+,Abend,Y,18:00:00,DAILY,2026/12/12,00:00:00,,,Y,0,N,N,N,N,N,N,N,N\r\naction,0,\\d+,TERMINAL,7,profile,2\r\n"));
    assertTrue(submit(cockpit, "pos", "timerule", page).contains("Gespeichert."));
    assertEquals(rules, field(call(cockpit, "GET", cockpitSession, "app", "pos", "type", "timerule", "action", "show", "view", "form"), "timerules"));
  }

  @Test
  public void j_aTerminalAndAWaiterRoleKeepWhatTheirFormsShowAndTheFinanceSearchesFind() throws Exception {
    final AmadeusCockpit cockpit = init(new AmadeusCockpit());
    // the terminal's description and the role's excluded finance category, saved unchanged
    String page = call(cockpit, "GET", cockpitSession, "app", "pos", "type", "terminal", "action", "show", "view", "form", "id", "8");
    assertTrue(submit(cockpit, "pos", "terminal", submit(cockpit, "pos", "terminal", page, "description", "Am Tresen")).contains("Gespeichert."));
    assertEquals("Am Tresen", query("amadeus_2", "SELECT description FROM Terminals WHERE number = 8"));
    page = call(cockpit, "GET", cockpitSession, "app", "pos", "type", "waiterrole", "action", "show", "view", "form", "id", "1");
    assertTrue(submit(cockpit, "pos", "waiterrole", submit(cockpit, "pos", "waiterrole", page, "WR_FINCAT_EXCLUDE_20", "true")).contains("Gespeichert."));
    assertTrue(String.valueOf(query("amadeus_2", "SELECT parameters FROM WaiterRoles WHERE number = 1")).contains("WR_FINCAT_EXCLUDE,NONE,20,"));
    // the toolbar's search in the finance categories and the finance types
    page = call(cockpit, "GET", cockpitSession, "app", "pos", "type", "financecategory", "action", "show", "q", "Bar");
    assertTrue(page, page.contains(">Bargeld</a>"));
    page = call(cockpit, "GET", cockpitSession, "app", "pos", "type", "financetype", "action", "show", "q", "Bar");
    assertTrue(page, page.contains(">Bar gegeben</a>"));
  }

  @Test
  public void k_aPluListSavedWithoutOneOfTwoNumbersOfAnArticleKeepsTheOther() throws Exception {
    final AmadeusCockpit cockpit = init(new AmadeusCockpit());
    call(cockpit, "GET", cockpitSession, "app", "pos", "type", "plulist", "action", "new");
    assertTrue(call(cockpit, "POST", cockpitSession, "app", "pos", "type", "plulist", "save", "true", "oldnbr", "-1", "number", "1", "name", "Karte",
        "active", "true", "nbrofplu", "2", "0_plu", "101", "0_article", "1", "1_plu", "102", "1_article", "1", "1_code", "K2").contains("Gespeichert."));
    assertTrue(call(cockpit, "POST", cockpitSession, "app", "pos", "type", "plulist", "save", "true", "oldnbr", "1", "number", "1", "name", "Karte",
        "active", "true", "nbrofplu", "1", "0_plu", "102", "0_article", "1", "0_code", "K2").contains("Gespeichert."));
    assertEquals("102", String.valueOf(query("amadeus_2", "SELECT GROUP_CONCAT(number) FROM PluNumbers WHERE number > 100")));
  }

  @Test
  public void ka_aPluNumberWithTheUnassignedIdIsSavedWithAnId() throws Exception {
    assertEquals("102,103", savePluNumbers(Integer.MIN_VALUE, 103));
  }

  @Test
  public void kb_aPluNumberOfNewInstanceIsSavedAsNewAndNotOverATakenNumber() throws Exception {
    assertEquals("102,103,104", savePluNumbers(null, 104, 102));
  }

  /** Saves PLU numbers of the restaurant for article 1, each from newInstance with the id given (null: as it comes); the numbers over 100 then. */
  private static String savePluNumbers(final Integer id, final int... numbers) throws Exception {
    final Properties data = new Properties();
    data.setProperty("org_id", "-2");
    final ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(data);
    try {
      appctx.getPersistencySession().beginTransaction();
      for (final int number : numbers) {
        final PluNumber plu = PluNumberManagerImpl.getInstance().newInstance(appctx);
        if (id != null) plu.setId(id);
        plu.setNumber(number);
        plu.setArticle((SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, 1));
        PluNumberManagerImpl.getInstance().save(appctx, plu);
      }
      appctx.getPersistencySession().commitTransaction();
    } finally {
      ApplicationController.getInstance().closeApplicationContext(appctx);
    }
    return String.valueOf(query("amadeus_2", "SELECT GROUP_CONCAT(number ORDER BY number) FROM PluNumbers WHERE number > 100"));
  }

  /** The page's form posted as its submitMyForm posts it, with the fields a user changed; empty text inputs are left out. */
  private static String submit(final AmadeusCockpit cockpit, final String app, final String type, final String page, final String... changes) throws Exception {
    final int start = page.indexOf("<form id=\"my_form\"");
    final String form = page.substring(start, page.indexOf("</form>", start));
    final Map<String, String> fields = new HashMap<String, String>();
    final Matcher input = Pattern.compile("<input type=\"(\\w+)\"(?: id=\"[^\"]*\")? name=\"([^\"]*)\" value=\"([^\"]*)\"( checked)?").matcher(form);
    while (input.find()) {
      if (!("text".equals(input.group(1)) && input.group(3).isEmpty()) && !("checkbox".equals(input.group(1)) && input.group(4) == null)) {
        fields.put(input.group(2), unescape(input.group(3)));
      }
    }
    final Matcher textarea = Pattern.compile("<textarea id=\"[^\"]*\" name=\"([^\"]*)\">([^<]*)</textarea>").matcher(form);
    while (textarea.find()) {
      fields.put(textarea.group(1), field(page, textarea.group(1)));
    }
    for (int i = 0; i < changes.length; i += 2) {
      fields.put(changes[i], changes[i + 1]);
    }
    final List<String> parameters = new ArrayList<String>(List.of("app", app, "type", type));
    for (final Map.Entry<String, String> field : fields.entrySet()) {
      parameters.add(field.getKey());
      parameters.add(field.getValue());
    }
    return call(cockpit, "POST", cockpitSession, parameters.toArray(new String[0]));
  }

  /** A textarea's text as the browser posts it, its lines ending in CRLF. */
  private static String field(final String page, final String name) {
    final Matcher textarea = Pattern.compile("<textarea id=\"[^\"]*\" name=\"" + name + "\">([^<]*)</textarea>").matcher(page);
    assertTrue(page, textarea.find());
    return unescape(textarea.group(1)).replace("\r\n", "\n").replace("\n", "\r\n");
  }

  private static String unescape(final String html) {
    return html.replace("&lt;", "<").replace("&quot;", "\"").replace("&amp;", "&");
  }

  private static void save(final AmadeusCockpit cockpit, final String type, final String... fields) throws Exception {
    call(cockpit, "GET", cockpitSession, "app", "pos", "type", type, "action", "new");
    final String[] parameters = new String[fields.length + 10];
    System.arraycopy(new String[] { "app", "pos", "type", type, "save", "true", "oldnbr", "-1", "active", "true" }, 0, parameters, 0, 10);
    System.arraycopy(fields, 0, parameters, 10, fields.length);
    final String page = call(cockpit, "POST", cockpitSession, parameters);
    assertTrue(type + ": " + page, page.contains("Gespeichert."));
  }

  private static Object query(final String database, final String sql) throws Exception {
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(database);
        Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
      return rs.next() ? rs.getObject(1) : null;
    }
  }

  private static <T extends GenericServlet> T init(final T servlet) throws Exception {
    servlet.init(config);
    return servlet;
  }

  /** GET or POST on the servlet in the HTTP session held by the map; the page it writes. */
  private static String call(final HttpServlet servlet, final String method, final Map<String, Object> session, final String... parameters) throws Exception {
    final Map<String, String[]> map = new HashMap<String, String[]>();
    for (int i = 0; i < parameters.length; i += 2) {
      map.put(parameters[i], new String[] { parameters[i + 1] });
    }
    final HttpSession httpSession = proxy(HttpSession.class, (name, args) -> {
      switch (name) {
        case "getAttribute":
          return session.get(args[0]);
        case "setAttribute":
          session.put((String) args[0], args[1]);
          return null;
        case "removeAttribute":
          session.remove(args[0]);
          return null;
        case "getId":
          return "web" + System.identityHashCode(session);
        default:
          return null;
      }
    });
    final Map<String, Object> attributes = new HashMap<String, Object>();
    final HttpServletRequest request = proxy(HttpServletRequest.class, (name, args) -> {
      switch (name) {
        case "getMethod":
          return method;
        case "getParameter":
          return map.containsKey(args[0]) ? map.get(args[0])[0] : null;
        case "getParameterMap":
          return map;
        case "getParameterNames":
          return Collections.enumeration(map.keySet());
        case "getSession":
          return httpSession;
        case "getAttribute":
          return attributes.get(args[0]);
        case "setAttribute":
          attributes.put((String) args[0], args[1]);
          return null;
        case "getHeader":
          return "Accept-Language".equals(args[0]) ? "de" : null;
        default:
          return null;
      }
    });
    final StringWriter out = new StringWriter();
    final PrintWriter writer = new PrintWriter(out, true);
    final HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> {
      if ("getWriter".equals(name)) {
        return writer;
      }
      if ("sendRedirect".equals(name)) {
        redirect = (String) args[0];
      }
      return null;
    });
    servlet.service((ServletRequest) request, (ServletResponse) response);
    return out.toString();
  }

  private interface Answer {
    Object answer(String name, Object[] args) throws Exception;
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(final Class<T> type, final Answer answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
      final Object result = answer.answer(method.getName(), args);
      if (result == null && method.getReturnType() == boolean.class) {
        return false;
      }
      if (result == null && method.getReturnType() == int.class) {
        return 0;
      }
      if (result == null && method.getReturnType() == long.class) {
        return 0L;
      }
      return result;
    });
  }
}
