/*
 * Serves the cockpit's sort order configuration screens and their AJAX calls, with a DetailView
 * kept in the HTTP session under "detailview" as the state shared between requests.
 * handleGetRequest reuses that view only when its id is "sortorder", otherwise builds a new one,
 * refreshes its items from the web session and then dispatches on the action. "show", "new" and
 * "delete" render HTML plus JavaScript wrapped into the config page, while the remaining actions
 * answer with short text. handlePostRequest saves a submitted form, reloads the list and sets
 * request attributes so the same GET path then renders the saved record in form view.
 */
package amadeus.web.cockpit.handler.pos.config;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Singleton: the private constructor leaves getInstance as the only way in, and the class keeps no
 * fields besides that instance, so all per-user state lives in the session.
 */
public final class SortOrderActionHandler implements ActionHandler {
	private static ActionHandler instance = new SortOrderActionHandler();
	private SortOrderActionHandler() { }
	public static ActionHandler getInstance() {
		return instance;
	}

	/**
	 * Handaelt die Uebergebene Action im HTTP get Use case ab.
	 * 
	 * @param servlet:  der Aufrufende Amadeus Servlet Controller
	 * @param language: die aktuell gewaehlte Sprache
	 * @param request:  die HTTP Request Instanz
	 */
	@Override
	public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
		// A request attribute overrides the URL parameter; handlePostRequest sets it to "show"
		// after a save.
		String action = request.getParameter("action");
		if(request.getAttribute("action") != null)
			action = (String) request.getAttribute("action");
		String from = request.getParameter("from");
		// TagActionHandler uses the same session key, so a view whose id is not "sortorder" is
		// dropped and rebuilt rather than reused with the wrong items.
		DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
		if(dv != null && !"sortorder".equals(dv.getId()))
			dv = null;
		// A missing or empty parent becomes 0, e.g. parent=5 gives 5.
		int parent = request.getParameter("parent") == null || request.getParameter("parent").isEmpty() ? 0 : Integer.valueOf(request.getParameter("parent"));

		String query = request.getParameter("q");
		if(query == null) {
			if(dv == null)
				dv = makeNewDetailView(servlet, request, parent);
			else if("show".equalsIgnoreCase(action)) {
				// Grid Speichern und anzeigen
				String nbr = dv.getItems().size() > dv.getIdx() ?
					(String)(dv.getItems().get(dv.getIdx())).get("number") : "0";
				// The selected record's number was read before this reload; the loop below finds
				// it again so the selection follows the record, not its position, e.g. number "7"
				// at index 2 that moves to index 4 leaves idx at 4. With duplicate numbers the
				// last match wins, and with no match idx is unchanged.
				dv.addAllItems(servlet.getWebSession(request.getSession()).getSortOrders());
				// Sort orders form a flat list, so parent is reset to 0 whatever the request sent.
				dv.setParent(0);
				if(nbr != null && !"-1".equals(nbr)) {
					int idx=0;
					for(Map<String, Object> item : dv.getItems()) {
						if(nbr.equals(item.get("number")))
							dv.setIdx(idx);
						idx++;
					}
				}
			}
		} else {
			//Query
			if(dv == null)
				dv = makeNewDetailView(servlet, request, parent);
			// A blank or whitespace-only query reloads the full list and clears the stored query;
			// otherwise the term is wrapped in % on both sides, e.g. "bar" is passed as "%bar%".
			if(StringUtils.trimToNull(query) == null) {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getSortOrders());
				dv.setQuery("");
			} else {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getSortOrders("%"+query+"%"));
				dv.setQuery(query);
			}
			// Stored back so later AJAX calls in the same session see the filtered items.
			request.getSession().setAttribute("detailview", dv);
		}
		dv.getViewMode();
		if("show".equalsIgnoreCase(action)) {
			dv.setFrom(from);
			String view = request.getParameter("view");
			// The attribute set after a save forces "form"; any missing or unknown value falls
			// back to icon view.
			if(request.getAttribute("view") != null)
				view = (String) request.getAttribute("view");
			if("form".equals(view)) {
				dv.setViewMode(DetailView.ViewMode.form);
			} else if("grid".equals(view)) {
				dv.setViewMode(DetailView.ViewMode.grid);
			} else
				dv.setViewMode(DetailView.ViewMode.icon);

			// An explicit id selects the record with that number; navigation commands apply only
			// without an id and only when the action did not come from the POST path, so a
			// just-saved record stays selected. "first" is additionally skipped on an empty list.
			String nbr = request.getParameter("id");
			String command = request.getParameter("command");
			if(nbr != null) {
				int i=0;
				for(Map<String, Object> item : dv.getItems()) {
					if(nbr.equals(item.get("number")))
						dv.setIdx(i);
					i++;
				}
			} else if(command != null && request.getAttribute("action") == null) {
				if("first".equalsIgnoreCase(command) && dv.getItems() != null && !dv.getItems().isEmpty())
					dv.first();
				else if("prev".equalsIgnoreCase(command))
					dv.prev();
				else if("next".equalsIgnoreCase(command))
					dv.next();
				else if("last".equalsIgnoreCase(command))
					dv.last();
			}
			// Both the markup and its controller script come from the same view state and are
			// wrapped into the page for the given app, "pos" by default.
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			return servlet.wrap(request, app, "config", language, translator, detailview, detailviewcontroller);
		} else if("new".equalsIgnoreCase(action)) {
			// The new record is appended and selected via size-1, then shown in form view for
			// editing.
			dv.addItem(servlet.getWebSession(request.getSession()).makeNewSortOrder());
			dv.setIdx(dv.getItems().size()-1);
			dv.setViewMode(DetailView.ViewMode.form);

			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			return servlet.wrap(request, app, "config", language, translator, detailview, detailviewcontroller);
		} else if("delete".equalsIgnoreCase(action)) {
			// A missing or non-numeric id leaves nbr at -1; in that case nothing is deleted
			// through the web session and only the last item in the view is removed, the position
			// where "new" appends.
			int nbr = -1;
			try {
				nbr = Integer.valueOf(request.getParameter("id"));
			} catch(NumberFormatException | NullPointerException exc) { }
			if(nbr > -1) {
				if(servlet.getWebSession(request.getSession()).deleteSortOrder(nbr))
					dv.setMessage("detail.delete.okay");
				else
					dv.setMessage("detail.delete.notokay");
				// After a stored delete the list is reloaded so the removed record disappears; the
				// message key reflects the delete result.
				dv.addAllItems(servlet.getWebSession(request.getSession()).getSortOrders());
				dv.setParent(0);
			} else
				dv.removeItem(dv.getItems().get(dv.getItems().size()-1));
			dv.setViewMode(DetailView.ViewMode.icon);
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			return servlet.wrap(request, app, "config", language, translator, detailview, detailviewcontroller);
		} else if("checknumber".equalsIgnoreCase(action)) {
			int id = Integer.valueOf(request.getParameter("id"));
			// The availability check returns a number; when it differs from the requested one it
			// is offered in the translated message, otherwise the answer is "okay".
			int proposedNumber = servlet.getWebSession(request.getSession()).isSortOrderNumberAvailable(id);
			if(proposedNumber != id) {
				return translator.trl("sortorder.number.notavailable", proposedNumber);
			}
			return "okay";
		} else if("checkname".equalsIgnoreCase(action)) {
			String id = request.getParameter("id");
			// The name is checked together with the selected record's number, read from the item
			// as a string and parsed to int.
			if(!servlet.getWebSession(request.getSession()).isSortOrderNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number")))) {
				return translator.trl("Sortorder.name.notavailable");
			}
			return "okay";
		}
		else if("setidx".equalsIgnoreCase(action)) {
			String id = request.getParameter("id");
			int i=0;
			for(Map<String, Object> item : dv.getItems()) {
				if(id.equals(item.get("number")))
					dv.setIdx(i);
				i++;
			}
			return "okay";
		}
		else if("getidx".equalsIgnoreCase(action)) {
			// Returns the selected record's number, or "0" when the list is empty.
			if(dv.getItems().isEmpty())
				return "0";
			else
				return (String)dv.getItems().get(dv.getIdx()).get("number");
		}
		else if("deleteimage".equalsIgnoreCase(action)) {
			// Sets image to "-1" and oldnbr to the current number, then saves the whole selected
			// record; "1" is returned only when the save gives a non-empty map without an image,
			// otherwise "0".
			dv.getItems().get(dv.getIdx()).put("image", "-1");
			dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
			Map<String, Object> result = servlet.getWebSession(request.getSession()).saveSortOrder(dv.getItems().get(dv.getIdx()));
			if(result == null || result.isEmpty() || result.get("image") != null)
				return "0";
			else
				return "1";
		}
		else if("showimage".equalsIgnoreCase(action)) {
			int id = Integer.valueOf(request.getParameter("id"));
			String image = (String)servlet.getWebSession(request.getSession()).getSortOrder(id).get("image");
			// Only PNG data URIs are answered: the prefix is replaced by "<png>", e.g.
			// "data:image/png;base64,XYZ" becomes "<png>XYZ"; anything else yields an empty
			// string.
			if(image == null || !image.startsWith("data:image/png;base64,"))
				return "";
			else {
				image = image.substring("data:image/png;base64,".length());
				return "<png>"+image;
			}
		} else if("setsequence".equalsIgnoreCase(action)) {
			// The sequence is a comma-separated list of numbers, e.g. "3,1,2" becomes three maps
			// numbered "3", "1", "2" in that order; on success the view's sequence param is
			// refreshed so later renders show the new order.
			String[] numbers = request.getParameter("sequence").split(",");
			List<Map<String, Object>> list = new ArrayList<>();
			for(String number : numbers) {
				Map<String, Object> map = new HashMap<>();
				map.put("number", number);
				list.add(map);
			}
			if(servlet.getWebSession(request.getSession()).setSortOrderSequence(list)) {
				dv.addParam("sequence", servlet.getWebSession(request.getSession()).getSortOrderSequence());
				return "okay";
			} else 
				return "failure";
		}
		// Any other action answers with an empty string.
		return "";
	}

	/**
	 * Builds a view of all sort orders with the sequence and price formulas as extra params and
	 * stores it in the session at once, so the caller and later requests share it.
	 */
	private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
		DetailView dv = new DetailView("pos", "config", "sortorder", "sortorders", parent, null);
		dv.addAllItems(servlet.getWebSession(request.getSession()).getSortOrders());
		dv.addParam("sequence", servlet.getWebSession(request.getSession()).getSortOrderSequence());
		dv.addParam("formulas", servlet.getWebSession(request.getSession()).getPriceFormulas());
		request.getSession().setAttribute("detailview", dv);
		return dv;
	}

	@Override
	public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
		// Without a "save" parameter the request is passed straight to the GET handling.
		if(parameters.get("save") != null) {
			Map<String, Object> sortorder = new HashMap<>();
			sortorder.put("oldnbr", parameters.get("oldnbr"));
			sortorder.put("number", parameters.get("number"));
			sortorder.put("name", parameters.get("name"));
			sortorder.put("description", parameters.get("description"));
			// Checkbox fields: any non-empty value means "true", a missing or empty one "false".
			sortorder.put("active", parameters.get("active") == null || parameters.get("active").isEmpty() ? "false" : "true");
			// The image key is put only when the form sent one.
			if(parameters.get("image") != null)
				sortorder.put("image", parameters.get("image"));
			sortorder.put("manualprint", parameters.get("manualprint") == null || parameters.get("manualprint").isEmpty() ? "false" : "true");
			sortorder.put("code", parameters.get("code"));
			// The save result replaces the local map; null or empty is treated as failure below.
			sortorder = servlet.getWebSession(request.getSession()).saveSortOrder(sortorder);
			DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
			if(dv == null)
				dv = makeNewDetailView(servlet, request, 0);
			dv.addAllItems(servlet.getWebSession(request.getSession()).getSortOrders());

			// On success the selection moves to the saved record, matched by the number in the
			// returned map.
			if(sortorder != null && !sortorder.isEmpty()) {
				dv.setMessage("detail.save.okay");
				int i=0;
				for(Map<String, Object> item : dv.getItems()) {
					if(sortorder.get("number").equals(item.get("number")))
						dv.setIdx(i);
					i++;
				}
			} else{
				dv.setMessage("detail.save.notokay");
			}
			// These attributes make handleGetRequest render a "show" in form view and skip
			// navigation commands.
			request.setAttribute("action", "show");
			request.setAttribute("view", "form");
		}
		return handleGetRequest(servlet, language, translator, request);
	}
}
