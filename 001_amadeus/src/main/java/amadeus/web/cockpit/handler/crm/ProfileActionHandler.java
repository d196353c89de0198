/*
 * Serves the CRM profile list page. A GET builds a ListView over the "profile" list with its own
 * Velocity template and with useFrom switched on. It gives the view the q and from parameters,
 * renders its HTML and JavaScript controller, and wraps both with the app name and the type
 * parameter. A POST renders nothing and returns null.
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

public final class ProfileActionHandler implements ActionHandler {

    /**
     * One shared instance; the private constructor leaves getInstance as the only way to reach it.
     */
    private static ActionHandler instance = new ProfileActionHandler();

    private ProfileActionHandler() {}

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

        final View view = new ListView("crm", "profile", "templates/cockpit/listview/crm/listview.profile.vm")
            .useFrom(true);
        view.setQuery(request.getParameter("q"));
        view.setFrom(request.getParameter("from"));

        final String content = view.toHtml(servlet, request, language, translator);
        final String controller = view.toJavascript(servlet, request, language, translator);

        return servlet.wrap(request, app, request.getParameter("type"), language, translator, content, controller);

    }

    @Override
    public String handlePostRequest(final AmadeusCockpit servlet, final Language language, final Translator translator,
            final HttpServletRequest request, final Map<String, String> parameters) {
        // POST answers null here, where the metadata handler answers an empty string.
        return null;
    }

}
