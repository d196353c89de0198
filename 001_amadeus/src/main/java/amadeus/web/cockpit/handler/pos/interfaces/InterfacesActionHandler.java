/*
 * Renders the point-of-sale interfaces list page. GET requests build a ListView over a Velocity
 * template, fill it from the q and from parameters, and pass its rendered HTML and JavaScript
 * controller to the servlet's wrap for the surrounding page. POST requests are not handled here
 * and return null.
 */
package amadeus.web.cockpit.handler.pos.interfaces;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.ListView;
import amadeus.web.cockpit.dhtmlx.view.View;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * ActionHandler fuer Schnittstellenverwaltung
 */
public final class InterfacesActionHandler implements ActionHandler {

	/**
	 * A single shared instance is created eagerly; the private constructor leaves getInstance as
	 * the only way to reach it.
	 */
	private static ActionHandler instance = new InterfacesActionHandler();

	private InterfacesActionHandler () {
		super();
	}

	public static ActionHandler getInstance () {
		return instance;
	}

	@Override
	public String handleGetRequest (final AmadeusCockpit servlet, final Language language, final Translator translator, HttpServletRequest request) {
		// The app parameter selects the surrounding application passed to wrap and defaults to
		// interfaces when it is absent.
		String app = request.getParameter("app") != null ? request.getParameter("app") : "interfaces";
		// Drops any detailview request attribute set earlier in this request before the list view
		// is rendered.
		if ( request.getAttribute("detailview") != null ) {
			request.removeAttribute("detailview");
		}

		// The view gets the q and from parameters before toHtml and toJavascript render it.
		View view = new ListView("pos", "devices", "templates/cockpit/listview/pos/listview.interfaces.vm").useFrom(true);
		view.setQuery(request.getParameter("q"));
		view.setFrom(request.getParameter("from"));

		String content = view.toHtml(servlet, request, language, translator);
		String controller = view.toJavascript(servlet, request, language, translator);

		return servlet.wrap(request, app, request.getParameter("type"), language, translator, content, controller);
	}

	@Override
	public String handlePostRequest (final AmadeusCockpit servlet, final Language language, final Translator translator, HttpServletRequest request, Map<String, String> postparameters) {
		return null;
	}

}
