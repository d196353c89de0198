/*
 * Serves the cockpit screen for gross categories. GET requests read an action and either render a
 * DetailView of categories inside the masterdata page, or answer small checks with a plain string
 * such as "okay". The DetailView lives in the session under "detailview" and carries the item
 * list, current index, view mode, query and message from one request to the next. POST requests
 * save one category and refresh that view. They then set the request attributes action=show and
 * view=form and pass on to the GET handler, which prefers those attributes over the request
 * parameters.
 */
package amadeus.web.cockpit.handler.pos.masterdata;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.dhtmlx.view.DetailView.ViewMode;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class GrossCategoryActionHandler implements ActionHandler {

	/**
	 * One shared instance serves every request, so all per-user state is kept in the session or
	 * the request.
	 */
	private static ActionHandler instance = new GrossCategoryActionHandler();
	
	private GrossCategoryActionHandler() { super(); }
	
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
		String action = request.getParameter("action");
		
		// A request attribute overrides the parameter; handlePostRequest sets it to "show" so that
		// a save ends on the detail page.
		if (request.getAttribute("action") != null)
			action = (String)request.getAttribute("action");
		
		String from = request.getParameter("from");
		
		DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
		
		// A view left in the session by another screen has a different id and is dropped, so a
		// gross category view gets built instead.
		if (dv != null && ! "grosscategory".equals(dv.getId()))
			dv = null;
		
		// A missing parent means 0; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		int parent = request.getParameter("parent") != null ? Integer.valueOf(request.getParameter("parent")) : 0;
		
		String query = request.getParameter("q");
		
		// Without q the session view is reused as it is, and only the "show" action reloads its
		// items.
		if (query == null) { // normal operation
			if (dv == null) { // no dv
				dv = makeNewDetailView(servlet, request, parent);
			
			} else { // dv - maybe loaded from session
				if ("show".equalsIgnoreCase(action)) { // reset query
					// Keeps the number of the selected item, or "0" when the index is past the end
					// of the list, so the same category can be selected again once the list is
					// reloaded.
					String nbr = dv.getItems().size() > dv.getIdx() ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
					
					dv.addAllItems(servlet.getWebSession(request.getSession()).getGrossCategories());
					
					dv.setParent(0);
					
					if (nbr != null && ! "-1".equals(nbr)) {
						int idx = 0;
						
						// If no item matches, setIdx is not called; if several match, the last one
						// wins.
						for (Map<String, Object> item : dv.getItems()) {
							if (nbr.equals(item.get("number")))
								dv.setIdx(idx);
							
							idx ++;
						}
					}
				}
			}
		} else { // search
			if (dv == null) { // make a new detailview if there was no old
				dv = makeNewDetailView(servlet, request, parent);
			}
			
			// A blank or whitespace-only query lists every category and clears the stored query;
			// otherwise a query such as "bev" is passed on as "%bev%".
			if (StringUtils.trimToNull(query) == null) {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getGrossCategories());
				
				dv.setQuery("");
			
			} else {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getGrossCategories("%" + query + "%"));
				
				dv.setQuery(query);
			}

			// Stores the view in the session so that later requests, such as navigation or checks,
			// find the same list and index.
			request.getSession().setAttribute("detailview", dv);
		}
		
		dv.getViewMode();
		
		if ("show".equalsIgnoreCase(action)) {
			dv.setFrom(from);
			
			String viewName = request.getParameter("view");
			
			if (request.getAttribute("view") != null)
				viewName = (String)request.getAttribute("view");
			
			// The form view is used only when there is at least one item to show; "grid" gives the
			// grid, and anything else, including no view, gives icons.
			if ("form".equals(viewName) && dv.getItems() != null && ! dv.getItems().isEmpty())
				dv.setViewMode(ViewMode.form);
			else if ("grid".equals(viewName))
				dv.setViewMode(ViewMode.grid);
			else // default
				dv.setViewMode(ViewMode.icon);
			
			String nbr = request.getParameter("id");
			String command = request.getParameter("command");
			
			// An explicit id takes precedence over navigation commands and selects the last item
			// whose number equals it.
			if (nbr != null) {
				int i = 0;
				
				for (Map<String, Object> item : dv.getItems()) {
					if (nbr.equals(item.get("number")))
						dv.setIdx(i);
					
					i++;
				}
				
			} else if (command != null && request.getAttribute("action") == null) {
				if ("first".equalsIgnoreCase(command))
					dv.first();
				else if ("prev".equalsIgnoreCase(command))
					dv.prev();
				else if ("next".equalsIgnoreCase(command))
					dv.next();
				else if ("last".equalsIgnoreCase(command))
					dv.last();
			}

			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			
			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			
			return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
			
		} else if ("new".equalsIgnoreCase(action)) {
			
			// Appends a new, unsaved category from the web session and shows it in the form as the
			// selected item.
			dv.addItem(servlet.getWebSession(request.getSession()).makeNewGrossCategory());
			
			dv.setIdx(dv.getItems().size() - 1);
			dv.setViewMode(ViewMode.form);
			
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			
			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			
			return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
			
		} else if ("delete".equalsIgnoreCase(action)) {
			
			// -1 marks an id that is missing or not a number.
			int nbr = -1;
			try {
				nbr = Integer.valueOf(request.getParameter("id"));
			
			} catch (NumberFormatException | NullPointerException e) {
			}
			
			if (nbr > -1) {
				if (servlet.getWebSession(request.getSession()).deleteGrossCategory(nbr))
					dv.setMessage("detail.delete.okay");
				else
					dv.setMessage("detail.delete.notokay");
				
				dv.addAllItems(servlet.getWebSession(request.getSession()).getGrossCategories());
				
				dv.setParent(0);
				
			} else { // it's not in the database, just kill the last one
				dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
			}
			
			// After a failed delete the view mode is kept so the user stays on the form; otherwise
			// the icon view is shown.
			if (! "detail.delete.notokay".contains(dv.getMessage()))
				dv.setViewMode(ViewMode.icon);
			
 			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			
			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			
			return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
			
		} else if ("checknumber".equalsIgnoreCase(action)) {
			
			int id = Integer.valueOf(request.getParameter("id"));
			
			// The web session returns the requested number when it is free, or a different
			// proposed number; the reply then names that proposal.
			int proposedNumber = servlet.getWebSession(request.getSession()).isGrossCategoryNumberAvailable(id);
			
			if (proposedNumber != id) {
				return translator.trl("grosscategory.number.notavailable", new Object[]{proposedNumber});
				
			} else
				return "okay";

		} else if ("checkname".equalsIgnoreCase(action)) {
			
			String id = request.getParameter("id");
			
			// Reads the number of the item selected in the session view, so a view must already
			// exist when this check arrives.
			if (! servlet.getWebSession(request.getSession()).isGrossCategoryNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number"))))
				return translator.trl("grosscategory.name.notavailable"); 
			else
				return "okay";
			
		} else if ("setidx".equalsIgnoreCase(action)) {

			// Selects an item by its number without rendering anything, and answers "okay" even
			// when nothing matched.
			String id = request.getParameter("id");
			
			int i = 0;
			
			for (Map<String, Object> item : dv.getItems()) {
				if (id.equals(item.get("number")))
					dv.setIdx(i);
				
				i++;
			}
			
			return "okay";
			
		} else if ("getidx".equalsIgnoreCase(action)) {

			// Answers with the number of the selected item, or "0" for an empty list.
			if (dv.getItems().isEmpty())
				return "0";
			else
				return (String)dv.getItems().get(dv.getIdx()).get("number");
			
		} else if ("deleteimage".equalsIgnoreCase(action)) {

			// Sets the image of the selected item to "-1", records its current number as oldnbr
			// and saves it; the reply is "0" when the save gives null or an empty map or still
			// holds an image, and "1" otherwise.
			dv.getItems().get(dv.getIdx()).put("image", "-1");
			dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
			
			Map<String, Object> result = servlet.getWebSession(request.getSession()).saveGrossCategory(dv.getItems().get(dv.getIdx()));
			
			if (result == null || result.isEmpty() || result.get("image") != null)
				return "0";				
			else
				return "1";
			
		} else if ("showimage".equalsIgnoreCase(action)) {

			int id = Integer.valueOf(request.getParameter("id"));
			
			String image = (String)servlet.getWebSession(request.getSession()).getGrossCategory(id).get("image"); 			
		
			// Only PNG data URIs are returned: the header is stripped and "<png>" is put in front
			// of the remaining base64 text; any other image value, or none, gives "".
			if (image != null && image.startsWith("data:image/png;base64,")) {
				image = image.substring("data:image/png;base64,".length()); // remove the header
				
				return "<png>" + image; // mark as a picture
				
			} else
				return "";
		}
		
 		// An unknown or missing action gives an empty response.
 		return "";
	}
	
	/**
	 * Builds a view of all gross categories under the given parent and puts it in the session,
	 * replacing any view that was there.
	 */
	private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
		DetailView dv = new DetailView("pos", "masterdata", "grosscategory", "grosscategories", "category", parent, null);
		
		dv.addAllItems(servlet.getWebSession(request.getSession()).getGrossCategories());
		
		request.getSession().setAttribute("detailview", dv);
		
		return dv;
	}
	
	/**
	 * handles POST-Requests.
	 */
	public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
		if (parameters.get("save") != null) {
			Map<String, Object> gcat = new HashMap<String, Object>();

			gcat.put("oldnbr", parameters.get("oldnbr"));
			gcat.put("number", parameters.get("number"));
			gcat.put("name", parameters.get("name"));
			gcat.put("description", parameters.get("description"));
			// Any non-empty value of active becomes "true"; a missing or empty value becomes
			// "false".
			gcat.put("active", parameters.get("active") != null && ! parameters.get("active").isEmpty() ? "true" : "false");
			
			// The image key is set only when the form sent one.
			if (parameters.get("image") != null)
				gcat.put("image", parameters.get("image"));

			// The save result replaces the map; a null or empty result counts as failure below.
			gcat = servlet.getWebSession(request.getSession()).saveGrossCategory(gcat);
			
			DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
			
			if (dv == null)
				dv = makeNewDetailView(servlet, request, 0);
			
			dv.addAllItems(servlet.getWebSession(request.getSession()).getGrossCategories());
			
			if (gcat != null && ! gcat.isEmpty()) {
				dv.setMessage("detail.save.okay");
				
				int i = 0;
				
				for (Map<String, Object> item : dv.getItems()) {
					// Selects the saved category by its number so the form shows it; this needs
					// the saved map to hold a number.
					if (gcat.get("number").equals(item.get("number")))
						dv.setIdx(i);
					
					i++;
				}
				
			} else {
				dv.setMessage("detail.save.notokay");
				
			}
			
			// These attributes make the GET handler render the form view and skip the navigation
			// commands.
			request.setAttribute("action","show");
			request.setAttribute("view", "form");
		}
	
		// Without a save parameter nothing is stored and the request is handled like a GET.
		return this.handleGetRequest(servlet, language, translator, request);
	}
}
