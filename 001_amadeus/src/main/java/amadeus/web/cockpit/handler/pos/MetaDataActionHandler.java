/*
 * Serves the pos metadata list page through one shared instance. A GET builds a ListView over the
 * metadata template and passes it the request's q and from parameters. The servlet then wraps the
 * resulting HTML and JavaScript controller under the requested app and type. A POST returns an
 * empty body.
 */
package amadeus.web.cockpit.handler.pos;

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
     * The instance is created when the class loads. The handler keeps no fields of its own, so
     * this one object serves every call.
     */
    private static ActionHandler instance = new MetaDataActionHandler();

    private MetaDataActionHandler(){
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
        String app = "pos";
        if (request.getParameter("app") != null){
            app = request.getParameter("app");
        }

        // Only the request attribute is cleared here, not the session attribute of the same name.
        if (request.getAttribute("detailview") != null){
            request.removeAttribute("detailview");
        }

        final View view = new ListView("pos", "metadata", "templates/cockpit/listview/pos/listview.metadata.vm");
        view.setQuery(request.getParameter("q"));
        view.setFrom(request.getParameter("from"));
        final String content = view.toHtml(servlet, request, language, translator);
        final String controller = view.toJavascript(servlet, request, language, translator);

        // type is taken straight from the request and is null when the parameter is absent.
        return servlet.wrap(request,
                            app,
                            request.getParameter("type"),
                            language,
                            translator,
                            content,
                            controller);
    }

    @Override
    public String handlePostRequest(final AmadeusCockpit servlet,
                                    final Language language,
                                    final Translator translator,
                                    final HttpServletRequest request,
                                    final Map<String, String> parameters){
        // Returns an empty string, whereas the config handler's POST returns null.
        return "";
    }
}
