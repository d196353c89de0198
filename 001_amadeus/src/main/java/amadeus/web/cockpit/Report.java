/*
 * Serves report requests for users whose HTTP session holds a live remote web session. Without
 * one, the client's top frame is sent back to the cockpit page. With one, doGet looks up the
 * report by its number and reads its organization id, its puname and a start and end date from the
 * request. The helpers turn bad numbers and dates into defaults instead of errors.
 */
package amadeus.web.cockpit;

import amadeus.biz.session.WebSessionRemote;
import amadeus.i18n.Language;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Report extends HttpServlet {


  private static final long serialVersionUID = 1L;
  /**
   * The HTTP session attribute name that getWebSession and isWebSessionAlive both read.
   */
  private static final String WEBSESSION       = "websession";

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

    WebSessionRemote session = getWebSession(request.getSession());
    if (session == null) {
      // Setting top.location makes the redirect replace the outermost frame and not only this
      // frame.
      response.getWriter().write("<html><head><title></title><script type=\"text/javascript\">top.location.href='/amadeus/cockpit';</script></head><body></body></html>");
      return;
    }

    // A missing or non-numeric report parameter becomes 0 through getInt.
    int reportNbr = getInt(request.getParameter("report"));
    Map<String,Object> report = session.getReport(reportNbr);
    if (report == null) {
      response.getWriter().write("invalid report!");
      return;
    }
    @SuppressWarnings("unused")
    int orgNbr = getInt((String) report.get("orgid"));
    String host = "127.0.0.1";
    String puname = (String)report.get("puname");
    @SuppressWarnings("unused")
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    Date start = getDate(request.getParameter("start"));
    Date end = getDate(request.getParameter("end"));
    // If the start is later than the end, the end is moved to the start, so the range never runs
    // backwards.
    if (start.getTime() > end.getTime()) {
      end = start;
    }
  }

  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
  }

  public WebSessionRemote getWebSession(final HttpSession session) {
    if (!isWebSessionAlive(session))
      return null;
    return (WebSessionRemote) session.getAttribute(WEBSESSION);
  }

  /**
   * Every exception gives 0, including the one from a null argument, so for example null or "abc"
   * both return 0.
   */
  private int getInt(final String value) {
    try {
      return Integer.valueOf(value);
    } catch (Exception exc) {
      return 0;
    }
  }

  /**
   * An unparsable or null value falls back to today. Formatting the current date as yyyyMMdd and
   * parsing it again drops the time of day, so the result is local midnight. The plain new Date()
   * is only reached if that second parse fails.
   */
  private Date getDate(final String value) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    try {
      return sdf.parse(value);
    } catch (Exception exc) {
      try {
        return sdf.parse(sdf.format(new Date()));
      } catch (ParseException e) {
      }
    }
    return new Date();
  }

  /**
   * A missing attribute gives false, and so does any exception thrown by the remote isAlive call.
   */
  private boolean isWebSessionAlive(final HttpSession session){
    WebSessionRemote webSession = (WebSessionRemote) session.getAttribute(WEBSESSION);
    if (webSession == null){
      return false;
    }
    try {
      return webSession.isAlive();
    } catch (Exception exc){
    }
    return false;
  }

  /**
   * An explicit language parameter wins and is saved in the session. Otherwise a language already
   * in the session is reused. If neither is set, the first two letters of Accept-Language are used
   * without being stored, so "de-CH,de" gives "de".
   */
  private Language getLanguage(final HttpServletRequest request) {
    Language language = null;
    if (request.getParameter("language") != null) {
      language = Language.fromString(request.getParameter("language"));
      request.getSession().setAttribute("language", language);
    } else if (request.getSession().getAttribute("language") == null) {
      String acceptLang = request.getHeader("Accept-Language");
      if (acceptLang == null) {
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
  
  private static Connection getConnection(final String host, final String database, final String username, final String password){
    try {
      String url = "jdbc:mysql://"+host+":3306/"+database;
      @SuppressWarnings("unused")
      Object instance = Class.forName("com.mysql.jdbc.Driver").newInstance();
      Connection conn = DriverManager.getConnection(url,username,password);
      return conn;
    } catch (Exception exc){
      exc.printStackTrace();
      return null;
    }
  }
  
}
