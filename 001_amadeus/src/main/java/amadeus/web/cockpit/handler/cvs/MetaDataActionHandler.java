/*
 * Builds the metadata list page for a GET request. It drops any "detailview" request attribute,
 * sets up a ListView over a fixed template, and applies the "q" and "from" parameters to it. It
 * then renders the HTML and the JavaScript controller and passes both to the servlet's wrap. POST
 * requests produce an empty string.
 */
package amadeus.web.cockpit.handler.cvs;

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
   * Returns the single instance created when the class loads. The constructor is private, so
   * callers can only get the handler this way.
   */
  public static ActionHandler getInstance() {
    return instance;
  }
  
  @Override
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator,
      HttpServletRequest request) {
    // The app name falls back to "cvs" when the parameter is missing. The "type" parameter is
    // passed to wrap unchanged and may be null.
    String app = request.getParameter("app") != null ? 
        request.getParameter("app") : "cvs";
    // remove the detailview request attribute because a listview is called
    if (request.getAttribute("detailview") != null) {
      request.removeAttribute("detailview");
    }
    // read listview and set parameters
    View view = new ListView("info", "metadata",
        "templates/cockpit/listview/cvs/listview.metadata.vm");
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
    // POST is a no-op here: neither the request nor the parameters map is read.
    return "";
  }
}
