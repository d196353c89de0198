/*
 * Serves the CRM metadata list page. A GET builds a ListView over the "metadata" list with its own
 * Velocity template and gives it the q and from request parameters. It then renders the view's
 * HTML and JavaScript controller and hands both to the servlet's wrap call with the app name and
 * page type. A POST does nothing and answers with an empty string.
 */
package amadeus.web.cockpit.handler.crm;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.ListView;
import amadeus.web.cockpit.dhtmlx.view.View;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class MetaDataActionHandler implements ActionHandler {

    /**
     * One shared instance; the private constructor leaves getInstance as the only way to reach it.
     */
    private static ActionHandler instance = new MetaDataActionHandler();

    private MetaDataActionHandler() {}

    public static ActionHandler getInstance() {
        return instance;
    }

    @Override
    public String handleGetRequest(final AmadeusCockpit servlet, final Language language, final Translator translator,
            final HttpServletRequest request) {

        // Falls back to "crm" when no app parameter is sent.
        String app = request.getParameter("app") != null ? request.getParameter("app") : "crm";

        // Drops any request-scoped detailview attribute before the list view is built.
        if (request.getAttribute("detailview") != null) {
            request.removeAttribute("detailview");
        }

        final View view = new ListView("crm", "metadata", "templates/cockpit/listview/crm/listview.metadata.vm");
        view.setQuery(request.getParameter("q"));
        view.setFrom(request.getParameter("from"));

        final String content = view.toHtml(servlet, request, language, translator);
        final String controller = view.toJavascript(servlet, request, language, translator);

        // The page type is the raw type parameter and is passed on unchecked, null included.
        return servlet.wrap(request, app, request.getParameter("type"), language, translator, content, controller);

    }

    @Override
    public String handlePostRequest(final AmadeusCockpit servlet, final Language language, final Translator translator,
            final HttpServletRequest request, final Map<String, String> parameters) {
        return "";
    }

}
