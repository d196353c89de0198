/*
 * Renders the POS masterdata list page. GET builds a ListView from the listview.masterdata
 * template, passes on the search query and the "from" value, and wraps the view's HTML and
 * JavaScript in the page chosen by the "type" parameter. POST does nothing and returns null.
 */
package amadeus.web.cockpit.handler.pos.masterdata;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.ListView;
import amadeus.web.cockpit.dhtmlx.view.View;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class MasterDataActionHandler implements ActionHandler {

	private static ActionHandler instance = new MasterDataActionHandler();
	
	private MasterDataActionHandler() { super(); }
	
	/**
	 * returns an instance of this class.
	 */
	public static ActionHandler getInstance() {
		return instance;
	}

	/**
	 * handles GET-Requests.
	 */
	public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
		String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
		
		// Only the request attribute is removed; a "detailview" stored in the session stays.
		if (request.getAttribute("detailview") != null)
			request.removeAttribute("detailview");
		
		// The view is built again on every request, so query and from come only from the current
		// parameters.
		View view = new ListView("pos", "masterdata", "templates/cockpit/listview/pos/listview.masterdata.vm").useFrom(true); 
		view.setQuery(request.getParameter("q"));
		view.setFrom(request.getParameter("from"));
		
		String content = view.toHtml(servlet, request, language, translator);
		String controller = view.toJavascript(servlet, request, language, translator);
		
		// The "type" parameter picks the page section that wraps the list, and app defaults to
		// "pos".
		return servlet.wrap(request, app, request.getParameter("type"), language, translator, content, controller);
	}
	
	/**
	 * handles POST-Requests.
	 */
	public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
		return null;
	}

}
