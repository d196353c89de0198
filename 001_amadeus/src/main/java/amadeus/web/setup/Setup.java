/*
 * Serves the first-time setup. A GET either answers a single field check, redirects to the cockpit
 * when installation is done, or renders step 1. A POST redirects the same way or else renders step
 * 2. Both methods first initialise Velocity with the web application's real root path and read the
 * request as UTF-8. Step1Handler and Step2Handler produce the page text.
 */
package amadeus.web.setup;

import amadeus.i18n.Language;
import amadeus.tools.velocity.VelocityProvider;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The setup in the browser: step 1 asks for the first organization and its admin user (each field
 * checked on its own by a GET with "field" and "value"), step 2 (the POST of step 1) creates them.
 */
public class Setup extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    VelocityProvider.getInstance().init(getServletContext().getRealPath("/"));
    // This must run before any parameter is read, because the servlet container decodes parameters
    // with the encoding in effect at the first read.
    request.setCharacterEncoding("UTF-8");
    final Language language = getLanguage(request);
    response.setContentType("text/html; charset=UTF-8");
    // A field check is answered with the handler's text alone and is tested before the
    // installation state.
    if (request.getParameter("field") != null) {
      response.getWriter().write(Step1Handler.getInstance().verifyField(request, language, request.getParameter("field"), request.getParameter("value")));
    } else if (Step1Handler.getInstance().isAlreadyInstalled()) {
      response.sendRedirect("/amadeus/cockpit");
    } else {
      response.getWriter().write(Step1Handler.getInstance().showStep1Page(request, response, language));
    }
  }

  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    VelocityProvider.getInstance().init(getServletContext().getRealPath("/"));
    request.setCharacterEncoding("UTF-8");
    final Language language = getLanguage(request);
    // This is tested before the content type is set, since a redirect writes no page.
    if (Step1Handler.getInstance().isAlreadyInstalled()) {
      response.sendRedirect("/amadeus/cockpit");
      return;
    }
    response.setContentType("text/html; charset=UTF-8");
    response.getWriter().write(Step2Handler.getInstance().showStep2Page(request, response, language));
  }

  private Language getLanguage(final HttpServletRequest request) {
    final Language language = Language.fromString(request.getParameter("language"));
    // When Language.fromString yields NOTSET, German (DE) is used instead.
    return language == Language.NOTSET ? Language.DE : language;
  }
}
