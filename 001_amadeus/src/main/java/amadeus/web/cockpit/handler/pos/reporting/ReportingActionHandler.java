/*
 * Renders the report list page. A GET builds a ListView over the reporting listing template,
 * passes on the search query and the "from" value, and wraps the HTML and script with
 * servlet.wrap. A POST is not handled and answers null.
 */
package amadeus.web.cockpit.handler.pos.reporting;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.ListView;
import amadeus.web.cockpit.dhtmlx.view.View;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class ReportingActionHandler implements ActionHandler {
  
  
  private static ActionHandler instance = new ReportingActionHandler();
  
  private ReportingActionHandler() {
  }
  
  public static ActionHandler getInstance() {
    return instance;
  }
  
  @Override
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
    // The "app" parameter defaults to "pos".
    String app = (request.getParameter("app") != null ? request.getParameter("app") : "pos");
    
    // reset the detailview request attribute
    if (request.getAttribute("detailview") != null) {
      request.removeAttribute("detailview");
    }
    
    // show the list view
    View view = new ListView("pos", "reporting", "templates/cockpit/listview/pos/listview.reporting.vm").useFrom(true);
    view.setQuery(request.getParameter("q"));
    view.setFrom(request.getParameter("from"));
    String content = view.toHtml(servlet, request, language, translator);
    String controller = view.toJavascript(servlet, request, language, translator);
    
    // The page type comes straight from the "type" parameter.
    return servlet.wrap(request, app, request.getParameter("type"), language, translator, content, controller);
  }
  
  
  @Override
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request,
      Map<String, String> parameters) {
    // POST requests produce no output here.
    return null;
  }
  
}
