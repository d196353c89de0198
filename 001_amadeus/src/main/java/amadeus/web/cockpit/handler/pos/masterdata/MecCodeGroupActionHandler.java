/*
 * Serves the "masterdata" screen for meccodegroup records in the same pattern as the meccode
 * handler. It shares the session attribute "detailview" with that handler and reuses a stored view
 * only when its id is "meccodegroup". GET requests branch on "action", with a request attribute
 * taking precedence over the parameter. "show", "new" and "delete" return a wrapped page built
 * from the view's HTML and JavaScript; the remaining actions return short strings. Groups are
 * always fetched without a parent argument, and the show and delete branches reset the view's
 * parent to 0. A POST with "save" stores the group, reloads the list, selects the saved number and
 * calls handleGetRequest in show/form mode.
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
 * A single eagerly created instance behind a private constructor. It has no other fields, so
 * request data lives only in the request and the session.
 */
public final class MecCodeGroupActionHandler implements ActionHandler {

    private static MecCodeGroupActionHandler instance = new MecCodeGroupActionHandler();

    private MecCodeGroupActionHandler() { }

    public static MecCodeGroupActionHandler getInstance() {
        return instance;
    }

    @Override
    public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
        String action = request.getParameter("action");
        // After a save, handlePostRequest places "show" here, overriding whatever "action" was
        // posted.
        if (request.getAttribute("action") != null) {
            action = (String) request.getAttribute("action");
        }
        String from = request.getParameter("from");
        DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
        if (dv != null) {
            // A view stored by another handler under the same key, such as the meccode one, is
            // discarded and rebuilt below.
            if (!"meccodegroup".equals(dv.getId())) {
                dv = null;
            }
        }
        // A missing or empty "parent" defaults to 0 here. A non-numeric value throws
        // NumberFormatException.
        int parent = request.getParameter("parent") != null && !request.getParameter("parent").isEmpty() ? Integer.valueOf(request.getParameter("parent")) : 0;
        String query = request.getParameter("q");
        if (query == null) { // no query
            if (dv == null) {
                dv = makeNewDetailView(servlet, request, parent);
            } else {
                if ("show".equalsIgnoreCase(action)) {
                    // Captures the selected group's number before reloading. If idx is beyond the
                    // list, e.g. 5 with 5 items, "0" is used.
                    String nbr = dv.getItems().size() > dv.getIdx() ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
                    dv.addAllItems(servlet.getWebSession(request.getSession()).getMecCodeGroups());
                    // The reload ignores the request's parent, and the view's parent is set to 0.
                    dv.setParent(0);
                    // Restores the selection by number: a group "4" that moves from index 1 to
                    // index 0 keeps being selected. A "-1" number skips this step; without a match
                    // the old index stays.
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
                dv.addAllItems(servlet.getWebSession(request.getSession()).getMecCodeGroups());
                dv.setQuery("");
            } else {
                // Wraps the text in %, so "ab" becomes "%ab%", while the view keeps the raw text
                // as its query.
                dv.addAllItems(servlet.getWebSession(request.getSession()).getMecCodeGroups("%" + query + "%"));
                dv.setQuery(query);
            }
            request.getSession().setAttribute("detailview", dv);
        }
        DetailView.ViewMode viewMode = dv.getViewMode();
        if ("show".equalsIgnoreCase(action)) {
            dv.setFrom(from);
            String view = request.getParameter("view");
            if (request.getAttribute("view") != null) {
                view = (String) request.getAttribute("view");
            }
            // "form" is honoured only with a non-empty list. Otherwise "grid" gives grid and every
            // other value gives icon.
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
            // A given "id" picks the group by number, with the last match winning, and the
            // navigation command is then not used.
            if (nbr != null) {
                int i = 0;
                for (Map<String, Object> item : dv.getItems()) {
                    if (nbr.equals(item.get("number"))) {
                        dv.setIdx(i);
                    }
                    i++;
                }
            } else {
                // Navigation runs only when the action came from the parameter, not from the
                // attribute a save sets.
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

            // Defaults to the "pos" app when no "app" parameter is sent.
            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);

        } else if ("new".equalsIgnoreCase(action)) {
            // Appends the new group and selects it as the last entry, which is the entry the
            // delete branch drops for an unsaved group.
            dv.addItem(servlet.getWebSession(request.getSession()).makeNewMecCodeGroup());
            dv.setIdx(dv.getItems().size() - 1);
            dv.setViewMode(DetailView.ViewMode.form);
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
        } else if ("delete".equalsIgnoreCase(action)) {
            int nbr = -1;
            try {
                // A missing or non-numeric id throws inside Integer.valueOf, and the catch leaves
                // nbr at -1.
                nbr = Integer.valueOf(request.getParameter("id"));
            } catch (NumberFormatException | NullPointerException e) {
            }
            if (nbr > -1) {
                if (servlet.getWebSession(request.getSession()).deleteMecCodeGroup(nbr)) {
                    dv.setMessage("detail.delete.okay");
                } else {
                    dv.setMessage("detail.delete.notokay");
                }
                // After a stored delete the list is refetched without a parent and the view's
                // parent is reset to 0.
                dv.addAllItems(servlet.getWebSession(request.getSession()).getMecCodeGroups());
                dv.setParent(0);
            } else { // new meccodegroup, not stored yet, remove it from the list
                dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
            }
            // The view mode is kept only when the message is a substring of the failure key, i.e.
            // after a failed delete; otherwise it becomes icon.
            if (!"detail.delete.notokay".contains(dv.getMessage())) {
                dv.setViewMode(DetailView.ViewMode.icon);
            }
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
        } else if ("checknumber".equalsIgnoreCase(action)) {
            // Needs a numeric id. If the web session answers with another number, e.g. 20 for a
            // requested 18, the translated message reports 20.
            int id = Integer.valueOf(request.getParameter("id"));
            int proposedNumber = servlet.getWebSession(request.getSession()).isMecCodeGroupNumberAvailable(id);
            if (proposedNumber != id) {
                return translator.trl("meccodegroup.number.notavailable", proposedNumber);
            } else {
                return "okay";
            }
        } else if ("checkname".equalsIgnoreCase(action)) {
            String id = request.getParameter("id");
            // With an empty list no current group exists, so the check is skipped and "okay" is
            // returned.
            if (dv.getItems().size() > 0 && !servlet.getWebSession(request.getSession()).isMecCodeGroupNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
                return translator.trl("meccodegroup.name.notavailable");
            } else {
                return "okay";
            }
        } else if ("setidx".equalsIgnoreCase(action)) {
            // Selects the group whose number equals id, using the last match. The answer is "okay"
            // even with no match.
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
            // An empty list reports "0"; otherwise the selected group's number is returned as
            // stored.
            if (dv.getItems().isEmpty()) {
                return "0";
            } else {
                return (String) dv.getItems().get(dv.getIdx()).get("number");
            }
        } else if ("deleteimage".equalsIgnoreCase(action)) {
            // Marks the selected group's image as "-1" and copies its number to oldnbr before
            // saving. "1" means the returned group is non-empty and has no image; otherwise "0".
            dv.getItems().get(dv.getIdx()).put("image", "-1");
            dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
            Map<String, Object> result = servlet.getWebSession(request.getSession()).saveMecCodeGroup(dv.getItems().get(dv.getIdx()));
            if (result != null && !result.isEmpty() && result.get("image") == null) {
                return "1";
            } else {
                return "0";
            }
        } else if ("showimage".equalsIgnoreCase(action)) {
            int id = Integer.valueOf(request.getParameter("id"));
            String image = (String) servlet.getWebSession(request.getSession()).getMecCodeGroup(id).get("image");
            // Only an image stored as a PNG data URI is sent, with its prefix swapped for "<png>".
            // Anything else returns an empty string.
            if (image != null && image.startsWith("data:image/png;base64,")) {
                image = image.substring("data:image/png;base64,".length());
                return "<png>" + image;
            } else {
                return "";
            }
        }
        // Reached for actions no branch handles, including a missing action.
        return "";
    }

    /**
     * Creates a "meccodegroup" view for the given parent, fills it with all groups and makes it
     * the session's current "detailview".
     */
    private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
        DetailView dv = new DetailView("pos", "masterdata", "meccodegroup", "meccodegroups", "meccode", parent, "meccodegroup");
        dv.addAllItems(servlet.getWebSession(request.getSession()).getMecCodeGroups());
        request.getSession().setAttribute("detailview", dv);
        return dv;
    }

    @Override
    public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request,
            Map<String, String> parameters) {
        // Without "save" nothing is stored, and the request is simply rendered by
        // handleGetRequest.
        if (parameters.get("save") != null) {
            Map<String, Object> meccodegroup = new HashMap<>();
            // oldnbr travels with number, so the save receives both the previous and the submitted
            // group number.
            meccodegroup.put("oldnbr", parameters.get("oldnbr"));
            meccodegroup.put("number", parameters.get("number"));
            meccodegroup.put("name", parameters.get("name"));
            meccodegroup.put("description", parameters.get("description"));
            if (parameters.get("image") != null) {
                meccodegroup.put("image", parameters.get("image"));
            }
            // Each flag becomes "true" only for a present, non-empty value, and "false" otherwise.
            meccodegroup.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
            meccodegroup.put("visible", parameters.get("visible") != null && !parameters.get("visible").isEmpty() ? "true" : "false");
            // Falls back to the string form of Colour.NOTSET when no colour is posted.
            meccodegroup.put("colour", parameters.get("colour") == null ? Colour.NOTSET.toString() : parameters.get("colour"));
            // A null or empty result from the save is reported below as "detail.save.notokay".
            meccodegroup = servlet.getWebSession(request.getSession()).saveMecCodeGroup(meccodegroup);
            DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
            if (dv == null) {
                // With no stored view a new one is built with parent 0; the list is then reloaded
                // again below.
                dv = makeNewDetailView(servlet, request, 0);
            }
            dv.addAllItems(servlet.getWebSession(request.getSession()).getMecCodeGroups());
            if (meccodegroup == null || meccodegroup.isEmpty()) {
                dv.setMessage("detail.save.notokay");
            } else {
                dv.setMessage("detail.save.okay");
                int i = 0;
                for (Map<String, Object> item : dv.getItems()) {
                    // Finds the saved group by the returned "number", and the last matching entry
                    // becomes the selection.
                    if (meccodegroup.get("number").equals(item.get("number"))) {
                        dv.setIdx(i);
                    }
                    i++;
                }
            }
            // handleGetRequest reads these ahead of the parameters, so the saved group is shown as
            // a form and navigation commands are skipped.
            request.setAttribute("action", "show");
            request.setAttribute("view", "form");
        }
        return handleGetRequest(servlet, language, translator, request);
    }
}
