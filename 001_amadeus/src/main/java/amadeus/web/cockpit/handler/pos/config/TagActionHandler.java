/*
 * Serves the cockpit's tag configuration screens and AJAX calls, keeping a DetailView in the
 * session under "detailview" between requests. Tags are listed per parent: the view stores the
 * parent and every reload, search and delete asks the web session for tags under it.
 * handleGetRequest reuses the session view only when its id is "tag", refreshes items and
 * dispatches on the action, rendering HTML and JavaScript for "show", "new" and "delete" and short
 * text for the rest. handlePostRequest saves a submitted tag, reloads the list for the posted
 * parent and hands over to the GET path to show it in form view.
 */
package amadeus.web.cockpit.handler.pos.config;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Singleton whose only field is the instance; all per-user state lives in the session.
 */
public final class TagActionHandler implements ActionHandler {
	private static ActionHandler instance = new TagActionHandler();
	private TagActionHandler() { }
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
		// A request attribute, set by handlePostRequest after a save, overrides the URL parameter.
		String action = request.getParameter("action");
		if(request.getAttribute("action") != null)
			action = (String) request.getAttribute("action");
		String from = request.getParameter("from");
		// SortOrderActionHandler uses the same session key, so a view with another id is dropped
		// and rebuilt.
		DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
		if(dv != null && !"tag".equals(dv.getId()))
			dv = null;
		// A missing or empty parent becomes 0.
		int parent = request.getParameter("parent") == null || request.getParameter("parent").isEmpty() ? 0 : Integer.valueOf(request.getParameter("parent"));

		String query = request.getParameter("q");
		if(query == null) {
			if(dv == null)
				dv = makeNewDetailView(servlet, request, parent);
			else if("show".equalsIgnoreCase(action)) {
				// Grid Speichern und anzeigen
				String nbr = dv.getItems().size() > dv.getIdx() ?
					(String)(dv.getItems().get(dv.getIdx())).get("number") : "0";
				// Unlike the query branch, "show" reloads with the parent from the request and
				// stores it in the view. The number read before the reload is looked up again, so
				// the selection follows the record; with duplicates the last match wins, with none
				// idx is unchanged.
				dv.addAllItems(servlet.getWebSession(request.getSession()).getTags(parent));
				dv.setParent(parent);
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
			// A blank query reloads all tags of the stored parent; otherwise the term is wrapped
			// in %, e.g. "red" is passed as "%red%", and the search stays within that parent.
			if(StringUtils.trimToNull(query) == null) {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getTags(dv.getParent()));
				dv.setQuery("");
			} else {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getTags("%"+query+"%", dv.getParent()));
				dv.setQuery(query);
			}
			request.getSession().setAttribute("detailview", dv);
		}
		dv.getViewMode();
		if("show".equalsIgnoreCase(action)) {
			dv.setFrom(from);
			String view = request.getParameter("view");
			if(request.getAttribute("view") != null)
				view = (String) request.getAttribute("view");
			// Form view is chosen only when there are items to show; an empty list falls back to
			// icon view even if "form" was asked for.
			if("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty()) {
				dv.setViewMode(DetailView.ViewMode.form);
			} else if("grid".equals(view)) {
				dv.setViewMode(DetailView.ViewMode.grid);
			} else
				dv.setViewMode(DetailView.ViewMode.icon);

			String nbr = request.getParameter("id");
			String command = request.getParameter("command");
			// An id selects the tag with that number; commands apply only without an id and only
			// when the action did not come from the POST path.
			if(nbr != null) {
				int i=0;
				for(Map<String, Object> item : dv.getItems()) {
					if(nbr.equals(item.get("number")))
						dv.setIdx(i);
					i++;
				}
			} else if(command != null && request.getAttribute("action") == null) {
				if("first".equalsIgnoreCase(command))
					dv.first();
				else if("prev".equalsIgnoreCase(command))
					dv.prev();
				else if("next".equalsIgnoreCase(command))
					dv.next();
				else if("last".equalsIgnoreCase(command))
					dv.last();
			}
			// Markup and controller script come from the same view state and are wrapped for the
			// given app, "pos" by default.
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			return servlet.wrap(request, app, "config", language, translator, detailview, detailviewcontroller);
		} else if("new".equalsIgnoreCase(action)) {
			// The new tag is appended, selected via size-1 and shown in form view.
			dv.addItem(servlet.getWebSession(request.getSession()).makeNewTag());
			dv.setIdx(dv.getItems().size()-1);
			dv.setViewMode(DetailView.ViewMode.form);

			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			return servlet.wrap(request, app, "config", language, translator, detailview, detailviewcontroller);
		} else if("delete".equalsIgnoreCase(action)) {
			// A missing or non-numeric id keeps nbr at -1, so only the last item in the view is
			// removed, where "new" appends.
			int nbr = -1;
			try {
				nbr = Integer.valueOf(request.getParameter("id"));
			} catch(NumberFormatException | NullPointerException exc) { }
			if(nbr > -1) {
				if(servlet.getWebSession(request.getSession()).deleteTag(nbr))
					dv.setMessage("detail.delete.okay");
				else
					dv.setMessage("detail.delete.notokay");
				// The reload keeps the view's parent, so the list stays in the same branch after a
				// delete.
				dv.addAllItems(servlet.getWebSession(request.getSession()).getTags(dv.getParent()));
			} else
				dv.removeItem(dv.getItems().get(dv.getItems().size()-1));
			dv.setViewMode(DetailView.ViewMode.icon);
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			return servlet.wrap(request, app, "config", language, translator, detailview, detailviewcontroller);
		} else if("checknumber".equalsIgnoreCase(action)) {
			int id = Integer.valueOf(request.getParameter("id"));
			// A differing returned number is offered in the message; a match answers "okay".
			int proposedNumber = servlet.getWebSession(request.getSession()).isTagNumberAvailable(id);
			if(proposedNumber != id) {
				return translator.trl("tag.number.notavailable", proposedNumber);
			}
			return "okay";
		} else if("checkname".equalsIgnoreCase(action)) {
			String id = request.getParameter("id");
			// The name is checked together with the selected tag's number, parsed from its string.
			if(!servlet.getWebSession(request.getSession()).isTagNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number")))) {
				return translator.trl("tag.name.notavailable");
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
			// Returns the selected tag's number, or "0" for an empty list.
			if(dv.getItems().isEmpty())
				return "0";
			else
				return (String)dv.getItems().get(dv.getIdx()).get("number");
		}
		else if("deleteimage".equalsIgnoreCase(action)) {
			// Marks the image "-1", copies the number to oldnbr and saves the whole selected tag;
			// "1" only when the result is non-empty and has no image.
			dv.getItems().get(dv.getIdx()).put("image", "-1");
			dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
			Map<String, Object> result = servlet.getWebSession(request.getSession()).saveTag(dv.getItems().get(dv.getIdx()));
			if(result == null || result.isEmpty() || result.get("image") != null)
				return "0";
			else
				return "1";
		}
		else if("showimage".equalsIgnoreCase(action)) {
			int id = Integer.valueOf(request.getParameter("id"));
			String image = (String)servlet.getWebSession(request.getSession()).getTag(id).get("image");
			// Only PNG data URIs are answered, with the prefix replaced by "<png>".
			if(image == null || !image.startsWith("data:image/png;base64,"))
				return "";
			else {
				image = image.substring("data:image/png;base64,".length());
				return "<png>"+image;
			}
		}
		// Unknown actions answer with an empty string.
		return "";
	}

	/**
	 * Builds a view of the tags under the given parent, adds the tag categories as a param and
	 * stores it in the session at once.
	 */
	private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
		DetailView dv = new DetailView("pos", "config", "tag", "tags", parent, null);
		dv.addAllItems(servlet.getWebSession(request.getSession()).getTags(parent));
		dv.addParam("tagcategories", servlet.getWebSession(request.getSession()).getTagCategories());
		request.getSession().setAttribute("detailview", dv);
		return dv;
	}

	@Override
	public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
		// Without "save" the request goes straight to the GET handling.
		if(parameters.get("save") != null) {
			String bon1 = parameters.get("bon1");
			String bon2 = parameters.get("bon2");
			String bon3 = parameters.get("bon3");
			String bon4 = parameters.get("bon4");
			String bon5 = parameters.get("bon5");
			Map<String, Object> tag = new HashMap<>();
			tag.put("oldnbr", parameters.get("oldnbr"));
			tag.put("number", parameters.get("number"));
			tag.put("name", parameters.get("name"));
			tag.put("tagcategory", parameters.get("tagcategory"));
			tag.put("description", parameters.get("description"));
			// Any non-empty "active" value means "true", a missing or empty one "false".
			tag.put("active", parameters.get("active") == null || parameters.get("active").isEmpty() ? "false" : "true");
			// The image key is put only when the form sent one.
			if(parameters.get("image") != null)
				tag.put("image", parameters.get("image"));
			// The save result replaces the local map; null or empty counts as failure below.
			tag = servlet.getWebSession(request.getSession()).saveTag(tag);
			int parent;
			// Integer.valueOf throws NumberFormatException for null as well as for non-numeric
			// text, so a missing parent also becomes 0.
			try {
				parent = Integer.valueOf(request.getParameter("parent"));
			} catch(NumberFormatException exc) {
				parent = 0;
			}
			DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
			if(dv == null)
				dv = makeNewDetailView(servlet, request, parent);
			// The posted parent is set before the reload so the list shows the branch the tag was
			// saved in.
			dv.setParent(parent);
			dv.addAllItems(servlet.getWebSession(request.getSession()).getTags(dv.getParent()));

			// On success the selection moves to the saved tag, matched by the number in the
			// returned map.
			if(tag != null && !tag.isEmpty()) {
				dv.setMessage("detail.save.okay");
				int i=0;
				for(Map<String, Object> item : dv.getItems()) {
					if(tag.get("number").equals(item.get("number")))
						dv.setIdx(i);
					i++;
				}
			} else{
				dv.setMessage("detail.save.notokay");
			}
			// Makes handleGetRequest render a "show" in form view and skip navigation commands.
			request.setAttribute("action", "show");
			request.setAttribute("view", "form");
		}
		return handleGetRequest(servlet, language, translator, request);
	}
}
