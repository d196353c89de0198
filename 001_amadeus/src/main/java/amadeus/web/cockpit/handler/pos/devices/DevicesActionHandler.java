/*
 * Renders the devices list page. A GET builds a ListView from the devices list template, hands it
 * the query and origin parameters, and lets the servlet wrap its HTML and JavaScript under the
 * request's "type" as section; a POST returns null.
 */
package amadeus.web.cockpit.handler.pos.devices;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.ListView;
import amadeus.web.cockpit.dhtmlx.view.View;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class DevicesActionHandler implements ActionHandler {

    private static ActionHandler instance = new DevicesActionHandler();

    private DevicesActionHandler() {
    }

    public static ActionHandler getInstance() {
        return instance;
    }

    @Override
    public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
        String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";

        // Only a request attribute is cleared here; the session's "detailview" is left as it is.
        if (request.getAttribute("detailview") != null) {
            request.removeAttribute("detailview");
        }
        
        View view = new ListView("pos", "devices", "templates/cockpit/listview/pos/listview.devices.vm").useFrom(true);
        view.setQuery(request.getParameter("q"));
        view.setFrom(request.getParameter("from"));

        String content = view.toHtml(servlet, request, language, translator);
        String controller = view.toJavascript(servlet, request, language, translator);

        // The section name comes from the "type" parameter and may be null when it is absent.
        return servlet.wrap(request, app, request.getParameter("type"), language, translator, content, controller);
    }
    
    @Override
    public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
        return null;
    }
}
