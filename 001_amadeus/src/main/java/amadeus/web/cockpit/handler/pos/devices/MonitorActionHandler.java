/*
 * Serves the cockpit's monitor-device pages and the small AJAX checks behind them. GET requests
 * branch on an "action" value: they render a detail view of monitors, add or delete entries, or
 * return short plain strings. A DetailView is kept in the HTTP session under "detailview" and
 * shared across requests; it holds the monitor item maps, the selected index, view mode, query and
 * message. POST saves build a monitor map from form fields and persist it through the web session.
 * They then refresh the view and set request attributes so the GET path renders the saved record
 * as a form.
 */
package amadeus.web.cockpit.handler.pos.devices;

import amadeus.branch.ParameterDefinition;
import amadeus.branch.documents.types.DocumentType;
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
 * Singleton handler; it keeps no per-request fields, so all mutable state lives in the session's
 * DetailView and the web session.
 */
public class MonitorActionHandler implements ActionHandler {

    /**
     * Created once at class load and handed out by getInstance; the private constructor prevents
     * any other instance.
     */
    private static ActionHandler instance = new MonitorActionHandler();

    private MonitorActionHandler() {
        super();
    }
    
    public static ActionHandler getInstance() {
        return instance;
    }
    
    /**
     * Returns either a full page built by servlet.wrap (show, new, delete) or a short string for
     * AJAX actions; an unknown or missing action falls through to an empty string.
     */
    public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
        String action = request.getParameter("action");
        // A request attribute overrides the parameter, which lets handlePostRequest force the
        // "show" action after saving.
        if (request.getAttribute("action") != null) action = (String) request.getAttribute("action");
        String from  = request.getParameter("from");
        
        DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
        // A session view built for a different id belongs to another page and is discarded, so a
        // fresh monitor view is built below.
        if (dv != null && !"monitor".equals(dv.getId())) dv = null;
        // An absent or empty "parent" gives 0; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        int parent = (request.getParameter("parent") != null && !request.getParameter("parent").isEmpty()) ? Integer.valueOf(request.getParameter("parent")) : 0;
        
        String query = request.getParameter("q");
        // Without a "q" parameter an existing view is reused as is, except that "show" reloads its
        // items; with "q" the item list is replaced by the matching monitors.
        if (query == null) {
            if (dv == null) {
                dv = makeNewDetailView(servlet, request, parent);
            }
            else {
                if ("show".equalsIgnoreCase(action)) {
                    // reload the items but keep the currently selected monitor
                    String nbr = (dv.getItems().size() > dv.getIdx()) ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
                    // Reloading can shift positions, so the selected number captured just above is
                    // searched again: if monitor "5" sat at index 2 and now sits at index 3, idx
                    // becomes 3. When it is not found, idx stays as it was.
                    dv.addAllItems(servlet.getWebSession(request.getSession()).getMonitors());
                    dv.setParent(0);
                    if (nbr != null && !"-1".equals(nbr)) {
                        int idx = 0;
                        for (Map<String, Object> item : dv.getItems()) {
                            if (nbr.equals(item.get("number"))) dv.setIdx(idx);
                            idx++;
                        }
                    }
                }
            }
        }
        else {
            if (dv == null) {
                dv = makeNewDetailView(servlet, request, parent);
            }
            // A blank or whitespace-only query lists every monitor and clears the stored query;
            // otherwise the text is wrapped in % on both sides, so q=bar is passed as "%bar%".
            if (StringUtils.trimToNull(query) == null) {
                dv.addAllItems(servlet.getWebSession(request.getSession()).getMonitors());
                dv.setQuery("");
            }
            else {
                dv.addAllItems(servlet.getWebSession(request.getSession()).getMonitors("%"+query+"%"));
                dv.setQuery(query);
            }
            // Stores the view back in the session so a later request without "q" finds it.
            request.getSession().setAttribute("detailview", dv);
        }

        dv.getViewMode();
        
        if ("show".equalsIgnoreCase(action)) {
            dv.setFrom(from);
            String view = request.getParameter("view");
            if (request.getAttribute("view") != null) view = (String) request.getAttribute("view");
            // Form mode needs at least one item to show; an explicit "grid" is honoured, and any
            // other value falls back to icon mode.
            if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty()) {
                dv.setViewMode(DetailView.ViewMode.form);
            }
            else if ("grid".equals(view)) {
                dv.setViewMode(DetailView.ViewMode.grid);
            }
            else {
                dv.setViewMode(DetailView.ViewMode.icon);
            }
            String nbr = request.getParameter("id");
            String command = request.getParameter("command");
            // An explicit id selects the item whose "number" equals it; no match leaves the index
            // unchanged.
            if (nbr != null) {
                int i = 0;
                for (Map<String, Object> item : dv.getItems()) {
                    if (nbr.equals(item.get("number"))) dv.setIdx(i);
                    i++;
                }
            }
            else {
                // Navigation commands apply only to a genuine GET; after a save the "action"
                // attribute is set, so the index chosen in handlePostRequest is not moved.
                if (command != null && request.getAttribute("action") == null) {
                    if ("first".equalsIgnoreCase(command)) dv.first();
                    else if ("prev".equalsIgnoreCase(command)) dv.prev();
                    else if ("next".equalsIgnoreCase(command)) dv.next();
                    else if ("last".equalsIgnoreCase(command)) dv.last();
                }
            }
                
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
    
            // The surrounding application defaults to "pos" when no "app" parameter is sent.
            String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
        }
        else if ("new".equalsIgnoreCase(action)) {
            // The new, unsaved monitor is appended and selected as the last item, then opened in
            // form mode; it reaches storage only through a later POST save.
            dv.addItem(servlet.getWebSession(request.getSession()).makeNewMonitor());
            dv.setIdx(dv.getItems().size()-1);
            dv.setViewMode(DetailView.ViewMode.form);
            
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            
            String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
        }
        else if ("delete".equalsIgnoreCase(action)) {
            // A missing or non-numeric id leaves nbr at -1, which routes to the discard branch
            // below.
            int nbr = -1;
            try {
                nbr = Integer.valueOf(request.getParameter("id"));
            }
            catch (NumberFormatException nfe) {}
            catch (NullPointerException npe) {}
            if (nbr > -1) {
                boolean ok = servlet.getWebSession(request.getSession()).deleteMonitor(nbr);
                if (ok) {
                    dv.setMessage("detail.delete.okay");
                }
                else {
                    dv.setMessage("detail.delete.notokay");
                }
                // The list is reloaded whether or not the delete succeeded, so the view reflects
                // what storage now holds.
                dv.addAllItems(servlet.getWebSession(request.getSession()).getMonitors());
                dv.setParent(0);
            }
            else {
                // no valid id: discard the last (unsaved) item
                dv.removeItem( dv.getItems().get(dv.getItems().size()-1) );
            }
            // After a delete the view always returns to icon mode.
            dv.setViewMode(DetailView.ViewMode.icon);            
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            
            String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
        }
        else if ("checknumber".equalsIgnoreCase(action)) {
            // The web session answers with a number: when it differs from the requested id, that
            // number is reported in a translated message as the proposal; otherwise "okay".
            int id = Integer.valueOf(request.getParameter("id"));
            int proposedNumber = servlet.getWebSession(request.getSession()).isMonitorNumberAvailable(id);
            if (proposedNumber != id) {
                return translator.trl("monitor.number.notavailable", proposedNumber);
            }
            return "okay";
        }
        else if ("checkname".equalsIgnoreCase(action)) {
            String id = request.getParameter("id");
            // The candidate name is checked together with the number of the currently selected
            // item, parsed to int from the item map.
            if (!servlet.getWebSession(request.getSession()).isMonitorNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
                return translator.trl("monitor.name.notavailable");
            }
            return "okay";
        }
        else if ("setidx".equalsIgnoreCase(action)) {
            // Selects the item whose "number" string equals id; the answer is "okay" even when
            // nothing matched.
            String id = request.getParameter("id");
            int i = 0;
            for (Map<String, Object> item : dv.getItems()) {
                if (id.equals(item.get("number"))) dv.setIdx(i);
                i++;
            }
            return "okay";
        }
        else if ("getidx".equalsIgnoreCase(action)) {
            // Returns the selected item's number, or "0" when the list is empty.
            if (dv.getItems().isEmpty()) return "0";
            return (String) dv.getItems().get(dv.getIdx()).get("number");
        }
        else if ("deleteimage".equalsIgnoreCase(action)) {
            // Marks the selected item's image as "-1" and sets "oldnbr" to its current number,
            // then saves the whole item map.
            dv.getItems().get(dv.getIdx()).put("image", "-1");
            dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
            Map<String, Object> result = servlet.getWebSession(request.getSession()).saveMonitor(dv.getItems().get(dv.getIdx()));
            // Success is reported as "1" only when the save returned a non-empty map without an
            // image; any other outcome gives "0".
            if (result != null && !result.isEmpty() && result.get("image") == null) {
                return "1";
            }
            else {
                return "0";
            }
        }
        else if ("showimage".equalsIgnoreCase(action)) {
            int id = Integer.valueOf(request.getParameter("id"));
            String image = (String) servlet.getWebSession(request.getSession()).getMonitor(id).get("image");
            // Only PNG data URLs are served: the prefix is stripped and the bare base64 payload is
            // returned after a "<png>" marker; other images yield "".
            if (image != null && image.startsWith("data:image/png;base64,")) {
                image = image.substring("data:image/png;base64,".length());
                return "<png>"+image;
            }
            return "";
        }
        else if ("checksno".equalsIgnoreCase(action)) {
            int id = Integer.valueOf(request.getParameter("id"));
            String sno = request.getParameter("sno");
            // An available serial number answers "okay"; otherwise control falls through to the
            // final empty-string return.
            boolean available = servlet.getWebSession(request.getSession()).isTerminalSerialNumberAvailable(sno,id);
            if (available) {
                return "okay";
            }
        } 
        else if ("checkpin".equalsIgnoreCase(action)) {
            // With an empty item list the answer is "0" without asking the web session.
            if (dv.getItems().isEmpty()) return "0";
            String pin = request.getParameter("pin");
            boolean available = servlet.getWebSession(request.getSession()).isTerminalPinAvailable(pin);
            if (available) {
                return "1";
            }
            else {
                return "0";
            }
        } 
            
        return "";
    }

    /**
     * Builds a monitor view with the monitor list as its items and the lookup lists (types,
     * profiles, waiters, documents, printers and so on) as named parameters for rendering. It then
     * stores the view in the session, replacing any previous one.
     */
    private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
        DetailView dv = new DetailView("pos", "devices", "monitor", "monitors", parent, null);
        dv.addAllItems(servlet.getWebSession(request.getSession()).getMonitors());
        dv.addParam("monitors", servlet.getWebSession(request.getSession()).getMonitors());
        dv.addParam("terminaltypes", servlet.getWebSession(request.getSession()).getMonitorTypes());
        dv.addParam("acfs", servlet.getWebSession(request.getSession()).getAcfs());
        dv.addParam("profiles", servlet.getWebSession(request.getSession()).getOperationsProfiles());
        dv.addParam("waiters", servlet.getWebSession(request.getSession()).getWaiters());
        dv.addParam("waiterroles", servlet.getWebSession(request.getSession()).getWaiterRoles());
        dv.addParam("alias", servlet.getWebSession(request.getSession()).getTerminals());
        dv.addParam("doc.bon", servlet.getWebSession(request.getSession()).getDocuments(DocumentType.BON));
        dv.addParam("vdoc.bon", servlet.getWebSession(request.getSession()).getVirtualDocuments(DocumentType.BON));
        dv.addParam("doc.bill", servlet.getWebSession(request.getSession()).getDocuments(DocumentType.BILL));
        dv.addParam("vdoc.bill", servlet.getWebSession(request.getSession()).getVirtualDocuments(DocumentType.BILL));
        dv.addParam("doc.report", servlet.getWebSession(request.getSession()).getDocuments(DocumentType.REPORT));
        dv.addParam("vdoc.report", servlet.getWebSession(request.getSession()).getVirtualDocuments(DocumentType.REPORT));
        dv.addParam("printers", servlet.getWebSession(request.getSession()).getPrinters());
        request.getSession().setAttribute("detailview", dv);
        return dv;
    }

    /**
     * Only a request carrying "save" builds and stores a monitor; every POST then ends in
     * handleGetRequest on the same request.
     */
    public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
        if (parameters.get("save") != null) {
            Map<String, Object> monitor = new HashMap<String, Object>();
            monitor.put("oldnbr", parameters.get("oldnbr"));
            monitor.put("number", parameters.get("number"));
            monitor.put("name", parameters.get("name"));
            monitor.put("description", parameters.get("description"));
            // Any non-empty "active" value counts as checked and becomes "true"; absent or empty
            // gives "false".
            monitor.put("active", (parameters.get("active") != null && !parameters.get("active").isEmpty()) ? "true" : "false");
            // Unlike most fields, which are stored even when null, "image" and "monitoring.mode"
            // are added only when sent.
            if (parameters.get("image") != null) {
                monitor.put("image", parameters.get("image"));
            }
            monitor.put("serialnumber", parameters.get("serialnumber"));
            monitor.put("terminaltype", parameters.get("terminaltype"));
            monitor.put("acf", parameters.get("acf"));
            monitor.put("profile", parameters.get("profile"));
            monitor.put("terminalloginmode", parameters.get("terminalloginmode"));
            monitor.put("waiterloginmode", parameters.get("waiterloginmode"));
            monitor.put("waiter", parameters.get("waiter"));
            monitor.put("alias", parameters.get("alias"));
            monitor.put("parent", parameters.get("parentterminal"));
            if (parameters.get("monitoringmode") != null) {
                monitor.put("monitoring.mode", parameters.get("monitoringmode"));
            }
            monitor.put("connection.type",  parameters.get("connection_type"));
            // "IP" and "Port" are the input placeholders, not real values
            if (!"IP".equalsIgnoreCase(parameters.get("ipaddr"))) {
                monitor.put("connection.ipaddr", parameters.get("ipaddr"));
            }
            if (!"Port".equalsIgnoreCase(parameters.get("ipport"))) {
                monitor.put("connection.ipport", parameters.get("ipport"));
            }
            monitor.put("connection.serialport", parameters.get("serialport"));
            monitor.put("connection.serialbaud", parameters.get("serialbaud"));
            // These permission and document settings are copied only when present, so a missing
            // field leaves its key out of the map.
            transfer(parameters, monitor, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_OPENCLOSE.name(), false);
            transfer(parameters, monitor, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name(), false);
            transfer(parameters, monitor, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name(), false);
            transfer(parameters, monitor, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name(), false);
            transfer(parameters, monitor, ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name(), false);
            // Up to 16 PIN slots are read; a slot is kept only when both its type and its PIN
            // arrive, so pintype_3 without pin_3 is dropped.
            for (int i = 0; i < 16; i++) {
                String pintype = parameters.get("pintype_"+i);
                String pin     = parameters.get("pin_"+i);
                if (pintype != null && pin != null) {
                    monitor.put("pintype_"+i, pintype);
                    monitor.put("pin_"+i,     pin);
                }
            }

            // The returned map replaces the form map; null or empty is treated as a failed save
            // below.
            monitor = servlet.getWebSession(request.getSession()).saveMonitor(monitor);
                
            DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
            // The session may hold no view, for example in a new session, so one is built before
            // the list is refreshed.
            if (dv == null) {
                dv = makeNewDetailView(servlet, request, 0);
            }

            dv.addAllItems(servlet.getWebSession(request.getSession()).getMonitors());
            if (monitor != null && !monitor.isEmpty()) {
                dv.setMessage("detail.save.okay");
                // Reselects the saved monitor by its stored number so the form reopens on it.
                int i = 0;
                for (Map<String, Object> item : dv.getItems()) {
                    if (monitor.get("number").equals(item.get("number"))) dv.setIdx(i);
                    i++;
                }
            }
            else {
                dv.setMessage("detail.save.notokay");
            }
            // These attributes take precedence over parameters in handleGetRequest, forcing a form
            // render of the saved record and skipping navigation commands.
            request.setAttribute("action", "show");
            request.setAttribute("view", "form");            
        }

        // A POST without "save" is handled exactly like a GET with the same request.
        return handleGetRequest(servlet, language, translator, request);
    }
    
    /**
     * With isBoolean true the presence of a field becomes "Y" and its absence "N"; with false its
     * value is copied only when present, so an absent field adds no key.
     */
    private void transfer(Map<String, String> parameters, Map<String, Object> profile, String key, boolean isBoolean) {
        if (parameters.get(key) != null) {
            if (isBoolean) {
                profile.put(key, "Y");
            }
            else {
                profile.put(key, parameters.get(key));
            }
        }
        else {
            if (isBoolean) {
                profile.put(key, "N");
            }
        }
    }

}
