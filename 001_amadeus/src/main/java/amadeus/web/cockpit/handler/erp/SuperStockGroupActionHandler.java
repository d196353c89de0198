/*
 * Serves the cockpit screens for super stock groups, the level above stock groups. A GET request
 * lists, searches, pages through, creates, deletes and checks them, and a POST request saves one.
 * Both methods work on one DetailView kept in the session under "detailview", which holds the
 * items, selected index, query and view mode. Unlike the stock group screen, the list has no
 * parent filter: every reload fetches all super groups and sets the parent to 0. A save reloads
 * the view and sets "show" and "form" as request attributes before handing over to
 * handleGetRequest, which then renders the saved record as a form.
 */
package amadeus.web.cockpit.handler.erp;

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
 * Handler für die Oberlagergruppen.
 */
public final class SuperStockGroupActionHandler implements ActionHandler {

   /**
    * One shared instance is returned by getInstance, and all per-user state is kept in the session
    * view rather than in fields.
    */
   private static ActionHandler instance = new SuperStockGroupActionHandler();

   private SuperStockGroupActionHandler() {
   }

   public static ActionHandler getInstance() {
      return instance;
   }

   @Override
   public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
      String action = request.getParameter("action");
      // The attribute set by handlePostRequest overrides the client's action, so a save is always
      // followed by the show branch.
      if (request.getAttribute("action") != null) {
         action = (String) request.getAttribute("action");
      }
      String view = null;
      String from = request.getParameter("from");

      // The session view is shared with other handlers. One whose id is not "superstockgroup" is
      // discarded and rebuilt below.
      DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
      if (dv != null && !"superstockgroup".equals(dv.getId())) {
         dv = null;
      }

      // A missing parent means 0, and non-numeric text throws NumberFormatException. The value is
      // only used when a new view is created.
      int parent = (request.getParameter("parent") != null ? Integer.valueOf(request.getParameter("parent")) : 0);

      // Check if we have to do a query
      String query = request.getParameter("q");
      if (query == null) { // without any query
         if (dv == null) {
            dv = new DetailView("erp", "stock", "superstockgroup", "superstockgroups", "stockgroup", parent, null);
            dv.addAllItems(servlet.getWebSession(request.getSession()).getSuperStockGroups());
            request.getSession().setAttribute("detailview", dv);
         } else { // reload the items of the detail view
            if ("show".equalsIgnoreCase(action)) {
               // Keeps the selected number across the reload. When the index lies past the end,
               // "0" is used; for example, 2 items with index 2 give "0".
               String nbr = (dv.getItems().size() > dv.getIdx() ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0");
               dv.addAllItems(servlet.getWebSession(request.getSession()).getSuperStockGroups());
               dv.setParent(0);
               // Restore the current index
               if (nbr != null && !"-1".equals(nbr)) {
                  int idx = 0;
                  for (Map<String, Object> item : dv.getItems()) {
                     if (nbr.equals(item.get("number")))
                        dv.setIdx(idx);
                     idx++;
                  }
               }
            }
         }
      } else { // with query
         if (dv == null) {
            dv = new DetailView("erp", "stock", "superstockgroup", "superstockgroups", "stockgroup", parent, null);
            request.getSession().setAttribute("detailview", dv);
         }
         // An empty or whitespace-only query reloads all super groups and clears the stored query.
         // Any other text is sent as "%text%" (q=box becomes "%box%") and stored.
         if (StringUtils.trimToNull(query) == null) {
            dv.addAllItems(servlet.getWebSession(request.getSession()).getSuperStockGroups());
            dv.setQuery("");
         } else {
            dv.addAllItems(servlet.getWebSession(request.getSession()).getSuperStockGroups("%" + query + "%"));
            dv.setQuery(query);
         }
         request.getSession().setAttribute("detailview", dv);
      }

      dv.getViewMode();
      // SHOW
      if ("show".equalsIgnoreCase(action)) {
         dv.setFrom(from);
         // Get view mode
         view = request.getParameter("view");
         // The view attribute beats the parameter, and anything other than "form" or "grid" means
         // icon mode.
         if (request.getAttribute("view") != null) {
            view = (String) request.getAttribute("view");
         }
         if ("form".equals(view)) {
            dv.setViewMode(DetailView.ViewMode.form);
         } else if ("grid".equals(view)) {
            dv.setViewMode(DetailView.ViewMode.grid);
         } else {
            dv.setViewMode(DetailView.ViewMode.icon);
         }

         String nbr = request.getParameter("id");
         String command = request.getParameter("command");
         // A given id is used before any paging command, and with duplicate numbers the last match
         // wins. Paging commands are skipped after a save, when action arrived as an attribute.
         if (nbr != null) {
            int i = 0;
            for (Map<String, Object> item : dv.getItems()) {
               if (nbr.equals(item.get("number")))
                  dv.setIdx(i);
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

         // app falls back to "erp" and is wrapped into the "masterdata" section.
         String app = (request.getParameter("app") != null ? request.getParameter("app") : "erp");

         return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
         // NEW
      } else if ("new".equalsIgnoreCase(action)) {
         // Appends a new unsaved super group, selects it and opens the form. It is stored only
         // when a POST saves it.
         dv.addItem(servlet.getWebSession(request.getSession()).makeNewSuperStockGroup());
         dv.setIdx(dv.getItems().size() - 1);
         dv.setViewMode(DetailView.ViewMode.form);
         String detailview = dv.toHtml(servlet, request, language, translator);
         String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
         String app = (request.getParameter("app") != null ? request.getParameter("app") : "erp");
         return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
         // DELETE
      } else if ("delete".equalsIgnoreCase(action)) {
         // Without a valid numeric id, nbr stays -1 and the last item, the one added by "new", is
         // removed from the view instead of deleting a record. With an id, the delete result picks
         // the message key and the full list is reloaded.
         int nbr = -1;
         try {
            nbr = Integer.valueOf(request.getParameter("id"));
         } catch (NumberFormatException | NullPointerException e) {
         }
         if (nbr > -1) {
            if (servlet.getWebSession(request.getSession()).deleteSuperStockGroup(nbr)) {
               dv.setMessage("detail.delete.okay");
            } else {
               dv.setMessage("detail.delete.notokay");
            }
            dv.addAllItems(servlet.getWebSession(request.getSession()).getSuperStockGroups());
            dv.setParent(0);
         } else {
            dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
         }
         dv.setViewMode(DetailView.ViewMode.icon);
         String detailview = dv.toHtml(servlet, request, language, translator);
         String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
         String app = (request.getParameter("app") != null ? request.getParameter("app") : "erp");
         return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
      } else if ("checknumber".equalsIgnoreCase(action)) {
         int id = Integer.valueOf(request.getParameter("id"));
         // When the proposed number differs from the requested one (for example, 5 asked and 6
         // proposed), the translated message with 6 is returned; otherwise "okay".
         int proposedNumber = servlet.getWebSession(request.getSession()).isSuperStockGroupNumberAvailable(id);
         if (proposedNumber != id) {
            return translator.trl("superstockgroup.number.notavailable", proposedNumber);
         }
         return "okay";
      } else if ("checkname".equalsIgnoreCase(action)) {
         String id = request.getParameter("id");
         // id holds the name being checked. The selected item's number, as an int, is passed
         // together with it.
         if (!servlet.getWebSession(request.getSession()).isSuperStockGroupNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
            return translator.trl("superstockgroup.name.notavailable");
         }
         return "okay";
      } else if ("setidx".equalsIgnoreCase(action)) {
         // Sets the index to the item numbered id, leaving it unchanged when none matches.
         String id = request.getParameter("id");
         int i = 0;
         for (Map<String, Object> item : dv.getItems()) {
            if (id.equals(item.get("number")))
               dv.setIdx(i);
            i++;
         }
         return "okay";
      } else if ("getidx".equalsIgnoreCase(action)) {
         // An empty list answers "0"; otherwise the reply is the selected item's number.
         if (dv.getItems().isEmpty())
            return "0";
         return (String) dv.getItems().get(dv.getIdx()).get("number");
      } else if ("deleteimage".equalsIgnoreCase(action)) {
         // Sets image to "-1" and copies the number into oldnbr before saving the selected item.
         // "1" is returned only when the saved map is non-empty and has no image.
         dv.getItems().get(dv.getIdx()).put("image", "-1");
         dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
         Map<String, Object> result = servlet.getWebSession(request.getSession()).saveSuperStockGroup(dv.getItems().get(dv.getIdx()));
         if (result != null && !result.isEmpty() && result.get("image") == null) {
            return "1";
         } else {
            return "0";
         }
      } else if ("showimage".equalsIgnoreCase(action)) {
         int id = Integer.valueOf(request.getParameter("id"));
         String image = (String) servlet.getWebSession(request.getSession()).getSuperStockGroup(id).get("image");
         // A PNG data URI is returned as "<png>" plus its base64 part, and any other stored value
         // yields "".
         if (image != null && image.startsWith("data:image/png;base64,")) {
            image = image.substring("data:image/png;base64,".length());
            return "<png>" + image;
         } else {
            return "";
         }
      }

      // Actions not matched above yield an empty response.
      return "";
   }

   @Override
   public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
      // Without a "save" field nothing is stored, and the request is simply rendered as a GET.
      if (parameters.get("save") != null) {
         Map<String, Object> map = new HashMap<>();
         map.put("oldnbr", parameters.get("oldnbr"));
         map.put("number", parameters.get("number"));
         map.put("name", parameters.get("name"));
         map.put("description", parameters.get("description"));
         // Any non-empty active value counts as "true". image is copied only when present in the
         // form.
         map.put("active", (parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false"));
         if (parameters.get("image") != null)
            map.put("image", parameters.get("image"));

         // A null or empty result from the save is reported as "detail.save.notokay".
         map = servlet.getWebSession(request.getSession()).saveSuperStockGroup(map);
         // Relies on a view left in the session by an earlier GET, and reloads it without a parent
         // filter.
         DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
         dv.addAllItems(servlet.getWebSession(request.getSession()).getSuperStockGroups());
         if (map != null && !map.isEmpty()) {
            dv.setMessage("detail.save.okay");
            int i = 0;
            for (Map<String, Object> item : dv.getItems()) {
               // Selects the saved record by its returned number, which can differ from the
               // submitted oldnbr.
               if (map.get("number").equals(item.get("number")))
                  dv.setIdx(i);
               i++;
            }
         } else {
            dv.setMessage("detail.save.notokay");
         }
         // These attributes make the GET path show the saved group in form view and skip any
         // paging command.
         request.setAttribute("action", "show");
         request.setAttribute("view", "form");
      }
      return handleGetRequest(servlet, language, translator, request);
   }

}
