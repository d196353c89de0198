/*
 * Renders the cockpit's management list page. A GET request removes any "detailview" request
 * attribute, builds a ListView from a fixed template, and applies the request's q and from
 * parameters to it. Its HTML and JavaScript then go to the servlet's wrap, together with the app
 * parameter (defaulting to "pos") and the type parameter. POST requests produce no content.
 */
package amadeus.web.cockpit.handler.pos.management;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.ListView;
import amadeus.web.cockpit.dhtmlx.view.View;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class ManagementActionHandler implements ActionHandler {

	/**
	 * Created eagerly and shared; the private constructor leaves getInstance as the only way to
	 * obtain the handler.
	 */
	private static ActionHandler instance = new ManagementActionHandler();

	private ManagementActionHandler() {}

	public static ActionHandler getInstance() {
		return instance;
	}

	@Override
	public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
		String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
		
		// a refresh to the list removes any detailview from the request attributes
		if (request.getAttribute("detailview") != null) {
			// Only the request attribute is removed; a detail view stored in the session is left
			// as it is.
			request.removeAttribute("detailview");
		}

		// render the listview
		View view = new ListView("pos", "management", "templates/cockpit/listview/pos/listview.management.vm").useFrom(true);
		view.setQuery(request.getParameter("q"));
		view.setFrom(request.getParameter("from"));
		String content = view.toHtml(servlet, request, language, translator);

		// render the javascript for the complete cockpit
		String controller = view.toJavascript(servlet, request, language, translator);
		return servlet.wrap(request, app, request.getParameter("type"), language, translator, content, controller);
	}

	@Override
	public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
		// Returns null rather than falling through to the GET rendering, so a POST yields no page
		// from this handler.
		return null;
	}
}
