/*
 * Shows and saves the licence details of the current organization. It also answers small AJAX
 * calls that reset, activate or query the licence. A GET either returns a plain status string for
 * one of those actions or renders a Velocity template with organization data, terminal and
 * dispenser types and bills. A generated toolbar and layout script come with it, and the whole
 * page is passed through servlet.wrap. A POST turns the form fields into an organization map,
 * saves it through the web session, sets a message attribute and renders the page again through
 * the GET path.
 */
package amadeus.web.cockpit.handler.info;

import amadeus.branch.documents.types.DocumentType;
import amadeus.i18n.Language;
import amadeus.licence.client.LicenceStatus;
import amadeus.tools.velocity.Translator;
import amadeus.tools.velocity.VelocityProvider;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarButton;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarItem;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarSeparator;
import amadeus.web.cockpit.handler.ActionHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class LicenceDetailsActionHandler implements ActionHandler {

	public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
		// Clearing the session detail view means a handler that reuses one, such as the child
		// organization handler, builds a fresh view next time.
		request.getSession().removeAttribute("detailview");
		String action = request.getParameter("action");
		// As in the other handlers, a request attribute overrides the "action" parameter.
		if (request.getAttribute("action") != null) action = (String) request.getAttribute("action");
		if ("resetactivation".equalsIgnoreCase(action)) {
			if (servlet.getWebSession(request.getSession()).resetLicence()) return "okay";
			else return "notokay";
		} else if ("activatelicence".equalsIgnoreCase(action)) {
			LicenceStatus status = servlet.getWebSession(request.getSession()).activateLicence();
			// The licence status enum is returned by its constant name so the calling script can
			// compare plain strings.
			return status.name();
		} else if ("getlicencestatus".equalsIgnoreCase(action)) {
			LicenceStatus status = servlet.getWebSession(request.getSession()).getLicenceStatus();
			return status.name();
		} else if ("getlicencemessage".equalsIgnoreCase(action)) {
			String message = servlet.getWebSession(request.getSession()).getLicenceMessage();
			return message;
		}
		// Reached for a missing or unknown action; renders the full licence details page.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("trl", translator);
		params.put("app", "info");
		params.put("id", "licencedetails");
		if (request.getParameter("from") != null) params.put("from", request.getParameter("from"));
		params.put("organization", servlet.getWebSession(request.getSession()).getOrganization());
		params.put("terminaltypes", servlet.getWebSession(request.getSession()).getTerminalTypes());
		params.put("drinkdispensertypes", servlet.getWebSession(request.getSession()).getDrinkDispenserTypes());
		List<Map<String, Object>> bills = servlet.getWebSession(request.getSession()).getDocuments(DocumentType.BILL);
		params.put("bills", bills);
		// handlePostRequest sets this attribute, which carries the save message into the template.
		if (request.getAttribute("message") != null) params.put("message", request.getAttribute("message"));
		String view = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/customview/info/customview.licencedetails.vm", params);
		// A new map is used for the toolbar template. Hashtable rejects null values, and every
		// value put here is non-null.
		params = new Hashtable<String, Object>();
		params.put("trl", translator);
		params.put("name", "detailToolbar");
		List<ToolbarItem> list = new ArrayList<ToolbarItem>();
		list.add(new ToolbarButton(translator, "detailToolbar", "back", 2, "back", "", "", "history.go(-1)"));
		list.add(new ToolbarSeparator(translator, "detailToolbar", "sep1", 3));
		list.add(new ToolbarButton(translator, "detailToolbar", "save", 20, "save", "", "", "submitMyForm()"));
		list.add(new ToolbarSeparator(translator, "detailToolbar", "sep3", 16));
		params.put("buttons", list);
		params.put("parent", "amadeusLayout.cells(\"b\")");
		// Adds the toolbar script, then hides the header of layout cell "b", places the element
		// with id "licencedetails" from the rendered template into that cell and gives it a status
		// bar.
		String controller = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/toolbar.vm", params) + "\n" +
				"amadeusLayout.cells(\"b\").hideHeader();\n" +
				"amadeusLayout.cells(\"b\").attachObject(document.getElementById(\"licencedetails\"));\n" +
				"statusBar = amadeusLayout.cells(\"b\").attachStatusBar();";
		String app = request.getParameter("app") != null ? request.getParameter("app") : "info";
		return servlet.wrap(request, app, "licencedetails", language, translator, view, controller);
	}

	public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
		Map<String, Object> org = new HashMap<String, Object>();
		// "oldnbr" and "number" both take the submitted number, so the save updates the
		// organization under its current number.
		org.put("oldnbr", parameters.get("number"));
		org.put("number", parameters.get("number"));
		org.put("name", parameters.get("name"));
		org.put("description", parameters.get("description"));
		// Checkbox fields become "true" or "false" strings; a missing or empty value counts as
		// unchecked.
		org.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
		if (parameters.get("code") != null) org.put("code", parameters.get("code"));
		org.put("online", parameters.get("online") != null && !parameters.get("online").isEmpty() ? "true" : "false");
		if (parameters.get("image") != null) org.put("image", parameters.get("image"));
		if (parameters.get("name1") != null) org.put("name1", parameters.get("name1"));
		if (parameters.get("name2") != null) org.put("name2", parameters.get("name2"));
		if (parameters.get("street1") != null) org.put("street1", parameters.get("street1"));
		if (parameters.get("street2") != null) org.put("street2", parameters.get("street2"));
		if (parameters.get("zipcode") != null) org.put("zipcode", parameters.get("zipcode"));
		if (parameters.get("town") != null) org.put("town", parameters.get("town"));
		if (parameters.get("country") != null) org.put("country", parameters.get("country"));
		if (parameters.get("email") != null) org.put("email", parameters.get("email"));
		if (parameters.get("ustid") != null) org.put("ustid", parameters.get("ustid"));
		if (parameters.get("expiredate") != null) {
			// Parses the day.month.year form with a Locale built from the language enum's name. An
			// unparsable value is silently skipped, so "expiredate" stays out of the map.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", new Locale(language.name()));
			try {
				org.put("expiredate", dateFormat.parse(parameters.get("expiredate")));
			} catch (ParseException e) { }
		}
		if (parameters.get("licencemodules") != null) org.put("licencemodules", parameters.get("licencemodules"));
		if (parameters.get("billamount") != null) org.put("billamount", parameters.get("billamount"));
		if (parameters.get("currency") != null) org.put("currency", parameters.get("currency"));
		if (parameters.get("currency2") != null) org.put("currency2", parameters.get("currency2"));
		if (parameters.get("factor") != null) org.put("factor", parameters.get("factor"));
		org.put("round", parameters.get("round") != null && !parameters.get("round").isEmpty() ? "true" : "false");
		if (parameters.get("language") != null) org.put("language", parameters.get("language"));
		org.put("sendmail", parameters.get("sendmail") != null && !parameters.get("sendmail").isEmpty() ? "true" : "false");
		org.put("signature", parameters.get("signature") != null && !parameters.get("signature").isEmpty() ? "true" : "false");
		// Unlike the optional fields above, "dayEndBill" is always put, as null when it was not
		// sent.
		org.put("dayEndBill", parameters.get("dayEndBill"));
		org = servlet.getWebSession(request.getSession()).saveOrganization(org);
		// The message is set as a request attribute so the following GET call shows it on the
		// re-rendered page.
		request.setAttribute("message", "detail.save.okay");
		return handleGetRequest(servlet, language, translator, request);
	}

}
