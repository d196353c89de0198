/*
 * Serves the cockpit screens for child organizations: browsing, searching, creating, deleting and
 * saving them, plus the small AJAX checks the edit form calls. A DetailView kept in the session
 * under "detailview" holds the loaded organizations, the selected index, the view mode and a
 * status message, and every action reads or changes it. A GET first builds or refreshes that view
 * from the web session, then branches on the action: "show", "new" and "delete" render full HTML
 * and JavaScript through servlet.wrap, and the other actions return short plain-text answers. A
 * POST with "save" stores the organization, reloads the list and reruns the GET path as a "show"
 * in form mode.
 */
package amadeus.web.cockpit.handler.info;

import amadeus.common.ApplicationController;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class ChildOrganizationActionHandler implements ActionHandler {

	/**
	 * The "action" request attribute overrides the URL parameter, so handlePostRequest can force a
	 * "show" after saving. Most branches use dv without a null check, so they need a view that was
	 * stored in the session earlier.
	 */
	public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
		String action = request.getParameter("action");
		if (request.getAttribute("action") != null) action = (String) request.getAttribute("action");
		String from = request.getParameter("from");
		DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
		// A session view with a different id belongs to another handler and is dropped, so a fresh
		// child organization view gets built.
		if (dv != null && !"childorganization".equals(dv.getId())) dv = null;
		// A missing or empty "parent" becomes 0; a non-numeric value throws NumberFormatException.
		int parent = (request.getParameter("parent") != null && !request.getParameter("parent").isEmpty()) ? Integer.valueOf(request.getParameter("parent")) : 0;
		String query = request.getParameter("q");
		if (query == null) {
			if (dv == null) {
				dv = new DetailView("info", "childorganization", "childorganization", "childorganizations", parent, null);
				dv.addAllItems(servlet.getWebSession(request.getSession()).getChildOrganizations());
				request.getSession().setAttribute("detailview", dv);
			} else if ("show".equalsIgnoreCase(action)) {
				// Keeps the number of the selected item before the list is reloaded, so the same
				// organization can be selected again afterwards. If the index is past the end of
				// the list, "0" is used.
				String nbr = (dv.getItems().size() > dv.getIdx()) ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
				dv.addAllItems(servlet.getWebSession(request.getSession()).getChildOrganizations());
				dv.setParent(0);
				if (nbr !=  null && !"-1".equals(nbr)) {
					int idx = 0;
					for (Map<String, Object> item : dv.getItems()) {
						// The loop does not stop at the first match, so if two items share a
						// number the later one is selected. If nothing matches, the old index
						// stays.
						if (nbr.equals(item.get("number"))) dv.setIdx(idx);
						idx++;
					}
				}
			}
		} else {
			if (dv == null) {
				dv = new DetailView("info", "childorganization", "childorganization", "childorganizations", parent, null);
				request.getSession().setAttribute("detailview", dv);
			}
			// A query of only spaces counts as no query: every organization is listed and the
			// stored query becomes "".
			if (StringUtils.trimToNull(query) == null) {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getChildOrganizations());
				dv.setQuery("");
			} else {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getChildOrganizations(query));
				dv.setQuery(query);
			}
			request.getSession().setAttribute("detailview", dv);
		}
		if ("show".equalsIgnoreCase(action)) {
			dv.setFrom(from);
			String viewName = request.getParameter("view");
			if (request.getAttribute("view") != null) viewName = (String) request.getAttribute("view");
			// Form mode needs at least one item; with an empty list a "form" request falls back to
			// icon mode.
			if (("form".equals(viewName)) && dv.getItems().size() > 0) dv.setViewMode(DetailView.ViewMode.form);
			else if ("grid".equals(viewName)) dv.setViewMode(DetailView.ViewMode.grid);
			else dv.setViewMode(DetailView.ViewMode.icon);
			String nbr = request.getParameter("id");
			String command = request.getParameter("command");
			// An explicit "id" wins over a navigation command; if both are sent, the command is
			// ignored.
			if (nbr != null) {
				int i = 0;
				for (Map<String, Object> item : dv.getItems()) {
					if (nbr.equals(item.get("number"))) dv.setIdx(i);
					i++;
				}
			} else if (command != null) {
				if ("first".equalsIgnoreCase(command)) dv.first();
				else if ("prev".equalsIgnoreCase(command)) dv.prev();
				else if ("next".equalsIgnoreCase(command)) dv.next();
				else if ("last".equalsIgnoreCase(command)) dv.last();
			}
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			String app = request.getParameter("app") != null ? request.getParameter("app") : "info";
			return servlet.wrap(request, app, "childorganization", language, translator, detailview, detailviewcontroller);
		} else if ("new".equalsIgnoreCase(action)) {
			dv.addItem(servlet.getWebSession(request.getSession()).makeNewOrganization());
			// The new organization is appended, so selecting the last index shows it in the form.
			dv.setIdx(dv.getItems().size() - 1);
			dv.setViewMode(DetailView.ViewMode.form);
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			String app = request.getParameter("app") != null ? request.getParameter("app") : "info";
			return servlet.wrap(request, app, "childorganization", language, translator, detailview, detailviewcontroller);
		} else if ("delete".equalsIgnoreCase(action)) {
			int nbr = -1;
			try {
				nbr = Integer.valueOf(request.getParameter("id"));
			} catch (NumberFormatException | NullPointerException nfe) { }
			if (nbr > -1) {
				if (servlet.getWebSession(request.getSession()).deleteOrganization(nbr)) dv.setMessage("detail.delete.okay");
				else dv.setMessage("detail.delete.notokay");
				dv.addAllItems(servlet.getWebSession(request.getSession()).getChildOrganizations());
				dv.setParent(0);
			} else {
				// With no usable id, the last list item is removed; that is where the "new" action
				// appends its unsaved organization. This throws if the list is empty.
				dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
			}
			dv.setViewMode(DetailView.ViewMode.icon);
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			String app = request.getParameter("app") != null ? request.getParameter("app") : "info";
			return servlet.wrap(request, app, "childorganization", language, translator, detailview, detailviewcontroller);
		} else if ("checknumber".equalsIgnoreCase(action)) {
			int id = Integer.valueOf(request.getParameter("id"));
			int proposedNumber = servlet.getWebSession(request.getSession()).isOrganizationNumberAvailable(id);
			// The session returns the number it would accept. If that differs from the requested
			// one, the message includes it: asking for 5 when 6 comes back reports 6.
			if (proposedNumber != id) return translator.trl("childorganization.number.notavailable", proposedNumber);
			return "okay";
		} else if ("checkname".equalsIgnoreCase(action)) {
			String id = request.getParameter("id");
			// Passes the number of the currently selected item together with the entered name.
			if (!servlet.getWebSession(request.getSession()).isOrganizationNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) return translator.trl("childorganization.name.notavailable");
			return "okay";
		} else if ("checkamadeusnumber".equalsIgnoreCase(action)) {
			int id = Integer.valueOf(request.getParameter("id"));
			int proposedNumber = servlet.getWebSession(request.getSession()).isOrganizationIdAvailable(id);
			if (proposedNumber != id) return translator.trl("childorganization.amadeusnumber.invalid");
			return "okay";
		} else if ("checkremoteaccess".equalsIgnoreCase(action)) {
			String ip = request.getParameter("ip");
			ip = StringUtils.substringBefore(ip + "/", "/");
			// Prefixing "://" makes sure the separator is present, so substringAfterLast never
			// returns empty for a plain host. For a plain host the result is the host itself.
			ip = StringUtils.substringAfterLast("://" + ip, "://");
			String content = "";
			try {
				URL url = new URL("http://" + ip + "/amadeus/cockpit?version=true");
				URLConnection conn = url.openConnection();
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = rd.readLine()) != null) { sb.append(line); }
				rd.close();
				content = sb.toString();
			} catch (Exception e) {
				// On any connection or read failure the error is printed and content stays "",
				// which is reported as "down" below.
				System.out.println(ip + ": " + e.getMessage());
			}
			if (StringUtils.trimToNull(content) == null) return translator.trl("childorganization.remoteip.down");
			else if (!content.startsWith("Amadeus: ")) return translator.trl("childorganization.remoteip.noamadeus");
			else {
				String applicationVersion = ApplicationController.getInstance().getProperties("version.properties").getProperty("version");
				// The remote version after "Amadeus: " is compared as a string, character by
				// character, with the local "version" property. "Amadeus: 2.3" against a local
				// "2.4" gives a negative result and reports incompatible.
				if (content.substring("Amadeus: ".length()).compareTo(applicationVersion) < 0) return translator.trl("childorganization.remoteip.incompatible");
				return translator.trl("childorganization.remoteip.up");
			}
		} else if ("checkcustomernumber".equalsIgnoreCase(action)) {
			int id = Integer.valueOf(request.getParameter("id"));
			int proposedNumber = servlet.getWebSession(request.getSession()).isOrganizationNumberAvailable(id);
			if (proposedNumber != id) return translator.trl("childorganization.customernumber.invalid");
			return "okay";
		} else if ("checkusername".equalsIgnoreCase(action)) {
			String username = request.getParameter("id");
			if (servlet.getWebSession(request.getSession()).isGlobalUserNameAvailable(username)) return "okay";
			return translator.trl("childorganization.username.invalid");
		} else if ("setidx".equalsIgnoreCase(action)) {
			String id = request.getParameter("id");
			int i = 0;
			for (Map<String, Object> item : dv.getItems()) {
				// As in the other lookups, the last item with this number wins, and an unknown
				// number leaves the index unchanged.
				if (id.equals(item.get("number"))) dv.setIdx(i);
				i++;
			}
			return "okay";
		} else if ("getidx".equalsIgnoreCase(action)) {
			// An empty list answers "0" instead of reading index 0 of an empty list.
			if (dv.getItems().isEmpty()) return "0";
			return (String) dv.getItems().get(dv.getIdx()).get("number");
		} else if ("deleteimage".equalsIgnoreCase(action)) {
			// An image value of "-1" goes to saveOrganization for the selected item. "oldnbr" is
			// set to the current number so the save addresses the same organization.
			dv.getItems().get(dv.getIdx()).put("image", "-1");
			dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
			Map<String, Object> result = servlet.getWebSession(request.getSession()).saveOrganization(dv.getItems().get(dv.getIdx()));
			// "0" means the save returned nothing or the returned map still carries an image; "1"
			// means the image is gone.
			if (result == null || result.isEmpty() || result.get("image") != null) return "0";
			return "1";
		} else if ("showimage".equalsIgnoreCase(action)) {
			int id = Integer.valueOf(request.getParameter("id"));
			String image = (String) servlet.getWebSession(request.getSession()).getOrganization(id).get("image");
			// Only PNG data URIs are returned, as "<png>" followed by the bare base64 payload; any
			// other or missing image gives "".
			if (image != null && image.startsWith("data:image/png;base64,")) {
				image = image.substring("data:image/png;base64,".length());
				return "<png>" + image;
			} else {
				return "";
			}
		}
		// Unknown actions, including a missing one, return an empty string.
		return "";
	}

	/**
	 * Does something only when a "save" field is present; either way, the request is then handed
	 * on to handleGetRequest.
	 */
	public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
		if (parameters.get("save") != null) {
			Map<String, Object> child = new HashMap<String, Object>();
			child.put("oldnbr", parameters.get("oldnbr"));
			child.put("number", parameters.get("number"));
			child.put("name", parameters.get("name"));
			child.put("description", parameters.get("description"));
			// The checkbox becomes the string "true" when it has any non-empty value, and "false"
			// otherwise.
			child.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
			// Optional fields are copied only when they were sent, so absent ones are left out of
			// the map instead of being stored as null.
			if (parameters.get("image") != null) child.put("image", parameters.get("image"));
			if (parameters.get("customernumber") != null) child.put("customernumber", parameters.get("customernumber"));
			if (parameters.get("username") != null) child.put("username", parameters.get("username"));
			if (parameters.get("password") != null) child.put("password", parameters.get("password"));
			if (parameters.get("code") != null) child.put("code", parameters.get("code"));
			if (parameters.get("remoteip") != null) child.put("remoteip", parameters.get("remoteip"));
			if (parameters.get("name1") != null) child.put("name1", parameters.get("name1"));
			if (parameters.get("name2") != null) child.put("name2", parameters.get("name2"));
			if (parameters.get("street1") != null) child.put("street1", parameters.get("street1"));
			if (parameters.get("street2") != null) child.put("street2", parameters.get("street2"));
			if (parameters.get("zipcode") != null) child.put("zipcode", parameters.get("zipcode"));
			if (parameters.get("town") != null) child.put("town", parameters.get("town"));
			if (parameters.get("country") != null) child.put("country", parameters.get("country"));
			if (parameters.get("email") != null) child.put("email", parameters.get("email"));
			if (parameters.get("ustid") != null) child.put("ustid", parameters.get("ustid"));
			// saveOrganization returns the stored organization. A null or empty map here means the
			// save failed.
			child = servlet.getWebSession(request.getSession()).saveOrganization(child);
			// Relies on the detail view stored by an earlier GET; the list is reloaded into it so
			// the saved values show.
			DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
			dv.addAllItems(servlet.getWebSession(request.getSession()).getChildOrganizations());
			if (child != null && !child.isEmpty()) {
				dv.setMessage("detail.save.okay");
				int i = 0;
				for (Map<String, Object> item : dv.getItems()) {
					// Selects the saved organization by its number, which may differ from the one
					// submitted.
					if (child.get("number").equals(item.get("number"))) dv.setIdx(i);
					i++;
				}
			} else {
				dv.setMessage("detail.save.notokay");
			}
			// These request attributes override the URL parameters in handleGetRequest, so the
			// response is the form view of the selected item.
			request.setAttribute("action", "show");
			request.setAttribute("view", "form");
		}
		return handleGetRequest(servlet, language, translator, request);
	}

}
