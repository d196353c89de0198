/*
 * Serves the cockpit's management screen for operations profiles as a stateless singleton that
 * keeps its working state in a session-scoped DetailView stored under the "detailview" attribute.
 * GET requests pick an action from the request (a request attribute wins over the parameter), make
 * sure a matching view exists, then either render HTML plus its controller script through
 * servlet.wrap or answer a small AJAX query with a plain string. POST requests with "save" collect
 * the form fields into a profile map, persist it through the web session, reload and reselect it
 * in the view, and then hand over to the GET path with action "show" and view "form" forced
 * through request attributes. Every read and write of profile data goes through
 * servlet.getWebSession(...), so the view's item list is a cached copy that each action reloads
 * when it needs current data.
 */
package amadeus.web.cockpit.handler.pos.management;

import amadeus.branch.ParameterDefinition;
import amadeus.branch.documents.types.DocumentType;
import amadeus.common.DomainObjectOverview;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class OperationsProfileActionHandler implements ActionHandler {
    
    /**
     * Shared single instance; the handler keeps no per-request fields, so all per-user state lives
     * in the HTTP session's detail view.
     */
    private static ActionHandler instance = new OperationsProfileActionHandler();
    
    /**
     * Private so that getInstance is the only way to obtain the handler.
     */
    private OperationsProfileActionHandler() {}
    
    public static ActionHandler getInstance() {
        
        return instance;
        
    }
    
    /**
     * Dispatches on the action name and returns either a full wrapped page (show, new, delete) or
     * a short response body for AJAX calls; any unknown or missing action yields an empty string.
     */
    @Override
    public final String handleGetRequest(final AmadeusCockpit servlet,
                                         final Language language,
                                         final Translator translator,
                                         final HttpServletRequest request) {
        
        String action = request.getParameter("action");
        // A request attribute overrides the "action" parameter; handlePostRequest sets it to
        // "show" after a save so the same request renders the saved profile.
        if (request.getAttribute("action") != null) {
            
            action = (String) request.getAttribute("action");
            
        }
        
        final String from = request.getParameter("from");
        // The session holds one detail view shared by several screens, so a view built for another
        // screen (id other than "operationsprofile") is dropped and rebuilt below rather than
        // reused.
        DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
        if (dv != null && !"operationsprofile".equals(dv.getId())) {
            
            dv = null;
            
        }
        
        // Parent defaults to 0 when the parameter is absent or empty; a non-numeric value makes
        // Integer.valueOf throw.
        final int parent = request.getParameter("parent") != null &&
                           !request.getParameter("parent").isEmpty() ?
                           Integer.valueOf(request.getParameter("parent")) : 0;
        final String query = request.getParameter("q");
        // Without a search query, an existing view is only refreshed on "show"; with a query (even
        // blank) the item list is always reloaded and the session attribute rewritten.
        if (query == null) {
            
            if (dv == null) {
                
                dv = makeNewDetailView(servlet,
                                       request,
                                       parent);
                
            } else if ("show".equalsIgnoreCase(action)) {
                
                // Remembers the number of the currently selected profile before reloading, so the
                // selection can be restored by number after the list changes; an index past the
                // end falls back to "0".
                final String nbr = dv.getItems().size() > dv.getIdx() ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
                dv.addAllItems(servlet.getWebSession(request.getSession()).getOperationsProfiles());
                // Reloading the full list resets the parent filter to 0.
                dv.setParent(0);
                // Restores the selection by scanning for the remembered number; if several items
                // share it, the last match wins because the loop does not stop early.
                if (nbr != null && !"-1".equals(nbr)) {
                    
                    int idx = 0;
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
                
                dv = makeNewDetailView(servlet,
                                       request,
                                       parent);
                
            }
            // A query of only whitespace counts as no query: the full list is loaded and the
            // stored query cleared.
            if (StringUtils.trimToNull(query) == null) {
                
                dv.addAllItems(servlet.getWebSession(request.getSession()).getOperationsProfiles());
                dv.setQuery("");
                
            } else {
                
                // The search text is wrapped in percent signs before lookup, e.g. "bar" is passed
                // as "%bar%".
                dv.addAllItems(servlet.getWebSession(request.getSession()).getOperationsProfiles("%" + query + "%"));
                dv.setQuery(query);
                
            }
            request.getSession().setAttribute("detailview",
                                              dv);
            
        }
        dv.getViewMode();
        
        // Show: choose the view mode, move the selection, then render the view and its controller
        // script into the management page.
        if ("show".equalsIgnoreCase(action)) {
            
            dv.setFrom(from);
            String viewName = request.getParameter("view");
            // As with the action, a "view" request attribute (set after a save) takes precedence
            // over the parameter.
            if (request.getAttribute("view") != null) {
                
                viewName = (String) request.getAttribute("view");
                
            }
            // Form mode is only used when there is at least one item to show; a "form" request on
            // an empty list falls through to icon mode, which is also the default for any other
            // value.
            if (("form".equals(viewName) &&
                dv.getItems() != null && !dv.getItems().isEmpty())) {
                
                dv.setViewMode(DetailView.ViewMode.form);
                
            } else if ("grid".equals(viewName)) {
                
                dv.setViewMode(DetailView.ViewMode.grid);
                
            } else {
                
                dv.setViewMode(DetailView.ViewMode.icon);
                
            }
            final String nbr = request.getParameter("id");
            final String command = request.getParameter("command");
            // An explicit id takes precedence over a navigation command; matching is by the item's
            // "number" string, and an unknown id leaves the selection unchanged.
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
            final String detailview = dv.toHtml(servlet,
                                                request,
                                                language,
                                                translator);
            final String detailviewcontroller = dv.toJavascript(servlet,
                                                                request,
                                                                language,
                                                                translator);
            
            // The application name for the wrapped page defaults to "pos".
            final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            
            return servlet.wrap(request,
                                app,
                                "management",
                                language,
                                translator,
                                detailview,
                                detailviewcontroller);
            
        } else if ("new".equalsIgnoreCase(action)) {
            
            // New: appends a fresh, not yet saved profile at the end of the list and selects it in
            // form mode; it lives only in the session view until a save.
            dv.addItem(servlet.getWebSession(request.getSession()).makeNewOperationsProfile());
            dv.setIdx(dv.getItems().size() - 1);
            dv.setViewMode(DetailView.ViewMode.form);
            final String detailview = dv.toHtml(servlet,
                                                request,
                                                language,
                                                translator);
            final String detailviewcontroller = dv.toJavascript(servlet,
                                                                request,
                                                                language,
                                                                translator);
            
            final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            
            return servlet.wrap(request,
                                app,
                                "management",
                                language,
                                translator,
                                detailview,
                                detailviewcontroller);
            
        } else if ("delete".equalsIgnoreCase(action)) {
            
            // Stays -1 when the id is missing or not a number, which sends the request to the
            // branch that discards the unsaved entry.
            int nbr = -1;
            try {
                
                nbr = Integer.valueOf(request.getParameter("id"));
                
            } catch (final NumberFormatException | NullPointerException e1) {}
            
            // With a valid id the profile is deleted through the web session, the outcome is
            // recorded as a message key, and the list is reloaded.
            if (nbr > -1) {
                
                if (servlet.getWebSession(request.getSession()).deleteOperationsProfile(nbr)) {
                    
                    dv.setMessage("detail.delete.okay");
                    
                } else {
                    
                    dv.setMessage("detail.delete.notokay");
                    
                }
                dv.addAllItems(servlet.getWebSession(request.getSession()).getOperationsProfiles());
                dv.setParent(0);
                
            } else {
                
                // Without a usable id, the last list item is removed, which is where the "new"
                // action appends an unsaved profile.
                dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
                
            }
            // The view switches to icon mode unless the message is a substring of
            // "detail.delete.notokay", so after a failed deletion the current view mode is kept.
            if (!"detail.delete.notokay".contains(dv.getMessage())) {
                
                dv.setViewMode(DetailView.ViewMode.icon);
                
            }
            final String detailview = dv.toHtml(servlet,
                                                request,
                                                language,
                                                translator);
            final String detailviewcontroller = dv.toJavascript(servlet,
                                                                request,
                                                                language,
                                                                translator);
            
            final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
            
            return servlet.wrap(request,
                                app,
                                "management",
                                language,
                                translator,
                                detailview,
                                detailviewcontroller);
            
        } else if ("checknumber".equalsIgnoreCase(action)) {
            
            // Checknumber: the web session returns the number it would accept; if that differs
            // from the requested one, the requested number is taken and the alternative is
            // offered, e.g. id 5 with a result of 7 produces the translated notice with 7.
            final int id = Integer.valueOf(request.getParameter("id"));
            final int proposedNumber = servlet.getWebSession(request.getSession()).isOperationsProfileNumberAvailable(id);
            if (proposedNumber != id) {
                
                return translator.trl("waiterrole.number.notavailable",
                                      proposedNumber);
                
            } else {
                
                return "okay";
                
            }
            
        } else if ("checkname".equalsIgnoreCase(action)) {
            
            // Checkname: the name is checked together with the number of the currently selected
            // item, whose "number" value must hold an integer string.
            final String id = request.getParameter("id");
            if (!servlet.getWebSession(request.getSession()).isOperationsProfileNameAvailable(id,
                                                                                              Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
                
                return translator.trl("waiterrole.name.notavailable");
                
            } else {
                
                return "okay";
                
            }
            
        } else if ("setidx".equalsIgnoreCase(action)) {
            
            // Setidx moves the selection to the item whose number equals the id, without
            // rendering; the last match wins and an unknown id leaves the index unchanged.
            final String id = request.getParameter("id");
            int i = 0;
            for (final Map<String, Object> item : dv.getItems()) {
                
                if (id.equals(item.get("number"))) {
                    
                    dv.setIdx(i);
                    
                }
                i++;
                
            }
            return "okay";
            
        } else if ("getidx".equalsIgnoreCase(action)) {
            
            // Getidx answers with the selected profile's number, or "0" when the list is empty.
            if (dv.getItems().isEmpty()) {
                
                return "0";
                
            } else {
                
                return (String) dv.getItems().get(dv.getIdx()).get("number");
                
            }
            
        } else if ("deleteimage".equalsIgnoreCase(action)) {
            
            // Deleteimage marks the image as removed with "-1" and sets "oldnbr" to the current
            // number before saving the selected item directly.
            dv.getItems().get(dv.getIdx()).put("image",
                                               "-1");
            dv.getItems().get(dv.getIdx()).put("oldnbr",
                                               dv.getItems().get(dv.getIdx()).get("number"));
            
            final Map<String, Object> result = servlet.getWebSession(request.getSession()).saveOperationsProfile(dv.getItems().get(dv.getIdx()));
            // Returns "1" only when the save produced a non-empty result whose "image" entry is
            // null, and "0" in every other case.
            if (result != null && !result.isEmpty() && result.get("image") == null) {
                
                return "1";
                
            } else {
                
                return "0";
                
            }
            
        } else if ("showimage".equalsIgnoreCase(action)) {
            
            // Showimage looks the profile up by number in the web session rather than in the
            // cached view list.
            final int id = Integer.valueOf(request.getParameter("id"));
            
            String image = (String) servlet.getWebSession(request.getSession()).getOperationsProfile(id).get("image");
            // Only PNG data URIs are served: the prefix is stripped and the base64 payload is
            // returned behind a "<png>" marker; any other or missing image gives an empty string.
            if (image != null && image.startsWith("data:image/png;base64,")) {
                
                image = image.substring("data:image/png;base64,".length());
                return "<png>" + image;
                
            } else {
                
                return "";
                
            }
            
        } else {
            
            return "";
            
        }
        
    }
    
    /**
     * Builds a detail view for the operations profile screen, loads all profiles, and attaches
     * every lookup list the form needs as named parameters, then stores the view in the session
     * and returns it.
     */
    private DetailView makeNewDetailView(final AmadeusCockpit servlet,
                                         final HttpServletRequest request,
                                         final int parent) {
        
        final DetailView dv = new DetailView("pos",
                                             "management",
                                             "operationsprofile",
                                             "operationsprofiles",
                                             parent,
                                             null);
        dv.addAllItems(servlet.getWebSession(request.getSession()).getOperationsProfiles());
        // The parameter keys below are the names the rendered form uses to reach its choice lists;
        // each list is read from the web session at build time and is not refreshed by the actions
        // above.
        dv.addParam("sites",
                    servlet.getWebSession(request.getSession()).getSites());
        // MEC codes are requested with -1.
        dv.addParam("mecs",
                    servlet.getWebSession(request.getSession()).getMecCodes(-1));
        dv.addParam("menucards",
                    servlet.getWebSession(request.getSession()).getMenuCards());
        dv.addParam("pricelevels",
                    servlet.getWebSession(request.getSession()).getPriceLevelNames());
        dv.addParam("floatingguestchecknumbers",
                    servlet.getWebSession(request.getSession()).getFloatingGuestCheckNumbers());
        dv.addParam("waiters",
                    servlet.getWebSession(request.getSession()).getWaiters());
        dv.addParam("vats",
                    servlet.getWebSession(request.getSession()).getVats());
        // PLU lists are attached sorted by name in ascending order.
        dv.addParam("plulists",
                    servlet.getWebSession(request.getSession()).getPluListOverview().sort(DomainObjectOverview.SortCategory.NAME,
                                                                                          DomainObjectOverview.SortOrder.ASC));
        dv.addParam("drinkdispensers",
                    servlet.getWebSession(request.getSession()).getDrinkDispensers());
        // Each document type gets two lists, real documents under "doc.*" and virtual ones under
        // "vdoc.*".
        dv.addParam("doc.bon",
                    servlet.getWebSession(request.getSession()).getDocuments(DocumentType.BON));
        dv.addParam("vdoc.bon",
                    servlet.getWebSession(request.getSession()).getVirtualDocuments(DocumentType.BON));
        dv.addParam("doc.bill",
                    servlet.getWebSession(request.getSession()).getDocuments(DocumentType.BILL));
        dv.addParam("vdoc.bill",
                    servlet.getWebSession(request.getSession()).getVirtualDocuments(DocumentType.BILL));
        dv.addParam("doc.report",
                    servlet.getWebSession(request.getSession()).getDocuments(DocumentType.REPORT));
        dv.addParam("vdoc.report",
                    servlet.getWebSession(request.getSession()).getVirtualDocuments(DocumentType.REPORT));
        dv.addParam("printers",
                    servlet.getWebSession(request.getSession()).getPrinters());
        // Stored immediately so later requests from this session reuse the same view, including
        // its lookup lists.
        request.getSession().setAttribute("detailview",
                                          dv);
        return dv;
        
    }
    
    /**
     * Only a request carrying "save" changes data; in every case the response is produced by
     * handleGetRequest on the same request.
     */
    @Override
    public final String handlePostRequest(final AmadeusCockpit servlet,
                                          final Language language,
                                          final Translator translator,
                                          final HttpServletRequest request,
                                          final Map<String, String> parameters) {
        
        if (parameters.get("save") != null) {
            
            // The profile map uses the same string keys as the stored items; "oldnbr" carries the
            // number before editing alongside the possibly changed "number".
            Map<String, Object> profile = new HashMap<>();
            profile.put("oldnbr",
                        parameters.get("oldnbr"));
            profile.put("number",
                        parameters.get("number"));
            profile.put("name",
                        parameters.get("name"));
            profile.put("description",
                        parameters.get("description"));
            // Active becomes the string "true" whenever the field is present and non-empty, and
            // "false" otherwise, including when it is missing.
            profile.put("active",
                        parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
            // The image is only included when submitted, so a save without an image field leaves
            // that key out of the map.
            if (parameters.get("image") != null) {
                
                profile.put("image",
                            parameters.get("image"));
                
            }
            
            // Common Stuff
            transfer(parameters,
                     profile,
                     ParameterDefinition.CommonStuff.SITE.name(),
                     false);
            transfer(parameters,
                     profile,
                     ParameterDefinition.CommonStuff.MENUCARD.name(),
                     false);
            // The boolean flag marks checkbox-style settings, which are stored as "Y" or "N" even
            // when the form omits them; other settings are only copied when present.
            transfer(parameters,
                     profile,
                     ParameterDefinition.CommonStuff.USE_MENUCARD_ONLY.name(),
                     true);
            transfer(parameters,
                     profile,
                     ParameterDefinition.CommonStuff.ASK_SITE_MANDATORY.name(),
                     false);
            transfer(parameters,
                     profile,
                     ParameterDefinition.CommonStuff.PRICELEVEL.name(),
                     false);
            transfer(parameters,
                     profile,
                     ParameterDefinition.CommonStuff.FLOATINGGUESTCHECK.name(),
                     false);
            transfer(parameters,
                     profile,
                     ParameterDefinition.CommonStuff.PLU_LISTS.name(),
                     false);
            // Allowed sites are grouped with the common settings here but come from the override
            // settings definition.
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileOverrideSettings.OP_ALLOWED_SITES.name(),
                     false);
            transfer(parameters,
                     profile,
                     ParameterDefinition.CommonStuff.SELLER_MEC.name(),
                     false);
            transfer(parameters,
                     profile,
                     ParameterDefinition.CommonStuff.TENDER_FACTOR.name(),
                     false);
            
            // Table Management
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileTable.TABLE_INPUT_ALLOWED.name(),
                     true);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileTable.TABLE_INPUT_REQUIRED.name(),
                     true);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileTable.PROTECTED_STATION.name(),
                     true);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileTable.USE_WAITERS_OWN_TABLE.name(),
                     true);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileTable.OVERLAPPING_CHARGING.name(),
                     true);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileTable.TABLE_OVERRIDE.name(),
                     true);
            
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileTable.GUESTNUMBERS_TABLE.name(),
                     true);
            
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileTable.PAGERNUMBER_TABLE.name(),
                     true);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileTable.PAGERNUMBER_UNIQUE.name(),
                     true);
            
            // Drink Dispenser
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileDDSettings.IS_DRINKDISPENSER_ACTIVE.name(),
                     true);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileDDSettings.TAPSTER.name(),
                     false);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileDDSettings.DD_DEFAULT_WAITER.name(),
                     false);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileDDSettings.ACTIVE_DD.name(),
                     false);
            
            // Documents
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP.name(),
                     false);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name(),
                     false);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON.name(),
                     false);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON_DD_ONLY.name(),
                     true);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileDocumentSettings.PRINT_COPIE_AFTER_ORG.name(),
                     true);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileDocumentSettings.JOURNAL_BON.name(),
                     false);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileDocumentSettings.CREDIT_BILL.name(),
                     false);
            
            // slip printing
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfilePrintSettings.PRINT_SLIPS.name(),
                     true);
            
            // Monitoring
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_ACTIVE.name(),
                     true);
            transfer(parameters,
                     profile,
                     ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_AND_PRINT.name(),
                     true);
            // The returned map replaces the submitted one; a null or empty result is treated as a
            // failed save below.
            profile = servlet.getWebSession(request.getSession()).saveOperationsProfile(profile);
            DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
            // If the session has no view yet, one is built with parent 0 so the save result can
            // still be shown.
            if (dv == null) {
                
                dv = makeNewDetailView(servlet,
                                       request,
                                       0);
                
            }
            // The list is reloaded after saving so a newly created or renumbered profile appears
            // in the view.
            dv.addAllItems(servlet.getWebSession(request.getSession()).getOperationsProfiles());
            if (profile != null && !profile.isEmpty()) {
                
                dv.setMessage("detail.save.okay");
                // Selects the saved profile by its returned number; the last matching item wins.
                int i = 0;
                for (final Map<String, Object> item : dv.getItems()) {
                    
                    if (profile.get("number").equals(item.get("number"))) {
                        
                        dv.setIdx(i);
                        
                    }
                    i++;
                    
                }
                
            } else {
                
                dv.setMessage("detail.save.notokay");
                
            }
            // These attributes make the following handleGetRequest call render the saved profile
            // in form view, overriding the request's own "action" and "view" parameters.
            request.setAttribute("action",
                                 "show");
            request.setAttribute("view",
                                 "form");
            
        }
        return handleGetRequest(servlet,
                                language,
                                translator,
                                request);
        
    }
    
    /**
     * Copies one setting from the submitted parameters into the profile map under the same key;
     * for a boolean setting, presence of the parameter alone means "Y", whatever its value.
     */
    private void transfer(final Map<String, String> parameters,
                          final Map<String, Object> profile,
                          final String key,
                          final boolean isBoolean) {
        
        if (parameters.get(key) != null) {
            
            if (isBoolean) {
                
                profile.put(key,
                            "Y");
                
            } else {
                
                profile.put(key,
                            parameters.get(key));
                
            }
            
        } else {
            
            // An absent boolean is written as "N" so that an unchecked box clears the stored
            // setting, while an absent non-boolean key is left out of the map.
            if (isBoolean) {
                
                profile.put(key,
                            "N");
                
            }
            
        }
        
    }
    
}
