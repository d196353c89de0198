package amadeus.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import amadeus.authentication.GlobalUser;
import amadeus.biz.session.AsqlSessionRemote;
import amadeus.biz.session.ServerCleanUpManager;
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
import java.util.Collections;
import java.util.HashMap;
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
 * booked article; abis reports the holding of its user.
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
