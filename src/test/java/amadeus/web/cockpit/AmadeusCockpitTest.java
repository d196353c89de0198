/*
 * Drives the cockpit servlet end to end in memory: its container objects and the back-end
 * WebSessionRemote are java.lang.reflect.Proxy instances that proxy() builds from an Answer lambda
 * keyed on the method name. The WebSessionRemote double logs each method name in calls and reads
 * from or appends to the vats, roles, waiters and sortorders lists, so a test can check both the
 * rendered page and the stored maps. get and post call doGet and doPost and return what was
 * written to the response writer, while sendRedirect and the response output stream are captured
 * in redirect and download. setUp must run first, because it initializes the servlet and seeds one
 * VAT.
 */
package amadeus.web.cockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import amadeus.biz.session.WebSessionRemote;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.tools.velocity.VelocityProvider;
import amadeus.web.cockpit.handler.pos.masterdata.SortOrderNameActionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;

/**
 * The cockpit servlet: login page without a session, routing by app and type to the module's
 * handlers, logout. The WebSession is a test double holding VATs in a list.
 */
public class AmadeusCockpitTest {

  private AmadeusCockpit cockpit;
  /**
   * Backs every HttpSession proxy, so an attribute set during one request is seen by the next; a
   * test counts as logged in once it puts a "websession" entry here.
   */
  private Map<String, Object> session;
  /**
   * Stores of the back-end double; the getters hand out copies and the save methods append or
   * replace entries, which is what the index-based assertions rely on.
   */
  private final List<Map<String, Object>> vats = new ArrayList<Map<String, Object>>();
  private final List<Map<String, Object>> roles = new ArrayList<Map<String, Object>>();
  private final List<Map<String, Object>> waiters = new ArrayList<Map<String, Object>>();
  private final List<Map<String, Object>> sortorders = new ArrayList<Map<String, Object>>();
  /**
   * Every method name called on the WebSessionRemote double, in call order and with repeats.
   */
  private final List<String> calls = new ArrayList<String>();
  /**
   * Last argument passed to sendRedirect; stays null until a request redirects.
   */
  private String redirect;
  /**
   * Shared by all output streams the response proxies create, so bytes written during any request
   * in a test collect here.
   */
  private final ByteArrayOutputStream download = new ByteArrayOutputStream();

  @Before
  public void setUp() throws Exception {
    // velocity.properties sits in amadeus/tools/velocity, so the three getParentFile calls reach
    // the amadeus directory and getParent yields the classpath root above it; getRealPath answers
    // with this root whatever path it is asked for.
    final String root = new File(getClass().getResource("/amadeus/tools/velocity/velocity.properties").toURI()).getParentFile().getParentFile().getParentFile().getParent();
    final ServletContext context = proxy(ServletContext.class, (name, args) -> "getRealPath".equals(name) ? root : null);
    final ServletConfig config = proxy(ServletConfig.class, (name, args) -> "getServletContext".equals(name) ? context : null);
    cockpit = new AmadeusCockpit();
    cockpit.init(config);
    // A fresh map per test, so no test starts logged in.
    session = new HashMap<String, Object>();
    // The seeded VAT is the "Normal" entry the icon view shows, and it makes a newly saved VAT
    // land at index 1.
    Map<String, Object> vat = new HashMap<String, Object>();
    vat.put("number", "1");
    vat.put("name", "Normal");
    vat.put("active", "true");
    vats.add(vat);
  }

  @Test
  public void withoutLoginTheLoginPageIsShown() throws Exception {
    // No "websession" is in the session, so the login form is rendered and the empty calls list
    // shows that the back end was never asked.
    final String page = get("app", "pos", "type", "vat", "action", "show");
    assertTrue(page, page.contains("type=\"password\""));
    assertTrue(calls.isEmpty());
  }

  @Test
  public void appAndTypeRouteToTheHandler() throws Exception {
    session.put("websession", webSession());
    String page = get("app", "pos", "type", "vat", "action", "show", "view", "icon");
    assertTrue(page, page.contains("<div id=\"vat\""));
    assertTrue(page, page.contains(">Normal</a>"));
    assertTrue(calls.contains("getVats"));
    page = get("app", "pos", "type", "masterdata");
    assertTrue(page, page.contains("type=vat&amp;action=show"));
    // an unknown module is taken as pos, an unknown type shows its metadata list
    page = get("app", "nothing", "type", "nothing");
    assertTrue(page, page.contains("type=masterdata"));
  }

  @Test
  public void aPostSavesThroughTheHandler() throws Exception {
    session.put("websession", webSession());
    // saveVat appends, so the new VAT is the second entry after the seeded one.
    final String page = post("app", "pos", "type", "vat", "save", "true", "oldnbr", "-1", "number", "2", "name", "Reduced", "factor", "7");
    assertTrue(calls.contains("saveVat"));
    assertEquals("Reduced", vats.get(1).get("name"));
    assertTrue(page, page.contains("value=\"Reduced\""));
  }

  @Test
  public void aWaiterRoleFormSavesAndShowsItsPermissions() throws Exception {
    session.put("websession", webSession());
    // The checkbox value "true" is stored as "Y", and PAYMENT_ALLOWED, which is not sent, must
    // come back unchecked.
    final String page = post("app", "pos", "type", "waiterrole", "save", "true", "oldnbr", "-1", "number", "1", "name", "Service", "PLU_ALLOWED", "true");
    assertEquals("Y", roles.get(0).get("PLU_ALLOWED"));
    assertTrue(page, page.contains("name=\"PLU_ALLOWED\" value=\"true\" checked=\"checked\"/>"));
    assertTrue(page, page.contains("name=\"PAYMENT_ALLOWED\" value=\"true\"/>"));
  }

  @Test
  public void aMasterWaiterShowsTickedAndAnUnchangedSaveKeepsIt() throws Exception {
    session.put("websession", webSession());
    final Map<String, Object> waiter = new HashMap<String, Object>();
    waiter.put("number", "1");
    waiter.put("name", "Anna");
    waiter.put("ismaster", "true");
    // The comma decimal must pass through the form and back unchanged.
    waiter.put("provision.percent", "12,50");
    waiters.add(waiter);
    final String page = get("app", "pos", "type", "waiter", "action", "show", "view", "form", "id", "1");
    assertTrue(page, page.contains("name=\"master\" value=\"true\" checked=\"checked\"/>"));
    assertTrue(page, page.contains("name=\"provisionpercent\" value=\"12,50\"/>"));
    // saveWaiter appends instead of replacing, so the saved copy is read from index 1 while index
    // 0 is the seeded waiter.
    post("app", "pos", "type", "waiter", "save", "true", "oldnbr", "1", "number", "1", "name", "Anna", "master", "true", "provisionpercent", "12,50");
    assertEquals("true", waiters.get(1).get("ismaster"));
    assertEquals("12,50", waiters.get(1).get("provision.percent"));
  }

  @Test
  public void sortOrderNamesAreSaved() throws Exception {
    session.put("websession", webSession());
    final Map<String, Object> sortorder = new HashMap<String, Object>();
    sortorder.put("number", "1");
    sortorder.put("name", "Suppe");
    sortorders.add(sortorder);
    final Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("sortorder1", "Vorspeise");
    final Language language = Language.fromString("de");
    // the handler is called directly, so the templates are set up as the servlet's requests do
    VelocityProvider.getInstance().init(cockpit.getServletContext().getRealPath("/"));
    final String page = SortOrderNameActionHandler.getInstance().handlePostRequest(cockpit, language, Translator.getInstance("cockpit", language), request("POST"), parameters);
    // saveSortOrder replaces entry 0 with a copy of what it got, so this checks that the handler
    // sent the existing number 1 as oldnbr.
    assertEquals("1", sortorders.get(0).get("oldnbr"));
    assertTrue(page, page.contains("value=\"Vorspeise\""));
  }

  @Test
  public void logoutEndsTheSession() throws Exception {
    session.put("websession", webSession());
    get("app", "info", "type", "logout");
    assertTrue(calls.contains("logout"));
    assertFalse(session.containsKey("websession"));
    assertEquals("/amadeus/cockpit", redirect);
    // A new HttpSession proxy still reads the shared session map, which no longer holds the web
    // session after logout.
    assertNull(cockpit.getWebSession(httpSession()));
  }

  @Test
  public void masterdataExportDownloadsTheWorkbook() throws Exception {
    session.put("websession", webSession());
    get("app", "pos", "type", "imexport", "export", "masterdata");
    // The bytes in download are exactly what getMasterdataExcelExport returned, showing that the
    // export is written to the output stream.
    assertEquals("workbook", download.toString("UTF-8"));
  }

  /**
   * Back-end double; a method not listed returns null, which proxy() turns into false or 0 for
   * boolean and int results.
   */
  private WebSessionRemote webSession() {
    return proxy(WebSessionRemote.class, (name, args) -> {
      calls.add(name);
      switch (name) {
        // Answering true makes the session look alive and logged in, so the servlet moves past the
        // login page.
        case "isAlive":
        case "isLoggedIn":
        case "logout":
          return true;
        case "getVats":
          // Returns a copy so that changes the servlet makes to the list cannot alter the stored
          // entries.
          return new ArrayList<Map<String, Object>>(vats);
        case "saveVat":
          @SuppressWarnings("unchecked")
          final Map<String, Object> vat = (Map<String, Object>) args[0];
          vats.add(vat);
          return vat;
        case "getWaiterRoles":
          return new ArrayList<Map<String, Object>>(roles);
        case "saveWaiterRole":
          @SuppressWarnings("unchecked")
          final Map<String, Object> role = (Map<String, Object>) args[0];
          roles.add(role);
          return role;
        case "getWaiters":
          return new ArrayList<Map<String, Object>>(waiters);
        case "saveWaiter":
          @SuppressWarnings("unchecked")
          final Map<String, Object> saved = (Map<String, Object>) args[0];
          waiters.add(saved);
          return saved;
        case "getSortOrderNames":
          return new ArrayList<Map<String, Object>>(sortorders);
        case "saveSortOrder":
          @SuppressWarnings("unchecked")
          final Map<String, Object> named = (Map<String, Object>) args[0];
          // Replaces instead of appending and copies the map, so the list keeps one entry and
          // later changes to the argument do not reach it.
          sortorders.set(0, new HashMap<String, Object>(named));
          return named;
        case "getFinanceCategories":
          return new ArrayList<Map<String, Object>>();
        case "getMasterdataExcelExport":
          return "workbook".getBytes("UTF-8");
        case "getUserName":
        case "getOrganizationName":
          return "test";
        default:
          return null;
      }
    });
  }

  /**
   * Runs one GET through the servlet and returns the page text written to the response writer.
   */
  private String get(final String... parameters) throws Exception {
    final StringWriter out = new StringWriter();
    cockpit.doGet(request("GET", parameters), response(out));
    return out.toString();
  }

  /**
   * Same as get, but through doPost.
   */
  private String post(final String... parameters) throws Exception {
    final StringWriter out = new StringWriter();
    cockpit.doPost(request("POST", parameters), response(out));
    return out.toString();
  }

  private HttpSession httpSession() {
    return proxy(HttpSession.class, (name, args) -> {
      switch (name) {
        case "getAttribute":
          return session.get(args[0]);
        case "setAttribute":
          session.put((String) args[0], args[1]);
          return null;
        case "removeAttribute":
          session.remove(args[0]);
          return null;
        case "invalidate":
          session.clear();
          return null;
        default:
          return null;
      }
    });
  }

  /**
   * parameters alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException,
   * and a name given twice keeps only its last value. Each request gets its own attribute map and
   * a new HttpSession proxy, but all sessions share the session field.
   */
  private HttpServletRequest request(final String method, final String... parameters) {
    final Map<String, String[]> map = new HashMap<String, String[]>();
    for (int i = 0; i < parameters.length; i += 2) {
      map.put(parameters[i], new String[] { parameters[i + 1] });
    }
    final Map<String, Object> attributes = new HashMap<String, Object>();
    final HttpSession httpSession = httpSession();
    return proxy(HttpServletRequest.class, (name, args) -> {
      switch (name) {
        case "getMethod":
          return method;
        case "getParameter":
          // Only the first value is held; a missing name yields null, as the servlet API does.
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
        case "removeAttribute":
          attributes.remove(args[0]);
          return null;
        case "getHeader":
          // A fixed German Accept-Language makes the language choice the same in every test.
          return "Accept-Language".equals(args[0]) ? "de" : null;
        default:
          return null;
      }
    });
  }

  private HttpServletResponse response(final StringWriter out) {
    final PrintWriter writer = new PrintWriter(out, true);
    return proxy(HttpServletResponse.class, (name, args) -> {
      if ("getWriter".equals(name)) {
        return writer;
      }
      if ("getOutputStream".equals(name)) {
        // Each call returns a new stream, but all of them write into the single download buffer.
        return new ServletOutputStream() {
          public void write(int b) { download.write(b); }
          public boolean isReady() { return true; }
          public void setWriteListener(WriteListener listener) { }
        };
      }
      if ("sendRedirect".equals(name)) {
        redirect = (String) args[0];
      }
      // Every other call, such as setting headers or the content type, is ignored.
      return null;
    });
  }

  /**
   * Receives only the method name and arguments, so overloads of one name share the same answer.
   */
  private interface Answer {
    Object answer(String name, Object[] args) throws Exception;
  }

  /**
   * Also handles Object methods such as toString, hashCode and equals, because they reach the same
   * handler.
   */
  @SuppressWarnings("unchecked")
  private static <T> T proxy(final Class<T> type, final Answer answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
      final Object result = answer.answer(method.getName(), args);
      // A proxy handler returning null for a primitive return type throws NullPointerException, so
      // null is turned into false or 0 here; only boolean and int are covered, and other primitive
      // return types would still fail on null.
      if (result == null && method.getReturnType() == boolean.class) {
        return false;
      }
      if (result == null && method.getReturnType() == int.class) {
        return 0;
      }
      return result;
    });
  }
}
