/*
 * Serves the cockpit pages for electronic payment terminals. GET requests branch on an "action"
 * value to show, create, delete, validate, navigate or fetch images of terminals kept in a
 * DetailView. POST saves a terminal built from form parameters through the web session, reloads
 * the view's items and selects the saved record. It then sets "show" and "form" as request
 * attributes and hands over to the GET handler to render the form. Both handlers share the
 * DetailView stored in the session under "detailview"; the GET handler reuses it only when its id
 * is "electronicpaymentterminal", otherwise it builds and stores a new one.
 */
package amadeus.web.cockpit.handler.pos.devices;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class ElectronicPaymentTerminal implements ActionHandler {

    /**
     * Single shared handler; the private constructor leaves this as the only instance.
     */
    private static ActionHandler instance = new ElectronicPaymentTerminal();

    private ElectronicPaymentTerminal() {
    }

    public static ActionHandler getInstance() {
        return instance;
    }

    @Override
    public String handleGetRequest(final AmadeusCockpit servlet, final Language language, final Translator translator,
                                   final HttpServletRequest request) {
        // A request attribute overrides the parameter, so handlePostRequest can force "show" after
        // a save.
        String action = request.getParameter("action");
        if (request.getAttribute("action") != null) {
            action = (String) request.getAttribute("action");
        }
        final String from = request.getParameter("from");
        DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
        // A detail view left in the session by another page is discarded, so its items are never
        // mixed in here.
        if (dv != null && !("electronicpaymentterminal".equals(dv.getId()))) {
            dv = null;
        }
        // A missing or empty "parent" becomes 0; a non-numeric value throws NumberFormatException.
        final int parent = request.getParameter("parent") != null && !request.getParameter("parent").isEmpty() ? Integer.valueOf(
            request.getParameter("parent")).intValue() : 0;
        final String query = request.getParameter("q");
        // Without a search query an existing view is reused. On "show" its items are reloaded, and
        // the previously selected number is looked up again so the selection survives the reload.
        if (query == null) {
            if (dv == null) {
                dv = makeNewDetailView(servlet, request, parent);
            } else if ("show".equalsIgnoreCase(action)) {
                // If the index is past the end, "0" is used instead, e.g. with 3 items and index 3
                // the remembered number is "0".
                final String nbr = dv.getItems().size() > dv.getIdx() ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
                dv.addAllItems(servlet.getWebSession(request.getSession()).getElectronicPaymentTerminals());
                dv.setParent(0);
                // A null number or "-1" skips reselection entirely.
                if (nbr != null && !"-1".equals(nbr)) {
                    int idx = 0;
                    // The loop does not stop at a match, so with duplicate numbers the last match
                    // wins.
                    for (final Map<String, Object> item : dv.getItems()) {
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
            // A blank or whitespace-only query reloads the full list and clears the stored query.
            // Any other text is wrapped in % wildcards, e.g. "abc" becomes "%abc%".
            if (StringUtils.trimToNull(query) == null) {
                dv.addAllItems(servlet.getWebSession(request.getSession()).getElectronicPaymentTerminals());
                dv.setQuery("");
            } else {
                dv.addAllItems(servlet.getWebSession(request.getSession()).getElectronicPaymentTerminals("%" + query + "%"));
                dv.setQuery(query);
            }
            // Stored again so the query and reloaded items persist for later requests.
            request.getSession().setAttribute("detailview", dv);
        }
        dv.getViewMode();
        if ("show".equalsIgnoreCase(action)) {
            dv.setFrom(from);
            String viewName = request.getParameter("view");
            if (request.getAttribute("view") != null) {
                viewName = (String) request.getAttribute("view");
            }
            // Form mode needs at least one item; "grid" gives grid mode, and anything else,
            // including null, gives icon mode.
            if ("form".equals(viewName) && dv.getItems() != null && !dv.getItems().isEmpty()) {
                dv.setViewMode(DetailView.ViewMode.form);
            } else if ("grid".equals(viewName)) {
                dv.setViewMode(DetailView.ViewMode.grid);
            } else {
                dv.setViewMode(DetailView.ViewMode.icon);
            }
            final String nbr = request.getParameter("id");
            final String command = request.getParameter("command");
            // An explicit id takes precedence over a navigation command. A command is honoured
            // only when the action came from a parameter, so the record selected after a POST save
            // is not moved.
            if (nbr != null) {
                int i = 0;
                for (final Map<String, Object> item : dv.getItems()) {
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
            final String detailview = dv.toHtml(servlet, request, language, translator);
            final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            // The application name defaults to "pos" when none is given.
            final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
        }
        // A blank terminal from the web session is appended, selected as the last item and opened
        // in form mode.
        if ("new".equalsIgnoreCase(action)) {
            dv.addItem(servlet.getWebSession(request.getSession()).makeNewElectronicPaymentTerminal());
            dv.setIdx(dv.getItems().size() - 1);
            dv.setViewMode(DetailView.ViewMode.form);
            final String detailview = dv.toHtml(servlet, request, language, translator);
            final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
        }
        if ("delete".equalsIgnoreCase(action)) {
            // A missing or non-numeric id leaves -1, which selects the branch that drops the last
            // item.
            int nbr = -1;
            try {
                nbr = Integer.valueOf(request.getParameter("id"));
            } catch (final NumberFormatException | NullPointerException exc) {
                // ignore
            }
            if (nbr > -1) {
                // Either outcome sets a message key, and the list is reloaded so it reflects the
                // session's current terminals.
                if (servlet.getWebSession(request.getSession()).deleteElectronicPaymentTerminal(nbr)) {
                    dv.setMessage("detail.delete.okay");
                } else {
                    dv.setMessage("detail.delete.notokay");
                }
                dv.addAllItems(servlet.getWebSession(request.getSession()).getElectronicPaymentTerminals());
                dv.setParent(0);
            } else {
                // Removes the last item in the list, which is where "new" appends its blank
                // terminal; this assumes the list is not empty.
                dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
            }
            dv.setViewMode(DetailView.ViewMode.icon);
            final String detailview = dv.toHtml(servlet, request, language, translator);
            final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
        }
        // The session returns a proposed number; any value other than the requested one produces a
        // translated message naming it, otherwise "okay". The id must be numeric.
        if ("checknumber".equalsIgnoreCase(action)) {
            final int id = Integer.valueOf(request.getParameter("id"));
            final int proposedNumber = servlet.getWebSession(request.getSession()).isElectronicPaymentTerminalNumberAvailable(id);
            if (proposedNumber != id) {
                return translator.trl("ElectronicPaymentTerminal.number.notavailable", proposedNumber);
            }
            return "okay";
        }
        if ("checkname".equalsIgnoreCase(action)) {
            final String id = request.getParameter("id");
            // The currently selected item's number is passed along with the candidate name.
            if (!servlet.getWebSession(request.getSession())
                        .isElectronicPaymentTerminalNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
                return translator.trl("ElectronicPaymentTerminal.name.notavailable");
            }
            return "okay";
        }
        // Selects the item whose number matches the id and answers "okay" even when nothing
        // matches; a missing id throws NullPointerException.
        if ("setidx".equalsIgnoreCase(action)) {
            final String id = request.getParameter("id");
            int i = 0;
            for (final Map<String, Object> item : dv.getItems()) {
                if (id.equals(item.get("number"))) {
                    dv.setIdx(i);
                }
                i++;
            }
            return "okay";
        }
        // Returns the selected item's number, or "0" when the list is empty.
        if ("getidx".equalsIgnoreCase(action)) {
            if (dv.getItems().isEmpty()) {
                return "0";
            }
            return (String) dv.getItems().get(dv.getIdx()).get("number");
        }
        if ("deleteimage".equalsIgnoreCase(action)) {
            // The image is marked "-1" and "oldnbr" is set to the current number before saving.
            dv.getItems().get(dv.getIdx()).put("image", "-1");
            dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
            final Map<String, Object> result = servlet.getWebSession(request.getSession()).saveElectronicPaymentTerminal(dv.getItems().get(dv.getIdx()));
            // "1" is returned only when the save yields a non-empty map without an image;
            // otherwise "0".
            if (result == null || result.isEmpty() || result.get("image") != null) {
                return "0";
            }
            return "1";
        }
        if ("showimage".equalsIgnoreCase(action)) {
            final int id = Integer.valueOf(request.getParameter("id"));
            String image = (String) servlet.getWebSession(request.getSession()).getElectronicPaymentTerminal(id).get("image");
            // Only PNG data URIs are served. The prefix is stripped and "<png>" prepended, e.g.
            // "data:image/png;base64,AAA" becomes "<png>AAA".
            if (image == null || !image.startsWith("data:image/png;base64,")) {
                return "";
            }
            image = image.substring("data:image/png;base64,".length());
            return "<png>" + image;
        }
        // An unknown or missing action yields an empty response.
        return "";
    }

    /**
     * Creates a view over all terminals with the session's "acfs" added as a parameter, and stores
     * it in the session, replacing any previous view.
     */
    private DetailView makeNewDetailView(final AmadeusCockpit servlet, final HttpServletRequest request, final int parent) {
        final DetailView dv = new DetailView("pos", "devices", "electronicpaymentterminal", "electronicpaymentterminals", null, parent, null);
        dv.addAllItems(servlet.getWebSession(request.getSession()).getElectronicPaymentTerminals());
        dv.addParam("acfs", servlet.getWebSession(request.getSession()).getAcfs());
        request.getSession().setAttribute("detailview", dv);
        return dv;
    }

    @Override
    public String handlePostRequest(final AmadeusCockpit servlet, final Language language, final Translator translator,
                                    final HttpServletRequest request, final Map<String, String> parameters) {
        // Without "save" nothing is stored and the request is simply rendered by the GET handler.
        if (parameters.get("save") != null) {
            Map<String, Object> terminal = new HashMap<>();
            terminal.put("oldnbr", parameters.get("oldnbr"));
            terminal.put("number", parameters.get("number"));
            terminal.put("name", parameters.get("name"));
            terminal.put("description", parameters.get("description"));
            if (parameters.get("image") != null) {
                terminal.put("image", parameters.get("image"));
            }
            // An absent or empty checkbox value becomes "false"; any other value becomes "true".
            terminal.put("active", parameters.get("active") == null || parameters.get("active").isEmpty() ? "false" : "true");
            terminal.put("acf", parameters.get("acf"));
            terminal.put("connection.type", parameters.get("connection_type"));
            // Values equal to "IP" or "Port", ignoring case, are left out of the map.
            if (!"IP".equalsIgnoreCase(parameters.get("ipaddr"))) {
                terminal.put("connection.ipaddr", parameters.get("ipaddr"));
            }
            if (!"Port".equalsIgnoreCase(parameters.get("ipport"))) {
                terminal.put("connection.ipport", parameters.get("ipport"));
            }
            terminal.put("connection.serialport", parameters.get("serialport"));
            terminal.put("connection.serialbaud", parameters.get("serialbaud"));

            // The returned map replaces the submitted one; null or empty counts as a failed save.
            terminal = servlet.getWebSession(request.getSession()).saveElectronicPaymentTerminal(terminal);

            DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
            if (dv == null) {
                dv = makeNewDetailView(servlet, request, 0);
            }
            dv.addAllItems(servlet.getWebSession(request.getSession()).getElectronicPaymentTerminals());

            if (terminal != null && !terminal.isEmpty()) {
                dv.setMessage("detail.save.okay");
                int i = 0;
                for (final Map<String, Object> item : dv.getItems()) {
                    // Selects the saved record in the reloaded list by number; the saved map must
                    // carry a non-null "number".
                    if (terminal.get("number").equals(item.get("number"))) {
                        dv.setIdx(i);
                    }
                    i++;
                }
            } else {
                dv.setMessage("detail.save.notokay");
            }
            // These attributes override the request parameters in handleGetRequest, so the result
            // is rendered as "show" in form mode.
            request.setAttribute("action", "show");
            request.setAttribute("view", "form");
        }
        return handleGetRequest(servlet, language, translator, request);
    }

}
