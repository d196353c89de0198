/*
 * Serves the metadata list view in the "erp" area. The handler clears the "detailview" request
 * attribute and creates a ListView from a fixed template. It applies the search query "q" and the
 * "from" parameter, then renders markup and the dhtmlx controller script. Both strings are wrapped
 * into the final page by the servlet. POST always returns an empty string.
 */
package amadeus.web.cockpit.handler.erp;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.ListView;
import amadeus.web.cockpit.dhtmlx.view.View;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class MetaDataActionHandler implements ActionHandler {

  private static ActionHandler instance = new MetaDataActionHandler();

  private MetaDataActionHandler() {
    
  }
  
  /**
   * The instance is created once as a static field and is shared by all callers. It holds no
   * per-request state.
   */
  public static ActionHandler getInstance() {
    return instance;
  }
  
  @Override
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator,
      HttpServletRequest request) {
    // If no "app" parameter is sent, "erp" is used as the app name. The request's "type" value is
    // forwarded to wrap as is, including null.
    String app = request.getParameter("app") != null ? 
        request.getParameter("app") : "erp";
    // remove the detailview request attribute because a listview is called
    if (request.getAttribute("detailview") != null) {
      request.removeAttribute("detailview");
    }
    // read listview and set parameters
    View view = new ListView("erp", "metadata",
        "templates/cockpit/listview/erp/listview.metadata.vm");
    view.setQuery(request.getParameter("q"));
    view.setFrom(request.getParameter("from"));
    String content = view.toHtml(servlet, request, language, translator);
    // get javascript controller for that to initialize dhtmlx elements like grid
    String controller = view.toJavascript(servlet, request, language, translator);
    // write listview to returnstream
    return servlet.wrap(request, app, request.getParameter("type"), language, translator,
        content, controller);
  }
  
  @Override
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator,
      HttpServletRequest request, Map<String, String> parameters) {
    // POST is ignored: this returns an empty string without touching the request or the
    // parameters.
    return "";
  }
}
