/*
 * Serves the cockpit management pages for waiter roles through one shared handler instance. A GET
 * request works on a DetailView kept in the HTTP session under "detailview": the handler reuses
 * it, rebuilds it, refreshes it or filters it, and then dispatches on the action. The actions
 * show, new and delete render a full page through the servlet's wrap call. The other actions
 * return short text answers, such as "okay", "0" or "1", or a translated message. A POST with
 * "save" turns the form into a waiter-role map and saves it, reloads the list and selects the
 * saved role. It then sets request attributes so that the same request, passed on to the GET
 * handler, renders that role in form view.
 */
package amadeus.web.cockpit.handler.pos.management;

import amadeus.branch.ParameterDefinition;
import amadeus.branch.documents.types.DocumentType;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * This class implements the HTTP get/post handling of a single waiter role.
 */
public final class WaiterRoleActionHandler implements ActionHandler {

    /**
     * The single instance is created when the class loads. The class has no other fields, so
     * everything that belongs to one user or one request lives in the session's DetailView or in
     * the request.
     */
    private static ActionHandler instance = new WaiterRoleActionHandler();

    /**
     * The constructor is private, so callers must obtain the handler through getInstance.
     */
    private WaiterRoleActionHandler() {}

    public static ActionHandler getInstance() {
        return instance;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
        // A request attribute named "action" overrides the parameter. handlePostRequest sets this
        // attribute after a save, which forces the show path whatever the original request
        // carried.
        String action = request.getParameter("action");
        if (request.getAttribute("action") != null) {
            action = (String) request.getAttribute("action");
        }
        String from = request.getParameter("from");
        // actions: show, new, delete, checknumber, checkname, setidx, getidx, deleteimage, showimage
        DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
        if (dv != null) {
            // the detail view in the session belongs to another entity
            if (!"waiterrole".equals(dv.getId())) {
                dv = null;
            }
        }
        // A missing or empty parent becomes 0. A non-numeric value makes Integer.valueOf throw a
        // NumberFormatException.
        int parent = (request.getParameter("parent") != null && !request.getParameter("parent").isEmpty()) ? Integer
                .valueOf(request.getParameter("parent")) : 0;
        String query = request.getParameter("q");
        if (query == null) {
            //If the query is null it doesn't come from the autocomplete
            if (dv == null) {
                dv = makeNewDetailView(servlet, request, parent);
            } else if ("show".equalsIgnoreCase(action)) {
                // refresh data
                String nbr = dv.getItems().size() > dv.getIdx() ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
                dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterRoles());
                dv.setParent(0);
                // stay on active index (even if sort has changed)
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
        } else {
            if (dv == null) {
                // just to be on the safe side
                dv = makeNewDetailView(servlet, request, parent);
            }
            // A query that is empty or only whitespace lists all roles and clears the stored
            // query.
            if (StringUtils.trimToNull(query) == null) {
                dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterRoles());
                dv.setQuery("");
            } else {
                // The query is passed wrapped in percent signs, so "bar" is sent as "%bar%". The
                // raw text is kept on the view.
                dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterRoles("%" + query + "%"));
                dv.setQuery(query);
            }
            // The filtered view is stored in the session again, so later show or setidx requests
            // see the same filtered list.
            request.getSession().setAttribute("detailview", dv);
        }
        dv.getViewMode();
        // By this point dv is never null, because both branches above create a view when none was
        // usable.
        if ("show".equalsIgnoreCase(action)) {
            dv.setFrom(from);
            // get view, switch to icon view if parameter view=icon or if data is missing
            String viewName = request.getParameter("view");
            if (request.getAttribute("view") != null) {
                viewName = (String) request.getAttribute("view");
            }
            // Form view is used only when there are items to show. For example, view=form with an
            // empty list falls through to icon view. Any unknown or missing view name also gives
            // icon view.
            if ("form".equals(viewName) && (dv.getItems() != null && !dv.getItems().isEmpty())) {
                dv.setViewMode(DetailView.ViewMode.form);
            } else if ("grid".equals(viewName)) {
                dv.setViewMode(DetailView.ViewMode.grid);
            } else {
                dv.setViewMode(DetailView.ViewMode.icon);
            }
            // get item id
            String nbr = request.getParameter("id");
            // get command, we may get first, last, next or prev
            String command = request.getParameter("command");
            // An explicit id takes precedence over a navigation command. Selection is by the
            // item's "number" string, not by its position in the list.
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
            // The app defaults to "pos" when the request does not name one.
            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
        } else if ("new".equalsIgnoreCase(action)) {
            // A new, unsaved role is appended and selected as the last index; with 5 items the
            // index becomes 4. It is shown in form view for editing.
            dv.addItem(servlet.getWebSession(request.getSession()).makeNewWaiterRole());
            dv.setIdx(dv.getItems().size() - 1);
            dv.setViewMode(DetailView.ViewMode.form);
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
        } else if ("delete".equalsIgnoreCase(action)) {
            // -1 means no usable id. A missing parameter (NullPointerException) or a non-numeric
            // one (NumberFormatException) both leave this value in place.
            int nbr = -1;
            try {
                nbr = Integer.valueOf(request.getParameter("id"));
            } catch (NumberFormatException | NullPointerException e) {
                // no valid id: the last (unsaved) item is removed below
            }
            // A stored role is deleted through the web session. The list is then reloaded so the
            // view reflects the database, and the outcome is reported as a message key.
            if (nbr > -1) {
                if (servlet.getWebSession(request.getSession()).deleteWaiterRole(nbr)) {
                    dv.setMessage("detail.delete.okay");
                } else {
                    dv.setMessage("detail.delete.notokay");
                }
                dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterRoles());
                dv.setParent(0);
            } else {
                // Without an id, the last item is removed. That is where the "new" action appends
                // its unsaved role.
                dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
            }
            dv.setViewMode(DetailView.ViewMode.icon);
            String detailview = dv.toHtml(servlet, request, language, translator);
            String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
            String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
        } else if ("checknumber".equalsIgnoreCase(action)) {
            // check if number is available
            int id = Integer.valueOf(request.getParameter("id"));
            int proposedNumber = servlet.getWebSession(request.getSession()).isWaiterRoleNumberAvailable(id);
            // The availability check returns a number rather than a flag. When it differs from the
            // requested id, the translated message carries that proposed number. For example, a
            // request for 7 that comes back as 8 reports 8; a return of 7 gives "okay".
            if (proposedNumber != id) {
                return translator.trl("waiterrole.number.notavailable", proposedNumber);
            }
            return "okay";
        } else if ("checkname".equalsIgnoreCase(action)) {
            // check if name is available
            String id = request.getParameter("id");
            // The name is checked together with the number of the role currently selected in the
            // session view. That number is parsed from its string form.
            if (!servlet.getWebSession(request.getSession()).isWaiterRoleNameAvailable(id,
                    Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
                return translator.trl("waiterrole.name.notavailable");
            }
            return "okay";
        } else if ("setidx".equalsIgnoreCase(action)) {
            // get id
            String id = request.getParameter("id");
            // The matching role becomes the current item, and "okay" is returned even when no item
            // matches.
            int i = 0;
            for (Map<String, Object> item : dv.getItems()) {
                if (id.equals(item.get("number"))) {
                    dv.setIdx(i);
                }
                i++;
            }
            return "okay";
        } else if ("getidx".equalsIgnoreCase(action)) {
            // get number of the current item
            if (dv.getItems().isEmpty()) {
                return "0";
            } else {
                return (String) dv.getItems().get(dv.getIdx()).get("number");
            }
        } else if ("deleteimage".equalsIgnoreCase(action)) {
            // The image is marked "-1" and oldnbr is set to the current number, the same keys the
            // POST save fills. The selected item is then saved. The answer is "1" only when the
            // save returns a non-empty map with no image, and "0" otherwise.
            dv.getItems().get(dv.getIdx()).put("image", "-1");
            dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
            Map<String, Object> result = servlet.getWebSession(request.getSession()).saveWaiterRole(dv.getItems().get(dv.getIdx()));
            if (result != null && !result.isEmpty() && result.get("image") == null) {
                return "1";
            }
            return "0";
        } else if ("showimage".equalsIgnoreCase(action)) {
            // get id
            int id = Integer.valueOf(request.getParameter("id"));
            // Only a PNG data URL is returned, with its prefix replaced by "<png>". For example,
            // "data:image/png;base64,AAAA" becomes "<png>AAAA". A missing image or any other
            // format returns an empty string.
            String image = (String) servlet.getWebSession(request.getSession()).getWaiterRole(id).get("image");
            if (image != null && image.startsWith("data:image/png;base64,")) {
                image = image.substring("data:image/png;base64,".length());
                return "<png>" + image;
            }
            return "";
        }
        // Unknown or missing actions produce an empty response.
        return "";
    }

    /**
     * Builds a fresh waiter-role view with all roles loaded, plus the report virtual documents and
     * the sites as parameters for the page. It also stores the view in the session, so callers
     * that only need the side effect can ignore the return value.
     */
    private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
        DetailView dv = new DetailView("pos", "management", "waiterrole", "waiterroles", parent, null);
        dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterRoles());
        dv.addParam("vdoc.report", servlet.getWebSession(request.getSession()).getVirtualDocuments(DocumentType.REPORT));
        dv.addParam("sites", servlet.getWebSession(request.getSession()).getSites());
        request.getSession().setAttribute("detailview", dv);
        return dv;
    }

    /**
     * Only a request carrying "save" changes anything. Every POST ends by delegating to
     * handleGetRequest with the same request, so the response is always a GET-style answer.
     */
    @Override
    public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request,
            Map<String, String> parameters) {
        if (parameters.get("save") != null) {
            Map<String, Object> waiterrole = new HashMap<>();
            // oldnbr is sent alongside number, so the save receives both the role's previous
            // number and the number that was entered.
            waiterrole.put("oldnbr", parameters.get("oldnbr"));
            waiterrole.put("number", parameters.get("number"));
            waiterrole.put("name", parameters.get("name"));
            waiterrole.put("description", parameters.get("description"));
            // "active" is stored as "true" or "false", not as Y/N. Any non-empty value counts as
            // checked, and a missing or empty field counts as unchecked.
            waiterrole.put("active", (parameters.get("active") != null && !parameters.get("active").isEmpty()) ? "true" : "false");
            // The image key is added only when the form sends one. Without it the map has no
            // "image" entry at all.
            if (parameters.get("image") != null) {
                waiterrole.put("image", parameters.get("image"));
            }
            // Flags passed with true become "Y" when their form field is present and "N" when it
            // is absent. An unchecked box is therefore stored explicitly rather than left out.
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleCancellation.CANCEL_IMMEDIATE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleCancellation.CANCEL_LINE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleCancellation.CANCEL_SLIP.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleCancellation.CORRECT_TABLE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleCancellation.CANCELLATIONREASON.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleCancellation.CANCEL_TABLE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleCancellation.CANCELLATION_GENERAL.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleCancellation.CANCELLATION_SUBSEQUENT.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleCancellation.CANCELLATION_DOCUMENTS.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleCancellation.USE_TEMPORARY_CANCELLATION.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleCancellation.CLEAR_TEMPORARY_CANCELLATION.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleCancellation.CANCEL_PAYMENTS.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleSplitting.MOVE_ARTICLE_TABLE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleSplitting.SEPARATE_ARTICLE_TABLE.name(), true);
            // MAX_LOGINS is a value field, so its text is copied as sent. It is left out of the
            // map when the form omits it.
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.MAX_LOGINS.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.TEMPORARY_LOGOFF.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.PERMANENT_LOGOFF.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.REQUEST_TAN_OWN.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.REQUEST_TAN_OTHER.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.REQUEST_TAN_TERMINAL.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.CHANGE_WAITER.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.CHANGE_WAITER_AFTER_SERVICEEND.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.RESET_SERVICE_END.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.LOGON_REPORT.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.LOGOFF_REPORT.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.CHANGE_PROFILE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.CHANGE_PRICELEVEL.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.CHANGE_SITE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.ZERO_PRICE_PLU.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.OPEN_PRICE_PLU.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.COMMA_TABLE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.ZERO_TABLE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.PLU_ALLOWED.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.TABLE_INPUT_ALLOWED.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.INTERIM_BILL.name(), true);
            // These limits are value fields: they are copied verbatim when present and omitted
            // otherwise, never set to "N".
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.MAX_MULTIPLICATION.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.MAX_OPEN_PRICE.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.MAX_WEIGHT.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_PRINT_SLIPS.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_AUTOOPEN_NEXT_TABLE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.ARTICLE_TRANSFER.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.BOOK_SYSTEM_PRICELVELS.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleDrinkdispenser.WR_SET_DATETIME.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleDrinkdispenser.WR_SET_TAPSTER_MODE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleDrinkdispenser.WR_RESET_OWN_SALES.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleDrinkdispenser.WR_RESET_ALL_SALES.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleDrinkdispenser.WR_RESET_OWN_CREDITS.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleDrinkdispenser.WR_RESET_ALL_CREDITS.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleDrinkdispenser.WR_ALLOW_WAITER.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleDrinkdispenser.WR_DISALLOW_WAITER.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleDrinkdispenser.WR_ALLOW_TABLE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleDrinkdispenser.WR_DISALLOW_TABLE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleDrinkdispenser.WR_QUERY_OWN_CREDITS.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleDrinkdispenser.WR_QUERY_ALL_CREDITS.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleDrinkdispenser.WR_WEAK_MINUS_ALLOWED.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_ENTER_TEAM.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_LEAVE_TEAM.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_ASSIGN_TEAMROLE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_ASSIGN_TEAMMEMBER.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_RELEASE_TEAMMEMBER.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_OPEN_TEAM.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_CLOSE_TEAM.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_LOCK_ARTICLE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_UNLOCK_ARTICLE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_SET_ARTICLE_QUANTITY.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_TAKEOVER_TABLE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_HANDOVER_TABLE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_VIEW_LASTDOCUMENT.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_REOPEN_LASTDOCUMENT.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_VIEW_DOCUMENTS.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_REOPEN_DOCUMENT.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_VIEW_ARCHIVE_DOCUMENTS.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_REOPEN_ARCHIVE_DOCUMENT.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_PRINT_0_ALLOWED.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_ACTIVATE_MONITORING.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_SUBTOTAL_REQUIRED.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_CANCEL_AFTER_SUBTOTAL_PROHIBITED.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_ALLOW_NEGATIVE_COUNT.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_ALLOW_NEGATIVE_OPEN_PRICE.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_DAYENDCLOSING_ALLOWED.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_TABLEINFO_SHOWALL.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_AUTOOPEN_TABLE_ON_BILLS.name(), true);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRolePermissions.WR_CLOSETABLES_ALL_ALLOWED.name(), true);
            // Report settings are value fields, so only the fields present in the form reach the
            // saved map.
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_WAITER_REPORTS.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_CURRENT.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_TODAY.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_YESTERDAY.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_DAY_BEFORE_YESTERDAY.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_WEEK.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_WEEK.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_MONTH.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_MONTH.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_SECONDTOLAST_MONTH.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_QUARTER.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_QUARTER.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_YEAR.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_YEAR.name(), false);
            transfer(parameters, waiterrole, ParameterDefinition.WaiterRoleReports.WR_REPORTS_DAYENDCLOSING.name(), false);
            // Every finance category is offered as a checkbox named WR_FINCAT_EXCLUDE_ followed by
            // its id. Each checked one adds its id to a comma-terminated list. For example,
            // checking ids 3 and 7 gives "3,7,".
            List<Map<String, Object>> availablefcat = servlet.getWebSession(request.getSession()).getFinanceCategories();
            StringBuilder excludeFcat = new StringBuilder();
            for (Map<String, Object> fcat : availablefcat) {
                // The category id is expected to be an Integer in the map returned by
                // getFinanceCategories.
                String id = "" + ((Integer) fcat.get("id")).intValue();
                if (parameters.get("WR_FINCAT_EXCLUDE_" + id) != null) {
                    excludeFcat.append(id + ",");
                }
            }
            // The exclusion key is added only when at least one category is checked. With none
            // checked, the key is absent rather than empty.
            if (!excludeFcat.toString().trim().equals("")) {
                waiterrole.put(ParameterDefinition.WaiterRolePermissions.WR_FINCAT_EXCLUDE.name(), excludeFcat.toString());
            }
            // The result of the save replaces the local map. A null or empty result is treated as
            // a failed save below.
            waiterrole = servlet.getWebSession(request.getSession()).saveWaiterRole(waiterrole);
            DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
            if (dv == null) {
                // just to be on the safe side
                dv = makeNewDetailView(servlet, request, 0);
            }
            // The list is reloaded before the selection is made, so the saved role (including a
            // newly created one) is in the items being searched.
            dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterRoles());
            if (waiterrole != null && !waiterrole.isEmpty()) {
                dv.setMessage("detail.save.okay");
                int i = 0;
                for (Map<String, Object> item : dv.getItems()) {
                    // The saved role's number is compared with each item's number, and the
                    // matching item becomes the current index for the form view.
                    if (waiterrole.get("number").equals(item.get("number"))) {
                        dv.setIdx(i);
                    }
                    i++;
                }
            } else {
                dv.setMessage("detail.save.notokay");
            }
            // These attributes make handleGetRequest take the show path in form view and ignore
            // any navigation command, so the saved role is displayed.
            request.setAttribute("action", "show");
            request.setAttribute("view", "form");
        }
        return handleGetRequest(servlet, language, translator, request);
    }

    /**
     * Copies one form field into the role map. For a flag, the value is "Y" when the key is
     * present with any value, even an empty one, and "N" when it is absent. For a value field, the
     * text is copied when present; when absent, the map is left untouched.
     */
    private void transfer(Map<String, String> parameters, Map<String, Object> profile, String key, boolean isBoolean) {
        if (parameters.get(key) != null) {
            if (isBoolean) {
                profile.put(key, "Y");
            } else {
                profile.put(key, parameters.get(key));
            }
        } else if (isBoolean) {
            profile.put(key, "N");
        }
    }
}
