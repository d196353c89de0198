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

/**
 * Singleton handler for the document template detail view; the view state lives in the session
 * under "detailview", so the instance itself holds no per-user state.
 */
public final class DocumentTemplateActionHandler implements ActionHandler {

	private static ActionHandler instance = new DocumentTemplateActionHandler();

	private DocumentTemplateActionHandler() {}

	public static ActionHandler getInstance() {
		return instance;

	}

	@Override
	public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
		String action = request.getParameter("action");
		// A request attribute overrides the "action" parameter; a POST save sets it to "show"
		// before re-entering this method.
		if (request.getAttribute("action") != null) {
			action = (String) request.getAttribute("action");
		}
		String from = request.getParameter("from");
		DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
		// The session slot "detailview" is shared by all handlers, so a view with another id is
		// discarded and rebuilt.
		if (dv != null && !"documenttemplate".equals(dv.getId())) {
			dv = null;
		}
		// A missing or empty "parent" gives 0; any other non-numeric value throws
		// NumberFormatException.
		int parent = request.getParameter("parent") != null && !request.getParameter("parent").isEmpty() ? Integer.valueOf(request.getParameter("parent")) : 0;
		String query = request.getParameter("q");

		// Without "q" an existing view is reused; it is only reloaded when returning to the list
		// with "show".
		if (query == null) {
			if (dv == null) {
				dv = makeNewDetailView(servlet, request, parent);
			} else if ("show".equalsIgnoreCase(action)) {
				// jump back from form view to the refreshed list view
				// check the items and recalculate the idx when necessary
				String nbr = dv.getItems().size() > dv.getIdx() ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
				dv.addAllItems(servlet.getWebSession(request.getSession()).getDocumentTemplates());
				dv.setParent(0);

				// could possible run into problems here, if a user changed the sorting in the detailview and a jump back
				// to the list does not work correct, needs further testing
				if (nbr != null && !"-1".equals(nbr)) {
					// Every match overwrites idx, so with duplicate numbers the last match wins;
					// with no match idx is left unchanged.
					int idx = 0;
					for (Map<String, Object> item : dv.getItems()) {
						if (nbr.equals(item.get("number"))) {
							dv.setIdx(idx);
						}
						idx++;
					}
				}
			}
		} else {
			if (dv == null) {
				dv = makeNewDetailView(servlet, request, parent);
			}
			// A blank or whitespace-only query lists all templates and clears the stored query;
			// otherwise the query is wrapped in "%" for a substring match.
			if (StringUtils.trimToNull(query) == null) {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getDocumentTemplates());
				dv.setQuery("");
			} else {
				dv.addAllItems(servlet.getWebSession(request.getSession()).getDocumentTemplates("%" + query + "%"));
				dv.setQuery(query);
			}
			request.getSession().setAttribute("detailview", dv);
		}

		dv.getViewMode();

		if ("show".equalsIgnoreCase(action)) {
			// request to show the detailview
			dv.setFrom(from);
			String viewParam = request.getParameter("view");
			if (request.getAttribute("view") != null) {
				viewParam = (String) request.getAttribute("view");
			}
			// Form mode needs a current item, so an empty list falls back to icon mode, as does
			// any unknown view value.
			if ("form".equals(viewParam) && dv.getItems() != null && !dv.getItems().isEmpty()) {
				dv.setViewMode(DetailView.ViewMode.form);
			} else if ("grid".equals(viewParam)) {
				dv.setViewMode(DetailView.ViewMode.grid);
			} else {
				dv.setViewMode(DetailView.ViewMode.icon);
			}
			// check for additional parameters
			String nbr = request.getParameter("id");
			String command = request.getParameter("command");
			// An explicit "id" takes precedence over the navigation command.
			if (nbr != null) {
				int i = 0;
				for (Map<String, Object> item : dv.getItems()) {
					if (nbr.equals(item.get("number"))) {
						dv.setIdx(i);
					}
					i++;
				}
			} else if (command != null && request.getAttribute("action") == null) {
				if ("first".equalsIgnoreCase(command)) {
					dv.first();
				} else if ("prev".equalsIgnoreCase(command)) {
					dv.prev();
				} else if ("next".equalsIgnoreCase(command)) {
					dv.next();
				} else if ("last".equalsIgnoreCase(command)) {
					dv.last();
				}
			}
			// render the necessary HTML and perform replacements
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);

		} else if ("new".equalsIgnoreCase(action)) {
			// request for a new empty item
			dv.addItem(servlet.getWebSession(request.getSession()).makeNewDocumentTemplate());
			// The new item was just appended, so it is the last entry.
			dv.setIdx(dv.getItems().size() - 1); // set the idx to the last item (should be one)
			dv.setViewMode(DetailView.ViewMode.form); // set mode to form
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);

		} else if ("delete".equalsIgnoreCase(action)) {
			// request for a delete
			int nbr = -1;
			try {
				// A missing or non-numeric id leaves nbr at -1, which marks an unsaved new item.
				nbr = Integer.valueOf(request.getParameter("id"));
			} catch (NumberFormatException | NullPointerException nfe) {
				// no valid id, the item is treated as an unsaved new item below
			}
			if (nbr > -1) {
				// The list is reloaded whether or not the delete succeeded, so the view shows the
				// current service state together with the message.
				if (servlet.getWebSession(request.getSession()).deleteDocumentTemplate(nbr)) {
					dv.setMessage("detail.delete.okay");
				} else {
					dv.setMessage("detail.delete.notokay");
				}
				// service did the delete, update the detailview, don't use the refresh functionality of the dispatcher because
				// the information is needed for messages
				dv.addAllItems(servlet.getWebSession(request.getSession()).getDocumentTemplates());
				dv.setParent(0);
			} else { // nbr == -1
				// remove the last item (empty new item)
				dv.removeItem(dv.getItems().get(dv.getItems().size()- 1));
			}
			dv.setViewMode(DetailView.ViewMode.icon);
			String detailview = dv.toHtml(servlet, request, language, translator);
			String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
			String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
			return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);

		} else if ("checknumber".equalsIgnoreCase(action)) {
			// specialized action chceks the current item number and returns an alternative number text
			// 1. wrong number proposed, proposed new number available as message parameter
			// 2. number available, "okay" is returned
			int id = Integer.valueOf(request.getParameter("id"));
			int proposedNumber = servlet.getWebSession(request.getSession()).isDocumentTemplateNumberAvailable(id);
			// The service returns the id itself when it is free; otherwise it returns another
			// number to offer to the user.
			if (proposedNumber != id) {
				return translator.trl("documenttemplate.number.notavailable", new Object[]{proposedNumber});
			} else {
				return "okay";
			}

		} else if ("checkname".equalsIgnoreCase(action)) {
			// specialized action checks the current item name and returns a message if it is not available
			// works handinhand with the check above for the number id
			String id = request.getParameter("id");
			// Checks the name against the number of the current item, so idx must already point at
			// the edited item.
			if (!servlet.getWebSession(request.getSession()).isDocumentTemplateNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
				return translator.trl("documenttemplate.name.notavailable");
			} else {
				return "okay";
			}

		} else if ("setidx".equalsIgnoreCase(action)) {
			// specialized action sets the idx according to the id parameter
			// normally not of interest for the calling javascript
			String id = request.getParameter("id");
			int i = 0;
			for (Map<String, Object> item : dv.getItems()) {
				// Throws NullPointerException when "id" is missing.
				if (id.equals(item.get("number"))) {
					dv.setIdx(i);
				}
				i++;
			}
			return "okay";

		} else if ("getidx".equalsIgnoreCase(action)) {
			// specialized action returns the number of the current item
			if (dv.getItems().isEmpty()) {
				return "0";
			}
			return (String) dv.getItems().get(dv.getIdx()).get("number");

		} else if ("deleteimage".equalsIgnoreCase(action)) {
			// specialized delete image action, deletes the image and saves the current item
			dv.getItems().get(dv.getIdx()).put("image", "-1");
			dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
			Map<String, Object> result = servlet.getWebSession(request.getSession()).saveDocumentTemplate(dv.getItems().get(dv.getIdx()));
			// Success means the save returned a non-empty result with no image left.
			if (result != null && !result.isEmpty() && result.get("image") == null) {
				return "1";
			} else {
				return "0";
			}

		} else if ("showimage".equalsIgnoreCase(action)) {
			// specialized action returns the according image instead of the complete object
			int id = Integer.valueOf(request.getParameter("id"));
			String image = (String) servlet.getWebSession(request.getSession()).getDocumentTemplate(id).get("image");
			// Only PNG data URLs are returned, stripped of their prefix and tagged with "<png>";
			// any other value gives an empty string.
			if (image != null && image.startsWith("data:image/png;base64,")) {
				image = image.substring("data:image/png;base64,".length());
				// notify the javascript of image data with a leading tag
				return "<png>" + image;
			} else {
				return "";
			}

		} else {
			// return the generic "do nothing" response
			return "";
		}
	}

	/**
	 * Builds the view with all templates and stores it in the session, replacing any other
	 * handler's view.
	 */
	private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
		DetailView dv = new DetailView("pos", "management", "documenttemplate", "documenttemplates", null, parent, null);
		dv.addAllItems(servlet.getWebSession(request.getSession()).getDocumentTemplates());
		request.getSession().setAttribute("detailview", dv);
		return dv;
	}

	@Override
	public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
		if (parameters.get("save") != null) {
			// we need to store something
			Map<String, Object> documenttemplate = new HashMap<>();
			// "oldnbr" identifies the stored record, and "number" may change it.
			documenttemplate.put("oldnbr", parameters.get("oldnbr")); // old number
			documenttemplate.put("number", parameters.get("number")); // new number
			documenttemplate.put("name", parameters.get("name"));
			documenttemplate.put("description", parameters.get("description"));
			// When no "image" is posted, the key is left out so the stored image stays unchanged.
			if (parameters.get("image") != null) { // add the binary image
				documenttemplate.put("image", parameters.get("image"));
			} // else image not changed
			// Checkbox values are normalised: any non-empty value means "true", and an absent or
			// empty value means "false".
			documenttemplate.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
			documenttemplate.put("pagewidth", parameters.get("pagewidth"));
			documenttemplate.put("pageheight", parameters.get("pageheight"));
			documenttemplate.put("margintop", parameters.get("margintop"));
			documenttemplate.put("marginright", parameters.get("marginright"));
			documenttemplate.put("marginbottom", parameters.get("marginbottom"));
			documenttemplate.put("marginleft", parameters.get("marginleft"));
			documenttemplate.put("headerfirstpage", parameters.get("headerfirstpage") != null && !parameters.get("headerfirstpage").isEmpty() ? "true" : "false");
			documenttemplate.put("footerlastpage", parameters.get("footerlastpage") != null && !parameters.get("footerlastpage").isEmpty() ? "true" : "false");

			// save the document template, the service method returns an object with a potentially changed number
			documenttemplate = servlet.getWebSession(request.getSession()).saveDocumentTemplate(documenttemplate);

			// refresh the dispatcher
			DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
			if (dv == null) { // should not be possible
				dv = makeNewDetailView(servlet, request, 0);
			}
			dv.addAllItems(servlet.getWebSession(request.getSession()).getDocumentTemplates());
			if (documenttemplate != null && !documenttemplate.isEmpty()) { // could possible run also into problems
				// with a NULL object, look for number changes in the response object
				dv.setMessage("detail.save.okay"); // return positive message
				int i = 0;
				for (Map<String, Object> item : dv.getItems()) {
					// Selects the saved item using the number returned by the service, which may
					// differ from the posted number.
					if (documenttemplate.get("number").equals(item.get("number"))) {
						dv.setIdx(i);
					}
					i++;
				}
			} else {
				dv.setMessage("detail.save.notokay"); // return negative message
			}

			// the jsp/get handler should not get confused on the second re-entry -> make a new request attribute in the request
			request.setAttribute("action", "show");
			request.setAttribute("view", "form");

			// finally re-enter jsp by continue with the get method
		}
		// Posts without "save" are simply rendered as a GET.
		return handleGetRequest(servlet, language, translator, request);
	}

}
