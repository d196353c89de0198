/*
 * Manages cancellation reasons in the cockpit's point-of-sale management screen, keeping a
 * DetailView in the HTTP session under "detailview" and reusing it across requests. GET requests
 * pick an action, taken from a request attribute if one is set and otherwise from the "action"
 * parameter. The show, new and delete actions render the view as HTML plus its JavaScript
 * controller inside a page wrapper. The other actions answer AJAX-style calls with short strings.
 * A POST carrying "save" stores the submitted fields, reloads the list, selects the saved item,
 * sets request attributes for show in form mode and then runs the GET path.
 */
package amadeus.web.cockpit.handler.pos.management;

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

public final class CancellationReasonActionHandler implements ActionHandler {

    /**
     * Single shared handler; the handler keeps no per-request state in fields, only in the session
     * and the request.
     */
    private static ActionHandler instance = new CancellationReasonActionHandler();

    private CancellationReasonActionHandler() {
    }

    public static ActionHandler getInstance() {
        return instance;
    }

    /**
     * Each call reads the action and loads or rebuilds the session view first, then branches on
     * the action; unknown actions fall through to an empty string.
     */
    @Override
    public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
        String action = request.getParameter("action");
        // A request attribute overrides the parameter, so a POST save can force the show action.
        if (request.getAttribute("action") != null) {
            action = (String) request.getAttribute("action");
        }
        String from = request.getParameter("from");
        DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
        // A session view whose id is not "cancellationreason" is treated as absent, so it gets
        // replaced by a fresh one.
        if (dv != null && !"cancellationreason".equals(dv.getId())) dv = null;
        // Defaults to 0 when no parent parameter is sent.
        int parent = request.getParameter("parent") != null ? Integer.valueOf(request.getParameter("parent")) : 0;
        String query = request.getParameter("q");
        if (query == null) {
            if (dv == null) {
                dv = makeNewDetailView(servlet, request, parent);
            } else {
                if ("show".equalsIgnoreCase(action)) {
                    // Remembers the number of the selected item before the reload, or "0" when the
                    // index lies past the end of the list.
                    String nbr = dv.getItems().size() > dv.getIdx() ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
                    dv.addAllItems(servlet.getWebSession(request.getSession()).getCancellationReasons());
                    dv.setParent(0);
                    // A null or "-1" number skips reselection. Otherwise each matching item sets
                    // the index, so the last match wins; with numbers "3","5","7" and nbr "5" the
                    // index becomes 1.
                    if (nbr!= null && !"-1".equals(nbr)) {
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
        } else {
            if (dv == null) dv = makeNewDetailView(servlet, request, parent);
            // A blank or whitespace-only query loads every reason and clears the stored query.
            // Otherwise the text is wrapped in wildcards, so "tax" is searched as "%tax%".
            if (StringUtils.trimToNull(query) == null) {
                dv.addAllItems(servlet.getWebSession(request.getSession()).getCancellationReasons());
                dv.setQuery("");
            } else {
                dv.addAllItems(servlet.getWebSession(request.getSession()).getCancellationReasons("%" + query + "%"));
                dv.setQuery(query);
            }
            // Stores the view back in the session so later requests see the filtered list.
            request.getSession().setAttribute("detailview", dv);    
        }
        dv.getViewMode();
        if ("show".equalsIgnoreCase(action)) {
            dv.setFrom(from);
            String view = request.getParameter("view");
            if (request.getAttribute("view") != null) {
                view = (String) request.getAttribute("view");
            }
            // Form mode is chosen only when there is at least one item to show; any view other
            // than form or grid falls back to icon mode.
            if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty()) {
                dv.setViewMode(ViewMode.form);
            } else if ("grid".equals(view)) {
                dv.setViewMode(ViewMode.grid);
            } else {
                dv.setViewMode(ViewMode.icon);
            }
            String nbr = request.getParameter("id");
            String command = request.getParameter("command");
            // An explicit id selects the item with that number. Navigation commands are ignored
            // when the action came from a request attribute, so the selection made by a POST save
            // is kept.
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
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            // The page is wrapped for the "app" parameter, or "pos" when it is absent.
            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
        } else if ("new".equalsIgnoreCase(action)) {
            // Appends a blank reason and selects it by pointing the index at the last position,
            // then opens it in the form.
            dv.addItem(servlet.getWebSession(request.getSession()).makeNewCancellationReason());
            dv.setIdx(dv.getItems().size() - 1);
            dv.setViewMode(ViewMode.form);
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
        } else if ("delete".equalsIgnoreCase(action)) {
            int nbr = -1;
            // A missing or non-numeric id leaves nbr at -1.
            try {
                nbr = Integer.valueOf(request.getParameter("id"));
            } catch (NumberFormatException | NullPointerException e) {
            }
            // With no valid id, the last item is removed instead of a stored record being deleted.
            // That item is the one the new action appended. For a valid id the result message is
            // set and the list is reloaded from storage.
            if (nbr > -1) {
                if (servlet.getWebSession(request.getSession()).deleteCancellationReason(nbr)) {
                    dv.setMessage("detail.delete.okay");
                } else {
                    dv.setMessage("detail.delete.notokay");
                }
                dv.addAllItems(servlet.getWebSession(request.getSession()).getCancellationReasons());
                dv.setParent(0);
            } else {
                dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
            }
            dv.setViewMode(ViewMode.icon);
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
        } else if ("checknumber".equalsIgnoreCase(action)) {
            int id = Integer.valueOf(request.getParameter("id"));
            // The availability check returns a number; when it differs from the requested id, that
            // number is offered in the message. For example, id 4 with a return of 5 yields the
            // not-available text with 5.
            int proposedNumber = servlet.getWebSession(request.getSession()).isCancellationReasonNumberAvailable(id);
            if (proposedNumber != id) {
                return translator.trl("cancellationreason.number.notavailable", proposedNumber);
            }
            return "okay";
        } else if ("checkname".equalsIgnoreCase(action)) {
            String id = request.getParameter("id");
            // Passes the selected item's number along with the proposed name.
            if (!servlet.getWebSession(request.getSession()).isCancellationReasonNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
                return translator.trl("cancellationreason.name.notavailable");
            }
            return "okay";
        } else if ("setidx".equalsIgnoreCase(action)) {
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
            // Returns "0" for an empty list; otherwise returns the number of the selected item.
            if (dv.getItems().isEmpty()) {
                return "0";
            } else {
                return (String) dv.getItems().get(dv.getIdx()).get("number");
            }
        } else if ("deleteimage".equalsIgnoreCase(action)) {
            // Marks the image as "-1" on the selected item and copies its number into "oldnbr", as
            // the POST save also supplies "oldnbr", before saving that item.
            dv.getItems().get(dv.getIdx()).put("image", "-1");
            dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
            Map<String, Object> result = servlet.getWebSession(request.getSession()).saveCancellationReason(dv.getItems().get(dv.getIdx()));
            // Answers "1" only when the save returned a non-empty map without an image, and "0"
            // otherwise.
            if (result != null && !result.isEmpty() && result.get("image") == null) {
                return "1";
            } else {
                return "0";
            }
        } else if ("showimage".equalsIgnoreCase(action)) {
            int id = Integer.valueOf(request.getParameter("id"));
            String image = (String) servlet.getWebSession(request.getSession()).getCancellationReason(id).get("image");
            // Only PNG data URLs are returned: the prefix is stripped and the base64 payload is
            // tagged with "<png>". Any other or missing image gives an empty string.
            if (image != null && image.startsWith("data:image/png;base64,")) {
                image = image.substring("data:image/png;base64,".length());
                return "<png>" + image;
            } else {
                return "";
            }
        }
        return "";
    }

    /**
     * Builds the cancellation reason view for pos/management with the given parent, loads all
     * reasons, and replaces whatever view the session held.
     */
    private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
        DetailView dv = new DetailView("pos", "management", "cancellationreason", "cancellationreasons", null, parent, null);
        dv.addAllItems(servlet.getWebSession(request.getSession()).getCancellationReasons());
        request.getSession().setAttribute("detailview", dv);
        return dv;
    }

    /**
     * Only a "save" parameter triggers storage; every POST then goes through the GET handler with
     * the same request.
     */
    @SuppressWarnings("unchecked")
    @Override
    public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
        if (parameters.get("save") != null) {
            Map<String, Object> cancellationreason = new HashMap<>();
            cancellationreason.put("oldnbr", parameters.get("oldnbr"));
            cancellationreason.put("number", parameters.get("number"));
            cancellationreason.put("name", parameters.get("name"));
            cancellationreason.put("description", parameters.get("description"));
            // Any non-empty "active" value, such as "on" from a checkbox, becomes "true"; a
            // missing or empty value becomes "false".
            cancellationreason.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
            if (parameters.get("image") != null) {
                cancellationreason.put("image", parameters.get("image"));
            }
            // The returned map replaces the submitted one; null or empty means the save failed.
            cancellationreason = servlet.getWebSession(request.getSession()).saveCancellationReason(cancellationreason);
            DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
            if (dv == null) dv = makeNewDetailView(servlet, request, 0);
            dv.addAllItems(servlet.getWebSession(request.getSession()).getCancellationReasons());
            if (cancellationreason != null && !cancellationreason.isEmpty()) {
                dv.setMessage("detail.save.okay");
                int i = 0;
                for (Map<String, Object> item : dv.getItems()) {
                    // Selects the saved item by its number after the reload, so the form reopens
                    // on it.
                    if (cancellationreason.get("number").equals(item.get("number"))) {
                        dv.setIdx(i);
                    }
                    i++;
                }
            } else {
                dv.setMessage("detail.save.notokay");
            }
            // These attributes make the GET path render show in form mode and suppress any
            // navigation command in the parameters.
            request.setAttribute("action", "show");
            request.setAttribute("view", "form");
        }
        return this.handleGetRequest(servlet, language, translator, request);
    }

}
