/*
 * Serves the table-range screen of the cockpit. It keeps one DetailView in the session under
 * "detailview" and reuses it only when its id is "tablerange". GET requests take an action, and a
 * request attribute overrides the parameter of the same name. "show", "new" and "delete" return a
 * page wrapped by the servlet, while "checknumber", "checkname", "setidx", "getidx", "deleteimage"
 * and "showimage" return short strings for script calls. A POST save builds a map from the form
 * fields and hands it to the web session. It then sets the request attributes action=show and
 * view=form and calls handleGetRequest, so the page ends in form view on the saved item.
 */
package amadeus.web.cockpit.handler.pos.management;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class TableRangeActionHandler implements ActionHandler {
	
	/**
	 * The handler has no instance fields, so one shared instance serves every request, and all
	 * per-request state lives in the request and the session.
	 */
	private static final ActionHandler INSTANCE = new TableRangeActionHandler();
	
	private TableRangeActionHandler() {
	}
	
	public static ActionHandler getInstance() {
		return INSTANCE;
	}
	
	@Override
	public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
		
		String action = request.getParameter("action");
		// handlePostRequest sets this attribute before it delegates here, so a save can force
		// "show" whatever action was posted.
		if(request.getAttribute("action") != null)
			action = (String) request.getAttribute("action");
		String from = request.getParameter("from");
		
		DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
		// The time rule handler stores its view under the same session key with id "timerule", so
		// a view of another kind is dropped and rebuilt.
		if(dv != null && !"tablerange".equals(dv.getId()))
			dv = null;
		
		// A missing or empty parent gives 0, and a non-numeric value throws NumberFormatException.
		int parent = (request.getParameter("parent") != null && !request.getParameter("parent").isEmpty()) ? Integer.valueOf(request.getParameter("parent")) : 0;
		
		String query = request.getParameter("q");
		if(query == null) { //it is no stand alone search
			if(dv == null)
				dv = makeNewDetailView(servlet, request, parent);
			else if("show".equalsIgnoreCase(action)) {
				// This remembers the number of the selected item before the list is reloaded, so
				// the selection can be found again afterwards. If the index is past the end it
				// falls back to "0", for example with 3 items and index 3.
				String nbr = (dv.getItems().size() > dv.getIdx()) ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
				dv.addAllItems(servlet.getWebSession(request.getSession()).getTableRanges());
				dv.setParent(0);
				// A number of "-1" skips reselection. If no reloaded item matches, the index is
				// not changed here.
				if(nbr != null && !"-1".equals(nbr)) {
					int idx = 0;
					for(Map<String, Object> item : dv.getItems()) {
						if(nbr.equals(item.get("number")))
							dv.setIdx(idx);
						++idx;
					}
				}
			}
		} else { //its a stand alone search
			if(dv == null)
				dv = makeNewDetailView(servlet, request, parent);
			// A blank or whitespace-only query lists all ranges and stores an empty query. Any
			// other query is wrapped in "%" on both sides, so "bar" becomes "%bar%".
			if(StringUtils.trimToNull(query) == null) {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getTableRanges());
				dv.setQuery("");
			} else {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getTableRanges("%"+query+"%"));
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
			// Form view needs at least one item. "form" with an empty list falls through to icon
			// view, not grid.
			if("form".equals(view) && dv.getItems() != null && dv.getItems().size() > 0)
				dv.setViewMode(DetailView.ViewMode.form);
			else if("grid".equals(view))
				dv.setViewMode(DetailView.ViewMode.grid);
			else
				dv.setViewMode(DetailView.ViewMode.icon);
			
			String nbr = request.getParameter("id");
			String command = request.getParameter("command");
			// An explicit id selects by number and takes precedence over navigation commands.
			// Commands are ignored when the action came from a request attribute, so a redirected
			// save keeps its saved item selected.
			if(nbr != null) {
				int i = 0;
				for(Map<String, Object> item : dv.getItems()) {
					if(nbr.equals(item.get("number")))
						dv.setIdx(i);
					++i;
				}
			} else if(command != null && request.getAttribute("action") == null) {
				if("first".equalsIgnoreCase(command)) {
					dv.first();
				} else if("prev".equalsIgnoreCase(command)) {
					dv.prev();
				} else if("next".equalsIgnoreCase(command)) {
					dv.next();
				} else if("last".equalsIgnoreCase(command)) {
					dv.last();
				}
			}
			
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			// Without an "app" parameter the page is wrapped for "pos".
			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
			
		} else if("new".equalsIgnoreCase(action)) {
			dv.addItem(servlet.getWebSession(request.getSession()).makeNewTableRange());
			// The new entry is appended, so the last index selects it.
			dv.setIdx(dv.getItems().size()-1);
			dv.setViewMode(DetailView.ViewMode.form);
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
			
		} else if("delete".equalsIgnoreCase(action)) {
			int nbr = -1;
			try {
				nbr = Integer.valueOf(request.getParameter("id"));
			} catch(NumberFormatException | NullPointerException nfe) {}
			if(nbr > -1) {
				if(servlet.getWebSession(request.getSession()).deleteTableRange(nbr))
					dv.setMessage("detail.delete.okay");
				else
					dv.setMessage("detail.delete.notokay");
				dv.addAllItems(servlet.getWebSession(request.getSession()).getTableRanges());
				dv.setParent(0);
			} else {
				// Without a valid id, the last item is removed, which is where "new" appends its
				// unsaved entry.
				dv.removeItem(dv.getItems().get(dv.getItems().size()-1));
			}
			dv.setViewMode(DetailView.ViewMode.icon);
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
			
		} else if("checknumber".equalsIgnoreCase(action)) {
			int id = Integer.valueOf(request.getParameter("id"));
			// The session returns a proposed number. Any value other than the requested one means
			// the number is taken, and the proposal goes into the message; for example, asking for
			// 5 and getting 6 back yields the "notavailable" text with 6.
			int proposedNumber = servlet.getWebSession(request.getSession()).isTableRangeNumberAvailable(id);
			if(proposedNumber != id)
				return translator.trl("tablerange.number.notavailable", proposedNumber);
			return "okay";
			
		} else if("checkname".equalsIgnoreCase(action)) {
			String id = request.getParameter("id");
			// The selected item's number is passed with the name, so the check is made relative to
			// the range being edited.
			if(!servlet.getWebSession(request.getSession()).isTableRangeNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number"))))
				return translator.trl("tablerange.name.notavailable");
			return "okay";
			
		} else if("setidx".equalsIgnoreCase(action)) {
			String id = request.getParameter("id");
			int i = 0;
			for(Map<String, Object> item : dv.getItems()) {
				// If no number matches, the index stays where it was.
				if(id.equals(item.get("number")))
					dv.setIdx(i);
				++i;
			}
			return "okay";
			
		} else if("getidx".equalsIgnoreCase(action)) {
			// An empty list answers "0" instead of indexing into it.
			if(dv.getItems().isEmpty())
				return "0";
			return (String) dv.getItems().get(dv.getIdx()).get("number");
			
		} else if("deleteimage".equalsIgnoreCase(action)) {
			dv.getItems().get(dv.getIdx()).put("image", "-1");
			// The image is marked "-1" and the number is copied into "oldnbr", the same key the
			// POST save fills, before the whole item is saved again. "1" is returned only when the
			// save result no longer carries an image.
			dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
			Map<String, Object> result = servlet.getWebSession(request.getSession()).saveTableRange(dv.getItems().get(dv.getIdx()));
			if(result != null && !result.isEmpty() && result.get("image") == null)
				return "1";
			return "0";
			
		} else if("showimage".equalsIgnoreCase(action)) {
			int id = Integer.valueOf(request.getParameter("id"));
			String image = (String) servlet.getWebSession(request.getSession()).getTableRange(id).get("image");
			// Only PNG data URLs are served. The prefix is replaced by a "<png>" marker in front
			// of the base64 payload, and any other image, or none, yields "".
			if(image != null && image.startsWith("data:image/png;base64,")) {
				image = image.substring("data:image/png;base64,".length());
				return "<png>"+image;
			} else
				return "";
		}
		
		// Unknown actions, including a missing action, return an empty string.
		return "";
	}
	
	/**
	 * This builds a fresh view with all table ranges and the operations profiles, and stores it in
	 * the session so later requests reuse it.
	 */
	private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
		
		DetailView dv = new DetailView( "pos", "management", "tablerange", "tableranges", parent, null);
		dv.addAllItems(servlet.getWebSession(request.getSession()).getTableRanges());
		dv.addParam("profiles", servlet.getWebSession(request.getSession()).getOperationsProfiles());
		request.getSession().setAttribute("detailview", dv);
		
		return dv;
	}
	
	@Override
	public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
		
		// Posts without "save" do not write anything and only re-render through the GET path.
		if(parameters.get("save") != null) {
			Map<String, Object> obj = new HashMap<>();
			obj.put("oldnbr", parameters.get("oldnbr"));
			obj.put("number", parameters.get("number"));
			obj.put("name", parameters.get("name"));
			obj.put("description", parameters.get("description"));
			// A checkbox sends a value only when it is ticked, so any non-empty value becomes
			// "true".
			obj.put("active", (parameters.get("active") != null && !parameters.get("active").isEmpty()) ? "true" : "false");
			if(parameters.get("image") != null)
				obj.put("image", parameters.get("image"));
			obj.put("profile", parameters.get("profile"));
			obj.put("range", parameters.get("range"));
			// A null or empty result is treated as a failed save.
			obj = servlet.getWebSession(request.getSession()).saveTableRange(obj);
			DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
			if(dv == null)
				dv = makeNewDetailView(servlet, request, 0);
			// The list is reloaded so that it contains the saved item, which is then reselected by
			// its number.
			dv.addAllItems(servlet.getWebSession(request.getSession()).getTableRanges());
			if(obj != null && !obj.isEmpty()) {
				dv.setMessage("detail.save.okay");
				int i = 0;
				for(Map<String, Object> item : dv.getItems()) {
					if(obj.get("number").equals(item.get("number")))
						dv.setIdx(i);
					++i;
				}
			} else
				dv.setMessage("detail.save.notokay");
			// These attributes make the delegated GET render the form view and skip navigation
			// commands.
			request.setAttribute("action", "show");
			request.setAttribute("view", "form");
		}
		
		return handleGetRequest(servlet, language, translator, request);
	}
}
