/*
 * Serves the pos configuration list page through one shared instance. A GET builds a ListView with
 * useFrom enabled, feeds it the request's q and from values and lets the servlet wrap its HTML and
 * controller script under the requested app and type. A POST returns null.
 */
package amadeus.web.cockpit.handler.pos.config;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.ListView;
import amadeus.web.cockpit.dhtmlx.view.View;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class ConfigActionHandler implements ActionHandler {

    /**
     * Created when the class loads and returned by every getInstance call; the handler keeps no
     * other fields.
     */
    private static ActionHandler instance = new ConfigActionHandler();

    private ConfigActionHandler(){
        super();
    }

    public static ActionHandler getInstance(){
        return instance;
    }

    @Override
    public String handleGetRequest(final AmadeusCockpit servlet,
                                   final Language language,
                                   final Translator translator,
                                   final HttpServletRequest request){
        // app falls back to "pos" only when the parameter is absent; an empty value is kept.
        String app = "pos";
        if (request.getParameter("app") != null){
            app = request.getParameter("app");
        }

        if (request.getAttribute("detailview") != null){
            request.removeAttribute("detailview");
        }

        // Unlike the metadata list, this view is built with useFrom(true) before the query and
        // from values are set on it.
        final View view = new ListView("pos", "config", "templates/cockpit/listview/pos/listview.config.vm").useFrom(true);
        view.setQuery(request.getParameter("q"));
        view.setFrom(request.getParameter("from"));
        final String content = view.toHtml(servlet, request, language, translator);
        final String controller = view.toJavascript(servlet, request, language, translator);

        // The view type comes straight from the request's type parameter and is null when it is
        // missing.
        return servlet.wrap(request, app, request.getParameter("type"), language, translator, content, controller);
    }

    @Override
    public String handlePostRequest(final AmadeusCockpit servlet,
                                    final Language language,
                                    final Translator translator,
                                    final HttpServletRequest request,
                                    final Map<String, String> parameters){
        return null;
    }
}
