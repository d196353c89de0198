/*
 * Runs the AsqlWebService and Help servlets in-process against a MariaDB application schema, with
 * no servlet container. The @BeforeClass step rebuilds organization 2571 and inserts macro 3 and
 * the German help text 'tisch', which the tests rely on. Each test passes one request through
 * call, which builds request, response, config and context objects as dynamic proxies and returns
 * what the servlet wrote.
 */
package amadeus.web.asql;

import static org.junit.Assert.assertTrue;

import amadeus.helpsystem.Help;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.testcase.TestOrganization;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ASQL over HTTP in organization 2571, the one AsqlWebService works in, and the Help servlet with a
 * help text of the help database. Needs MariaDB (scripts/mariadb.sh).
 */
public class AsqlWebServiceTest {

  private static final String SCHEMA = "amadeus_2571";

  @BeforeClass
  public static void organization() throws Exception {
    // The master connection is used because the schema being dropped cannot serve its own
    // connection; dropping first lets business create the schema fresh.
    try (Connection connection = PersistencyManagerV2.getInstance().getMasterConnection()) {
      connection.createStatement().execute("DROP DATABASE IF EXISTS " + SCHEMA); // of an earlier run
    }
    TestOrganization.master();
    TestOrganization.business(SCHEMA, 2571, "Webbetrieb", null, null);
    try (Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(SCHEMA)) {
      connection.createStatement().executeUpdate("INSERT INTO Macros (organization_id, number, name, macro) VALUES (2571, 3, 'Status', 'show organization detail status;')");
      // Clearing every help text first keeps the 'tisch' row from clashing with one left by an
      // earlier run.
      connection.createStatement().executeUpdate("DELETE FROM amahelp.HelpTexts");
      connection.createStatement().executeUpdate("INSERT INTO amahelp.HelpTexts (name, language, short_text, text) VALUES ('tisch', 'de', 'Tisch öffnen', 'Mit TABLE n öffnet der Kellner den Tisch n.')");
    }
  }

  @Test
  public void asqlAndMacroArePostedToTheWebService() throws Exception {
    // Two statements go in one asql value, so the reply must hold both the screen document and the
    // detail output.
    String xml = call(new AsqlWebService(), "POST", "asql", "show organization; show organization detail status;");
    assertTrue(xml, xml.contains("<document name=\"screen\">"));
    assertTrue(xml, xml.contains(">I<"));
    // Macro 3 from the setup holds the same detail statement, so it must yield the same '>I<'
    // marker.
    xml = call(new AsqlWebService(), "POST", "macro", "3");
    assertTrue(xml, xml.contains(">I<"));
    // No macro 9 exists in the schema, so the service must answer with its invalid-macro text.
    xml = call(new AsqlWebService(), "POST", "macro", "9");
    assertTrue(xml, xml.contains("This macro is not valid!"));
  }

  @Test
  public void helpAnswersInGerman() throws Exception {
    String page = call(new Help(), "GET", "id", "tisch");
    assertTrue(page, page.contains("Tisch öffnen"));
    assertTrue(page, page.contains("Mit TABLE n öffnet der Kellner den Tisch n."));
  }

  /** Runs one request through the servlet as the container does and gives back the body. */
  private static String call(HttpServlet servlet, String method, String... parameters) throws Exception {
    // For a resource at <dir>/amadeus/tools/velocity/velocity.properties, three getParentFile
    // calls and getParent give <dir>, the classpath root. new File(URI) accepts only file URIs, so
    // the resource must not come from a jar.
    final String root = new File(AsqlWebServiceTest.class.getResource("/amadeus/tools/velocity/velocity.properties").toURI()).getParentFile().getParentFile().getParentFile().getParent();
    // Every getRealPath argument maps to that same root.
    final ServletContext context = proxy(ServletContext.class, (name, args) -> "getRealPath".equals(name) ? root : null);
    // The servlet's init must run before service, with a config whose getServletContext gives the
    // context above.
    servlet.init(proxy(ServletConfig.class, (name, args) -> "getServletContext".equals(name) ? context : null));
    final Map<String, String> map = new HashMap<String, String>();
    // Parameters come as name/value pairs, so an odd count ends in an
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < parameters.length; i += 2)
      map.put(parameters[i], parameters[i + 1]);
    final StringWriter out = new StringWriter();
    final PrintWriter writer = new PrintWriter(out, true);
    // HttpServlet.service dispatches on getMethod to doGet or doPost. A parameter name not in the
    // map gives null.
    servlet.service(proxy(HttpServletRequest.class, (name, args) -> "getMethod".equals(name) ? method : "getParameter".equals(name) ? map.get(args[0]) : null),
        proxy(HttpServletResponse.class, (name, args) -> "getWriter".equals(name) ? writer : null));
    writer.flush();
    return out.toString();
  }

  private interface Answer {
    Object answer(String name, Object[] args) throws Exception;
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(final Class<T> type, final Answer answer) {
    // Every method that the answer does not name returns null.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
      final Object result = answer.answer(method.getName(), args);
      // A null returned for a primitive return type would make the proxy throw
      // NullPointerException. These defaults give -1 for long, false for boolean and 0 for int.
      if (result == null && method.getReturnType() == long.class)
        return -1L;
      if (result == null && method.getReturnType() == boolean.class)
        return false;
      if (result == null && method.getReturnType() == int.class)
        return 0;
      return result;
    });
  }
}
