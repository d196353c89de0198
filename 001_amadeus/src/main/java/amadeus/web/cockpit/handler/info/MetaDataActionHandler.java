/*
 * Renders the metadata list for the current organization and picks a template by organization
 * type: BUSINESS and HOLDING each get their own ListView template. For any other type, no view is
 * built and an empty page body is wrapped. POST requests do nothing and return an empty string.
 */
package amadeus.web.cockpit.handler.info;

import amadeus.common.OrganizationType;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.ListView;
import amadeus.web.cockpit.dhtmlx.view.View;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class MetaDataActionHandler implements ActionHandler {

	public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
		String app = request.getParameter("app") != null ? request.getParameter("app") : "info";
		// Only the request attribute is removed here; a "detailview" stored in the session is left
		// alone.
		if (request.getAttribute("detailview") != null) request.removeAttribute("detailview");
		View view = null;
		if (servlet.getWebSession(request.getSession()).getOrganizationType() == OrganizationType.BUSINESS) {
			view = new ListView("info", "metadata", "templates/cockpit/listview/info/listview.metadata.vm");
			// The search query and origin parameters go to the view unchanged, possibly as null.
			view.setQuery(request.getParameter("q"));
			view.setFrom(request.getParameter("from"));
		} else if (servlet.getWebSession(request.getSession()).getOrganizationType() == OrganizationType.HOLDING) {
			view = new ListView("info", "metadata", "templates/cockpit/listview/info/listview.metadata.holding.vm");
			view.setQuery(request.getParameter("q"));
			view.setFrom(request.getParameter("from"));
		}
		String content = "";
		String controller = "";
		if (view != null) {
			content = view.toHtml(servlet, request, language, translator);
			controller = view.toJavascript(servlet, request, language, translator);
		}
		// The page id passed to wrap comes from the "type" parameter rather than a fixed name.
		return servlet.wrap(request, app, request.getParameter("type"), language, translator, content, controller);
	}

	public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
		return "";
	}

}
