/*
 * Serves the cockpit over HTTP. doGet and doPost resolve the language and the WebSession stored in
 * the HTTP session, show the login page when there is none, and otherwise pass the request to the
 * ActionHandler chosen by "app". Handlers call back into wrap to embed their view in the cockpit
 * template, and wrap reads the same WebSession for user and organization. The handler map is
 * filled in the constructor and only read afterwards. Only doPost logs in; a GET with app=info and
 * type=logout ends the session.
 */
package amadeus.web.cockpit;

import amadeus.biz.session.WebSessionRemote;
import amadeus.common.ApplicationController;
import amadeus.common.OrganizationType;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.tools.velocity.VelocityProvider;
import amadeus.web.cockpit.handler.ActionHandler;
import amadeus.web.cockpit.handler.CrmActionHandler;
import amadeus.web.cockpit.handler.CvsActionHandler;
import amadeus.web.cockpit.handler.ErpActionHandler;
import amadeus.web.cockpit.handler.InfoActionHandler;
import amadeus.web.cockpit.handler.PosActionHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The cockpit servlet: logs a user in through a WebSession kept in the HTTP session, routes each
 * request by its "app" parameter to the module's ActionHandler and wraps the handler's view into
 * the cockpit page.
 */
public class AmadeusCockpit extends HttpServlet {

  private static final long serialVersionUID = 1L;
  private static final String WEBSESSION = "websession";

  private final Map<String, ActionHandler> handlers = new HashMap<String, ActionHandler>();

  public AmadeusCockpit() {
    handlers.put("pos", new PosActionHandler());
    handlers.put("crm", new CrmActionHandler());
    handlers.put("erp", new ErpActionHandler());
    handlers.put("info", new InfoActionHandler());
    handlers.put("cvs", new CvsActionHandler());
  }

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    VelocityProvider.getInstance().init(getServletContext().getRealPath("/"));
    // Must come before the first getParameter, or the parameters would be decoded with the
    // container's default charset.
    request.setCharacterEncoding("UTF-8");
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache");
    response.setDateHeader("Expires", 0);
    if (request.getParameter("version") != null) {
      // answered without login; ChildOrganizationActionHandler checks a remote server with it
      response.getWriter().write("Amadeus: " + ApplicationController.getInstance().getProperties("version.properties").getProperty("version"));
      return;
    }
    // Runs before the login check because getLanguage may store a chosen language in the HTTP
    // session, so the login page already uses it.
    final Language language = getLanguage(request);
    final Translator translator = Translator.getInstance("cockpit", language);
    final String userAgent = request.getHeader("User-Agent");
    if (userAgent != null && userAgent.contains("MSIE")) {
      request.getSession().setAttribute("MSIE", Boolean.TRUE);
    }
    final WebSessionRemote session = getWebSession(request.getSession());
    if (session == null) {
      response.setContentType("text/html; charset=UTF-8");
      response.getWriter().write(login(language, translator, request.getParameter("username"), null));
      return;
    }
    // An absent app falls back to pos, and getActionHandler sends unknown names to pos as well.
    final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
    // The WebSession is logged out before the HTTP session holding it is invalidated; the redirect
    // then lands on the login page.
    if ("info".equals(app) && "logout".equalsIgnoreCase(request.getParameter("type"))) {
      session.logout();
      request.getSession().invalidate();
      response.sendRedirect("/amadeus/cockpit");
      return;
    }
    // an export (master data, document design) writes its download to the response itself and
    // answers null
    request.setAttribute("response", response);
    // The handler gets this servlet so it can call wrap on its view.
    final String output = getActionHandler(app).handleGetRequest(this, language, translator, request);
    if (output == null) {
      return;
    }
    response.setContentType("text/html; charset=UTF-8");
    response.getWriter().write(output);
  }

  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    VelocityProvider.getInstance().init(getServletContext().getRealPath("/"));
    request.setCharacterEncoding("UTF-8");
    final Language language = getLanguage(request);
    final Translator translator = Translator.getInstance("cockpit", language);
    WebSessionRemote session = getWebSession(request.getSession());
    if (session == null) {
      final String username = request.getParameter("username");
      final String password = request.getParameter("password");
      if (username != null && password != null) {
        session = lookupWebSession();
        // A refused login gives a null OrganizationType, and a failed lookup gives a null session;
        // both fall through to the login page.
        final OrganizationType type = session != null ? session.login(username, password) : null;
        if (type != null) {
          // a new session id at login: an id handed out before it does not become a logged-in one
          request.changeSessionId();
          request.getSession().setAttribute(WEBSESSION, session);
          response.sendRedirect("/amadeus/cockpit");
          return;
        }
      }
      response.setContentType("text/html; charset=UTF-8");
      // The error key is set only when a username was posted, so a POST without fields shows a
      // plain form; the posted username is put back into the field.
      response.getWriter().write(login(language, translator, username, username != null ? "login.failed" : null));
      return;
    }
    if (request.getParameter("ticket") != null) {
      // over to a child organization (its ticket in the list of child organizations) or home
      session.transfer(request.getParameter("ticket"));
      // The stored detail view is dropped so the page shown after the transfer does not reuse it.
      request.getSession().removeAttribute("detailview");
      response.sendRedirect("/amadeus/cockpit");
      return;
    }
    // The form's fields come after the query (app, type) and win here: "type" routes by the query
    // and is a field of an article or a waiter team in the form.
    final Map<String, String> parameters = new HashMap<String, String>();
    for (final Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
      // For ?app=erp&type=article with a form field type=drink, the array is [article, drink] and
      // the map keeps drink; an empty array maps to null.
      parameters.put(entry.getKey(), entry.getValue().length > 0 ? entry.getValue()[entry.getValue().length - 1] : null);
    }
    // Routing uses getParameter, which returns the first value, i.e. the query's, not the last
    // value kept in the map above.
    final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
    final String output = getActionHandler(app).handlePostRequest(this, language, translator, request, parameters);
    // A result such as "forward: /amadeus/cockpit?app=erp" redirects to /amadeus/cockpit?app=erp.
    if (output != null && output.startsWith("forward: ")) {
      // a handler that wants another page after the save (the article's overrideUrl)
      response.sendRedirect(output.substring("forward: ".length()));
      return;
    }
    response.setContentType("text/html; charset=UTF-8");
    response.getWriter().write(output != null ? output : "");
  }

  /**
   * The logged in WebSession of this HTTP session, or null when there is none.
   */
  public WebSessionRemote getWebSession(final HttpSession session) {
    // A stored WebSession that is dead, logged out or throws when asked is removed from the HTTP
    // session, so the next request goes straight to login without asking it again.
    final WebSessionRemote webSession = (WebSessionRemote) session.getAttribute(WEBSESSION);
    if (webSession == null) {
      return null;
    }
    try {
      if (webSession.isAlive() && webSession.isLoggedIn()) {
        return webSession;
      }
    } catch (final Exception exc) {
      exc.printStackTrace();
    }
    session.removeAttribute(WEBSESSION);
    return null;
  }

  /**
   * Puts a view (its html and its javascript controller) into the cockpit page.
   */
  public String wrap(final HttpServletRequest request, final String app, final String type, final Language language, final Translator translator,
      final String content, final String controller) {
    // Null when the WebSession has ended in the meantime; the template then gets no user,
    // organization or home ticket.
    final WebSessionRemote session = getWebSession(request.getSession());
    final Map<String, Object> params = new HashMap<String, Object>();
    params.put("trl", translator);
    params.put("app", app);
    params.put("type", type != null ? type : "");
    params.put("content", content != null ? content : "");
    params.put("controller", controller != null ? controller : "");
    if (session != null) {
      params.put("username", session.getUserName());
      params.put("organization", session.getOrganizationName());
      params.put("hometicket", session.getHomeTicket());
    }
    return VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/cockpit.vm", params);
  }

  private ActionHandler getActionHandler(final String app) {
    return handlers.containsKey(app) ? handlers.get(app) : handlers.get("pos");
  }

  private String login(final Language language, final Translator translator, final String username, final String message) {
    final Map<String, Object> params = new HashMap<String, Object>();
    params.put("trl", translator);
    params.put("username", username != null ? username : "");
    if (message != null) {
      params.put("message", message);
    }
    return VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/login.vm", params);
  }

  /**
   * Looked up anew for each login attempt, so every HTTP session that logs in gets its own
   * WebSession; a naming failure is printed and gives null, which doPost handles like refused
   * credentials.
   */
  private static WebSessionRemote lookupWebSession() {
    try {
      final Properties properties = new Properties();
      properties.setProperty("java.naming.factory.initial", "org.apache.openejb.client.LocalInitialContextFactory");
      final InitialContext initialContext = new InitialContext(properties);
      return new WebSessionRemoteProxy((WebSessionRemote) initialContext.lookup("WebSessionRemote"));
    } catch (final NamingException exc) {
      exc.printStackTrace();
      return null;
    }
  }

  /**
   * A "language" parameter wins and is stored for later requests. Otherwise a stored language is
   * used, and only when none is stored is Accept-Language read: "de-AT,de;q=0.9" gives "de". A
   * header shorter than two characters gives "". A language taken from the header is not stored.
   */
  private Language getLanguage(final HttpServletRequest request) {
    Language language = null;
    if (request.getParameter("language") != null) {
      language = Language.fromString(request.getParameter("language"));
      request.getSession().setAttribute("language", language);
    } else if (request.getSession().getAttribute("language") == null) {
      String acceptLang = request.getHeader("Accept-Language");
      if (acceptLang == null || acceptLang.length() < 2) {
        acceptLang = "";
      } else {
        acceptLang = acceptLang.substring(0, 2);
      }
      language = Language.fromString(acceptLang);
    } else {
      language = (Language) request.getSession().getAttribute("language");
    }
    return language;
  }
}
