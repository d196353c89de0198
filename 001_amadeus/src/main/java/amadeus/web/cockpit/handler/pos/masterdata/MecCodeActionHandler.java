/*
 * Serves the "masterdata" screen of the "pos" app for meccode records. It keeps one DetailView in
 * the HTTP session under "detailview" as the state shared between requests. GET requests branch on
 * "action", and a request attribute takes precedence over the parameter. "show", "new" and
 * "delete" return a page wrapped by the servlet from the view's HTML and JavaScript; the other
 * actions return short strings. A POST carrying "save" stores the submitted record, reloads the
 * list, selects the saved number and then re-enters handleGetRequest in show/form mode.
 */
package amadeus.web.cockpit.handler.pos.masterdata;

import amadeus.branch.article.Colour;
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
 * A single shared instance is created eagerly and the constructor is private, so every caller uses
 * the same object. It has no fields besides that instance; all working state lives in the request
 * and the session.
 */
public final class MecCodeActionHandler implements ActionHandler {

    private static ActionHandler instance = new MecCodeActionHandler();

    private MecCodeActionHandler() { }

    public static ActionHandler getInstance() {
        return instance;
    }

    @Override
    public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
        String action = request.getParameter("action");
        // handlePostRequest sets this attribute to "show" after a save, so the save is rendered as
        // a show whatever action was posted.
        if (request.getAttribute("action") != null) {
            action = (String) request.getAttribute("action");
        }
        String from = request.getParameter("from");
        // The MecCodeGroup handler stores its view under the same session key. A view with any
        // other id is dropped here and rebuilt below.
        DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
        if (dv != null) {
            if (!"meccode".equals(dv.getId())) {
                dv = null;
            }
        }
        // A missing or empty "parent" becomes -1. A non-numeric value throws NumberFormatException
        // from Integer.valueOf.
        int parent = request.getParameter("parent") != null && !request.getParameter("parent").isEmpty()
                ? Integer.valueOf(request.getParameter("parent")) : -1;
        String query = request.getParameter("q");
        if (query == null) { // no query
            if (dv == null) {
                dv = makeNewDetailView(servlet, request, parent);
            } else {
                if ("show".equalsIgnoreCase(action)) {
                    // Remembers the number of the selected record before the list is reloaded. An
                    // index past the end, e.g. idx 3 with three items, yields "0" instead.
                    String nbr = dv.getItems().size() > dv.getIdx() ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
                    dv.addAllItems(servlet.getWebSession(request.getSession()).getMecCodes(parent));
                    // Looks up the remembered number in the reloaded list, so the selection
                    // follows the record rather than its position. If "7" was at index 2 and now
                    // sits at index 3, idx becomes 3. The loop never breaks, so the last match
                    // wins; no match leaves idx as it was.
                    if (nbr != null && !"-1".equals(nbr)) {
                        int idx = 0;
                        for (Map<String, Object> item : dv.getItems()) {
                            if (nbr.equals(item.get("number"))) {
                                dv.setIdx(idx);
                            }
                            idx++;
                        }
                    }
                }
            }
        } else { // we have a query
            if (dv == null) {
                dv = makeNewDetailView(servlet, request, parent);
            }
            if (StringUtils.trimToNull(query) == null) { // query is empty | blanks
                dv.addAllItems(servlet.getWebSession(request.getSession()).getMecCodes(parent));
                dv.setQuery("");
            } else {
                // The text is wrapped in % on both sides, so "ab" is sent as "%ab%". The raw text
                // is kept as the view's query.
                dv.addAllItems(servlet.getWebSession(request.getSession()).getMecCodes("%" + query + "%", parent));
                dv.setQuery(query);
            }
            // Stores the view in the session again; makeNewDetailView has already done so when it
            // built a new one.
            request.getSession().setAttribute("detailview", dv);
        }
        DetailView.ViewMode viewMode = dv.getViewMode();
        if ("show".equalsIgnoreCase(action)) {
            dv.setFrom(from);
            String view = request.getParameter("view");
            if (request.getAttribute("view") != null) {
                view = (String) request.getAttribute("view");
            }
            // Form mode needs at least one record. For example, "form" with an empty list falls
            // through to icon, as does any view value other than "grid".
            if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty()) {
                dv.setViewMode(DetailView.ViewMode.form);
            } else {
                if ("grid".equals(view)) {
                    dv.setViewMode(DetailView.ViewMode.grid);
                } else {
                    dv.setViewMode(DetailView.ViewMode.icon);
                }
            }
            String nbr = request.getParameter("id");
            String command = request.getParameter("command");
            // An explicit "id" takes precedence over navigation commands, and the same last-match
            // search picks the index.
            if (nbr != null) {
                int i = 0;
                for (Map<String, Object> item : dv.getItems()) {
                    if (nbr.equals(item.get("number"))) {
                        dv.setIdx(i);
                    }
                    i++;
                }
            } else {
                // Commands are skipped when the action came from a request attribute, i.e. after a
                // POST save, so the record selected there stays selected.
                if (command != null && request.getAttribute("action") == null) {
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
            }
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

            // Without an "app" parameter the page is wrapped for "pos".
            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);

        } else if ("new".equalsIgnoreCase(action)) {
            // The new record is appended and selected as the last item. The delete branch removes
            // the last item when no numeric id arrives.
            dv.addItem(servlet.getWebSession(request.getSession()).makeNewMecCode());
            dv.setIdx(dv.getItems().size() - 1);
            dv.setViewMode(DetailView.ViewMode.form);
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
        } else if ("delete".equalsIgnoreCase(action)) {
            // A missing or non-numeric id makes Integer.valueOf throw, the catch leaves nbr at -1,
            // and the last list item is removed instead of deleting a stored record.
            int nbr = -1;
            try {
                nbr = Integer.valueOf(request.getParameter("id"));
            } catch (NumberFormatException | NullPointerException e) {
            }
            if (nbr > -1) {
                if (servlet.getWebSession(request.getSession()).deleteMecCode(nbr)) {
                    dv.setMessage("detail.delete.okay");
                } else {
                    dv.setMessage("detail.delete.notokay");
                }
                // After a stored delete the list is reloaded for the request's parent, but the
                // view's parent is set to -1.
                dv.addAllItems(servlet.getWebSession(request.getSession()).getMecCodes(parent));
                dv.setParent(-1);
            } else { // new meccode, not stored yet, remove it from the list
                dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
            }
            // contains checks whether the message is a substring of the failure key. After a
            // failed delete the current view mode is kept; any other message switches the view to
            // icon.
            if (!"detail.delete.notokay".contains(dv.getMessage())) {
                dv.setViewMode(DetailView.ViewMode.icon);
            }
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
        } else if ("checknumber".equalsIgnoreCase(action)) {
            // Requires a numeric id. The web session returns a number; when it differs from the
            // requested one, e.g. 12 asked and 13 returned, the translated message carries 13.
            int id = Integer.valueOf(request.getParameter("id"));
            int proposedNumber = servlet.getWebSession(request.getSession()).isMecCodeNumberAvailable(id);
            if (proposedNumber != id) {
                return translator.trl("meccode.number.notavailable", proposedNumber);
            } else {
                return "okay";
            }
        } else if ("checkname".equalsIgnoreCase(action)) {
            String id = request.getParameter("id");
            // The name is checked against the selected record's number, parsed to int from its
            // string "number" field.
            if (!servlet.getWebSession(request.getSession()).isMecCodeNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
                return translator.trl("meccode.name.notavailable");
            } else {
                return "okay";
            }
        } else if ("setidx".equalsIgnoreCase(action)) {
            // Selects the record with that number, using the last match. "okay" is returned even
            // when nothing matches.
            String id = request.getParameter("id");
            int i = 0;
            for (Map<String, Object> item : dv.getItems()) {
                if (id.equals(item.get("number"))) {
                    dv.setIdx(i);
                }
                i++;
            }
            return "okay";
        } else if ("getidx".equalsIgnoreCase(action)) {
            if (dv.getItems().isEmpty()) {
                return "0";
            } else {
                // Returns the number of the selected record; an empty list gives "0" above.
                return (String) dv.getItems().get(dv.getIdx()).get("number");
            }
        } else if ("deleteimage".equalsIgnoreCase(action)) {
            // Sets the selected record's image to "-1" and its oldnbr to its own number, then
            // saves it. "1" means the save returned a non-empty record with no image; anything
            // else gives "0".
            dv.getItems().get(dv.getIdx()).put("image", "-1");
            dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
            Map<String, Object> result = servlet.getWebSession(request.getSession()).saveMecCode(dv.getItems().get(dv.getIdx()));
            if (result != null && !result.isEmpty() && result.get("image") == null) {
                return "1";
            } else {
                return "0";
            }
        } else if ("showimage".equalsIgnoreCase(action)) {
            int id = Integer.valueOf(request.getParameter("id"));
            String image = (String) servlet.getWebSession(request.getSession()).getMecCode(id).get("image");
            // Only PNG data URIs produce output. The "data:image/png;base64," prefix is replaced
            // by "<png>", keeping the Base64 payload, and any other value gives an empty string.
            if (image != null && image.startsWith("data:image/png;base64,")) {
                image = image.substring("data:image/png;base64,".length());
                return "<png>" + image;
            } else {
                return "";
            }
        }
        // Unknown or missing actions get an empty response.
        return "";
    }

    /**
     * Builds a meccode view for the given parent and loads its records. It adds the meccode groups
     * as the "meccodegroups" param and stores the view in the session as the current "detailview".
     */
    private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
        DetailView dv = new DetailView("pos", "masterdata", "meccode", "meccodes", "article", parent, "meccode");
        dv.addAllItems(servlet.getWebSession(request.getSession()).getMecCodes(parent));
        dv.addParam("meccodegroups", servlet.getWebSession(request.getSession()).getMecCodeGroups());
        request.getSession().setAttribute("detailview", dv);
        return dv;
    }

    @Override
    public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request,
            Map<String, String> parameters) {
        // Only posts with a "save" field write data. Every post ends in handleGetRequest below.
        if (parameters.get("save") != null) {
            Map<String, Object> meccode = new HashMap<>();
            // Both the previous number (oldnbr) and the submitted number are passed on, so the
            // save can tell which stored record the form edited.
            meccode.put("oldnbr", parameters.get("oldnbr"));
            meccode.put("number", parameters.get("number"));
            meccode.put("name", parameters.get("name"));
            meccode.put("description", parameters.get("description"));
            if (parameters.get("image") != null) {
                meccode.put("image", parameters.get("image"));
            }
            // Flag fields: any non-empty value stores "true", and a missing or empty one stores
            // "false".
            meccode.put("active", parameters.get("active") != null
                    && !parameters.get("active").isEmpty() ? "true" : "false");
            meccode.put("visible", parameters.get("visible") != null
                    && !parameters.get("visible").isEmpty() ? "true" : "false");
            meccode.put("meccodegroup", parameters.get("meccodegroup"));
            // A missing colour is stored as the string form of Colour.NOTSET.
            meccode.put("colour", parameters.get("colour") == null ? Colour.NOTSET.toString() : parameters.get("colour"));
            // The web session's result replaces the built map. A null or empty result counts as a
            // failed save below.
            meccode = servlet.getWebSession(request.getSession()).saveMecCode(meccode);
            DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
            if (dv == null) {
                dv = makeNewDetailView(servlet, request, -1);
            }
            // The list is reloaded with parent -1 whatever parent the existing view had.
            dv.addAllItems(servlet.getWebSession(request.getSession()).getMecCodes(-1));
            if (meccode == null || meccode.isEmpty()) {
                dv.setMessage("detail.save.notokay");
            } else {
                dv.setMessage("detail.save.okay");
                int i = 0;
                for (Map<String, Object> item : dv.getItems()) {
                    // The saved map's "number" is compared with each entry, and the last match
                    // becomes the selected index.
                    if (meccode.get("number").equals(item.get("number"))) {
                        dv.setIdx(i);
                    }
                    i++;
                }
            }
            // handleGetRequest reads these attributes ahead of the parameters, so it shows the
            // saved record as a form and ignores any navigation command.
            request.setAttribute("action", "show");
            request.setAttribute("view", "form");
        }
        return handleGetRequest(servlet, language, translator, request);
    }
}
