/*
 * Serves the time-rule screen. The session DetailView under "detailview" is reused only when its
 * id is "timerule"; otherwise a new one is built with terminals, operations profiles, price level
 * names and drink dispensers as parameters. The time rule logs are added both when the view is
 * built and on each "show". "show" reloads the rules, reselects the previous item by number, and
 * applies the view mode and navigation. "new" appends an empty item in form mode. A POST saves the
 * posted "timerules" value, reloads the list, sets a message, forces action "show" with view
 * "icon" through request attributes, and re-enters handleGetRequest.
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

/**
 * Handles the time rule detail view. Only "show" and "new" render a page, and every time rule is
 * saved at once from one posted "timerules" value.
 */
public final class TimeRuleActionHandler implements ActionHandler {
	
	private static ActionHandler instance = new TimeRuleActionHandler();
	
	private TimeRuleActionHandler() {
	}
	
	public static ActionHandler getInstance() {
		return instance;
	}
	
	@Override
	public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
		
		String action = request.getParameter("action");
		// handlePostRequest sets this attribute so that its call back into this method always
		// renders "show".
		if(request.getAttribute("action") != null)
			action = (String) request.getAttribute("action");
		String from = request.getParameter("from");
		
		DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
		// The table range handler shares this session key with id "tablerange", so a view of
		// another kind is discarded.
		if(dv != null && !"timerule".equals(dv.getId()))
			dv = null;
		
		int parent = (request.getParameter("parent") != null && !request.getParameter("parent").isEmpty()) ? Integer.valueOf(request.getParameter("parent")) : 0;
		
		if(dv == null) {
			dv = makeNewDetailView(servlet, request, parent);
			// makeNewDetailView does not load the logs, so they are added here.
			dv.addParam("timerulelogs", servlet.getWebSession(request.getSession()).getTimeRuleLogs());
		} else if("show".equalsIgnoreCase(action)) {
			// The number of the current item is kept across the reload; if the index is past the
			// end it falls back to "0".
			String nbr = (dv.getItems().size() > dv.getIdx()) ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
			dv.addAllItems(servlet.getWebSession(request.getSession()).getTimeRules());
			dv.addParam("timerulelogs", servlet.getWebSession(request.getSession()).getTimeRuleLogs());
			dv.setParent(0);
			// A number of "-1" skips reselection, and no match leaves the index unchanged.
			if(nbr != null && !"-1".equals(nbr)) {
				int idx = 0;
				for(Map<String, Object> item : dv.getItems()) {
					if(nbr.equals(item.get("number")))
						dv.setIdx(idx);
					++idx;
				}
			}
		}
	
		dv.getViewMode();
		if("show".equalsIgnoreCase(action)) {
			dv.setFrom(from);
			String view = request.getParameter("view");
			if(request.getAttribute("view") != null)
				view = (String) request.getAttribute("view");
			// Form view needs items; "form" with an empty list ends up in icon view.
			if("form".equals(view) && dv.getItems() != null && dv.getItems().size() > 0)
				dv.setViewMode(DetailView.ViewMode.form);
			else if("grid".equals(view))
				dv.setViewMode(DetailView.ViewMode.grid);
			else
				dv.setViewMode(DetailView.ViewMode.icon);
	
			String nbr = request.getParameter("id");
			String command = request.getParameter("command");
			// An id selects by number ahead of navigation commands. Commands are skipped when the
			// action came from a POST's attribute.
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
			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			// Pages are wrapped under "management", while table ranges use "masterdata".
			return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
		} else if("new".equalsIgnoreCase(action)) {
			// A new rule starts as an empty map without a number.
			dv.addItem(new HashMap<String, Object>());
			dv.setIdx(dv.getItems().size()-1);
			dv.setViewMode(DetailView.ViewMode.form);
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
		}
	
		// Any action other than "show" and "new" produces no page.
		return null;
	}
	
	private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
		
		DetailView dv = new DetailView( "pos", "management", "timerule", "timerules", parent, null);
		dv.addAllItems(servlet.getWebSession(request.getSession()).getTimeRules());
		dv.addParam("terminals", servlet.getWebSession(request.getSession()).getTerminals());
		dv.addParam("profiles", servlet.getWebSession(request.getSession()).getOperationsProfiles());
		dv.addParam("pricelevels", servlet.getWebSession(request.getSession()).getPriceLevelNames());
		dv.addParam("drinkdispensers", servlet.getWebSession(request.getSession()).getDrinkDispensers());
		request.getSession().setAttribute("detailview", dv);
		
		return dv;
	}
	
	@Override
	public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
		
		Map<String, Object> map = new HashMap<>();
		
		// Only the "timerules" value is forwarded to the save; other posted fields are not read.
		map.put("timerules", parameters.get("timerules"));

		boolean success = servlet.getWebSession(request.getSession()).saveTimeRules(map);
		DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
		
		if(dv == null)
			dv = makeNewDetailView(servlet, request, 0);
		
		// The list is reloaded whether or not the save succeeded, so the view shows the stored
		// state.
		dv.addAllItems(servlet.getWebSession(request.getSession()).getTimeRules());
		if(success) {
			dv.setMessage("detail.save.okay");
		} else {
			dv.setMessage("detail.save.notokay");
		}
		request.setAttribute("action", "show");
		// After a save the list is shown in icon view rather than a form.
		request.setAttribute("view", "icon");
		return handleGetRequest(servlet, language, translator, request);
	}
}
