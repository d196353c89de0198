/*
 * Serves the cockpit pages for ACF records through a DetailView kept in the HTTP session under
 * "detailview". A GET either renders that view for the "show", "new" and "delete" actions, wrapped
 * by the servlet, or answers a small call with a plain string. handleGetRequest first reuses or
 * builds the session view, refreshing its items from the web session on a search or a "show", and
 * then dispatches on the action. handlePostRequest saves the posted fields through the web
 * session, reloads the list and selects the saved record. It then re-enters handleGetRequest with
 * request attributes that make it render the form.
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

/**
 * Holds no per-user state, so one shared instance serves every request; all state lives in the
 * session's DetailView.
 */
public final class AcfActionHandler implements ActionHandler {

    private static ActionHandler instance = new AcfActionHandler();

    private AcfActionHandler() {
    }

    public static ActionHandler getInstance() {
        return instance;
    }

    @Override
    public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
        String action = request.getParameter("action");

        // A request attribute beats the parameter; handlePostRequest sets it to "show" after a
        // save, whatever the posted action was.
        if (request.getAttribute("action") != null) action = (String)request.getAttribute("action");
        
        String from = request.getParameter("from");

        DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
        
        // A view stored under the same session key by another handler (its id is not "acf") is
        // dropped, so its items are never shown or changed here.
        if (dv != null && !"acf".equals(dv.getId())) {
            dv = null;
        }
        
        // A missing or empty "parent" gives 0, while a non-numeric value throws
        // NumberFormatException out of the handler.
        int parent = (request.getParameter("parent") != null && !request.getParameter("parent").isEmpty()) ? Integer.valueOf(request.getParameter("parent")) : 0;

        String query = request.getParameter("q");

        // Without a query, a new view is built only when none is usable, and a kept view is
        // reloaded only for "show".
        if (query == null) {
            if (dv == null) {
                dv = makeNewDetailView(servlet, request, parent);
            }
            else {
                if ("show".equalsIgnoreCase(action))  {
                    
                    // Keeps the number of the current item so the selection survives the reload
                    // below. With an empty list the fallback is null, and the index is left as it
                    // is.
                    String nbr = (String)(dv.getItems().size() > dv.getIdx() ? dv.getItems().get(dv.getIdx()).get("number") : null);

                    // Replaces the items with the current ACF list, so edits saved elsewhere
                    // appear.
                    dv.addAllItems(servlet.getWebSession(request.getSession()).getAcfs());

                    dv.setParent(0);
                    
                    // Reselects the remembered item by number. There is no break, so the last
                    // match wins, and with no match the index stays unchanged.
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
        }
        else {
            // Suchanfrage
            if (dv == null) dv = makeNewDetailView(servlet, request, parent);

            // A blank or whitespace-only query lists everything and stores "" as the query;
            // otherwise the text is wrapped in SQL-style wildcards, so "kas" becomes "%kas%".
            if (StringUtils.trimToNull(query) == null) {
                dv.addAllItems(servlet.getWebSession(request.getSession()).getAcfs());
                dv.setQuery("");
            }
            else {
                dv.addAllItems(servlet.getWebSession(request.getSession()).getAcfs("%" + query + "%"));
                dv.setQuery(query);
            }

            // Stores the view again, because an existing view taken from the session was changed
            // here.
            request.getSession().setAttribute("detailview", dv);
        }

        dv.getViewMode();

        if ("show".equalsIgnoreCase(action)) {
            dv.setFrom(from);
            
            String view = request.getParameter("view");

            if (request.getAttribute("view") != null) view = (String)request.getAttribute("view");

            // Form mode needs at least one item; "form" with an empty list falls through to icon
            // mode.
            if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty()) {

                // The "newtan" attribute comes from handlePostRequest after a save and is attached
                // to the selected item so the form can render it.
                if (request.getAttribute("newtan") != null) {
                    dv.getItems().get(dv.getIdx()).put("newtan", request.getAttribute("newtan"));
                }
                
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

            // An explicit "id" wins over navigation commands. Commands are ignored when the action
            // came from a request attribute, so a re-entry after a save keeps the saved record
            // selected.
            if (nbr != null) {
                int i = 0;
                for (Map<String, Object> item : dv.getItems()) {
                    if (nbr.equals(item.get("number"))) {
                        dv.setIdx(i);
                    }
                    i++;
                }
            }
            else if (command != null && request.getAttribute("action") == null) {
                if ("first".equalsIgnoreCase(command)) {
                    dv.first();
                }
                else if ("prev".equalsIgnoreCase(command)) {
                    dv.prev();
                }
                else if ("next".equalsIgnoreCase(command)) {
                    dv.next();
                }
                else if ("last".equalsIgnoreCase(command)) {
                    dv.last();
                }
            }

            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

            // Falls back to "pos" when no "app" is given; the same default is used in the other
            // branches.
            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";

            return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
        }
        else if ("new".equalsIgnoreCase(action)) {
            // Appends a fresh unsaved record from the web session, selects it as the last index
            // and opens it in form mode.
            dv.addItem(servlet.getWebSession(request.getSession()).makeNewAcf());
            dv.setIdx(dv.getItems().size() - 1);
            dv.setViewMode(DetailView.ViewMode.form);

            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";

            return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
        }
        else if ("delete".equalsIgnoreCase(action)) {
            // A missing id (NullPointerException) or a non-numeric id (NumberFormatException)
            // leaves nbr at -1.
            int nbr = -1;

            try {
                nbr = Integer.valueOf(request.getParameter("id"));
            }
            catch (NumberFormatException | NullPointerException ex) {
            }
            
            // With a valid id, the record is deleted through the web session, a message key is set
            // and the list is reloaded. Otherwise the last item is removed, which is where "new"
            // appends its unsaved record.
            if (nbr > -1) {

                if (servlet.getWebSession(request.getSession()).deleteAcf(nbr)) {
                    dv.setMessage("detail.delete.okay");
                }
                else {
                    dv.setMessage("detail.delete.notokay");
                }

                dv.addAllItems(servlet.getWebSession(request.getSession()).getAcfs());
                dv.setParent(0);
            }
            else {
                dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
            }
            
            dv.setViewMode(DetailView.ViewMode.icon);
            
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";

            return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
        }
        else if ("checknumber".equalsIgnoreCase(action)) {
            // The web session returns a proposed number. If it differs from the one asked for, the
            // translated message carries the proposal (for example asking 5 and getting 7 shows
            // 7); otherwise the answer is "okay".
            int id = Integer.valueOf(request.getParameter("id"));

            int proposedNumber = servlet.getWebSession(request.getSession()).isAcfNumberAvailable(id);

            if (proposedNumber != id) {
                return translator.trl("vat.number.notavailable", new Object[] { proposedNumber });
            }
            
            return "okay";
        }
        else if ("checkname".equalsIgnoreCase(action)) {
            String id = request.getParameter("id");

            // The name is checked together with the number of the currently selected item, which
            // is parsed from its "number" string.
            if (!servlet.getWebSession(request.getSession()).isAcfNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number")))) {
                return translator.trl("vat.name.notavailable");
            }
            
            return "okay";
        }
        else if ("setidx".equalsIgnoreCase(action)) {
            String id = request.getParameter("id");

            int i = 0;
            // Same matching as above: the last item whose number equals id is selected, and with
            // no match the index is unchanged.
            for (Map<String, Object> item : dv.getItems()) {

                if (id.equals(item.get("number"))) {
                    dv.setIdx(i);
                }
                i++;
            }

            return "okay";
        }
        else if ("getidx".equalsIgnoreCase(action)) {
            // An empty list answers "0" instead of indexing into it.
            if (dv.getItems().isEmpty()) return "0";

            return (String)dv.getItems().get(dv.getIdx()).get("number");
        }
        else if ("deleteimage".equalsIgnoreCase(action)) {
            // Marks the image as "-1" and copies the number into "oldnbr", the same key the POST
            // save fills, before saving the selected item.
            dv.getItems().get(dv.getIdx()).put("image", "-1");
            dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));

            Map<String, Object> result = servlet.getWebSession(request.getSession()).saveAcf(dv.getItems().get(dv.getIdx()));

            // Returns "1" only when the save gave back a non-empty map without an image, and "0"
            // otherwise.
            if (result != null && !result.isEmpty() && result.get("image") == null) {
                return "1";
            }

            return "0";
        }
        else if ("getonlinestatus".equalsIgnoreCase(action)) {
            // Builds "name (Online, IP addr)" or "name (Offline)" from the nested "globalacf" map.
            // Any failure, such as a bad id or missing map, yields "Offline".
            try {
                int id = Integer.valueOf(request.getParameter("id"));

                Map<String, Object> acf = servlet.getWebSession(request.getSession()).getAcf(id);

                StringBuffer sb = new StringBuffer();

                sb.append((String)((Map)acf.get("globalacf")).get("name"));

                if ("true".equals(((Map)acf.get("globalacf")).get("isonline"))) {
                    sb.append(" (Online, IP " + (String)((Map)acf.get("globalacf")).get("ipaddr") + ")");
                }
                else {
                    sb.append(" (Offline)");
                }

                return sb.toString();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return "Offline";
            }
        }
        else if ("stopacf".equalsIgnoreCase(action)) {
            // Answers "" whether stopping succeeds or throws.
            try {
                int id = Integer.valueOf(request.getParameter("id"));

                servlet.getWebSession(request.getSession()).stopAcf(id);

                return "";
            }
            catch (Exception ex) {
                return "";
            }
        }
        else if ("showimage".equalsIgnoreCase(action)) {
            // Only PNG data URLs are returned: the data-URL prefix is stripped and "<png>" is put
            // before the base64 payload. Any other image gives "".
            int id = Integer.valueOf(request.getParameter("id"));

            String image = (String)servlet.getWebSession(request.getSession()).getAcf(id).get("image");
            if (image != null && image.startsWith("data:image/png;base64,")) {
                image = image.substring("data:image/png;base64,".length());
                return "<png>" + image;
            }

            return "";
        }

        // Unknown or missing actions answer an empty string.
        return ""; 
    }

    /**
     * Builds a view with id "acf" loaded with all ACFs and stores it in the session, replacing any
     * view another handler left there.
     */
    private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
        DetailView dv = new DetailView("pos", "devices", "acf", "acfs", parent, null);
        
        dv.addAllItems(servlet.getWebSession(request.getSession()).getAcfs());
        request.getSession().setAttribute("detailview", dv);

        return dv;
    }

    @Override
    public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
        // Only a request carrying "save" changes data; any other POST is handled like a GET.
        if (parameters.get("save") != null) {
            Map<String, Object> acf = new HashMap<String, Object>();

            acf.put("oldnbr", parameters.get("oldnbr"));
            acf.put("number", parameters.get("number"));
            acf.put("name", parameters.get("name"));
            acf.put("description", parameters.get("description"));
            // Any non-empty "active" value, as a ticked checkbox sends, is stored as "true";
            // absent or empty gives "false".
            acf.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
            // The "image" key is left out entirely when no image was posted.
            if (parameters.get("image") != null) acf.put("image", parameters.get("image"));
            acf.put("acfreset", parameters.get("acfreset"));
            acf.put("acfdescription", parameters.get("acfdescription"));

            acf = servlet.getWebSession(request.getSession()).saveAcf(acf);

            // saveAcf may return null, in which case newtan is null as well.
            String newtan = acf != null ? (String)acf.get("newtan") : null;
            
            DetailView dv = (DetailView)request.getSession().getAttribute("detailview");

            if (dv == null) {
                dv = makeNewDetailView(servlet, request, 0);
            }
            
            dv.addAllItems(servlet.getWebSession(request.getSession()).getAcfs());

            // A null or empty result counts as a failed save; the list is reloaded either way.
            if (acf == null || acf.isEmpty()) {
                dv.setMessage("detail.save.notokay");
            }
            else {
                dv.setMessage("detail.save.okay");
                
                int i = 0;
                for (Map<String, Object> item : dv.getItems()) {

                    // Selects the saved record by the number in the returned map, so the index
                    // follows the record even if the list order changed.
                    if (acf.get("number").equals(item.get("number"))) {
                        dv.setIdx(i);
                    }
                    i++;
                }
            }
            // These attributes steer the re-entry into handleGetRequest: "show" plus "form"
            // renders the saved record, and newtan is put onto the selected item.
            request.setAttribute("newtan", newtan);
            
            request.setAttribute("action", "show");
            request.setAttribute("view", "form");
        }

        return handleGetRequest(servlet, language, translator, request);
    }
}
