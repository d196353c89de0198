/*
 * Serves the cockpit screens for stock groups: a GET request lists, filters, pages through,
 * creates, deletes and checks groups, and a POST request saves one. Both methods share a single
 * DetailView kept in the HTTP session under "detailview", which holds the loaded items, the
 * selected index, the parent filter, the query and the view mode. handlePostRequest saves the
 * record, reloads the view, stores "show" and "form" as request attributes and then calls
 * handleGetRequest. Those attributes take precedence over the request parameters, so after a save
 * the form is rendered for the saved group.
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
 * Handler für die Lagergruppen.
 */
public final class StockGroupActionHandler implements ActionHandler {

   /**
    * One shared instance is returned by getInstance. The handler has no per-request fields, and
    * all per-user state lives in the session view.
    */
   private static ActionHandler instance = new StockGroupActionHandler();

   private StockGroupActionHandler() {
   }

   public static ActionHandler getInstance() {
      return instance;
   }

   @Override
   public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
      // A request attribute overrides the parameter. handlePostRequest sets it to "show" before
      // delegating here, so after a save the show branch runs whatever the client sent.
      String action = request.getParameter("action");
      if (request.getAttribute("action") != null) {
         action = (String) request.getAttribute("action");
      }
      String view = null;
      String from = request.getParameter("from");

      // The session holds a single DetailView that other handlers also use. A view built for
      // another entity (id other than "stockgroup") is dropped and rebuilt below.
      DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
      if (dv != null && !"stockgroup".equals(dv.getId())) {
         dv = null;
      }

      // A missing parent means 0, while a non-numeric value throws NumberFormatException.
      int parent = (request.getParameter("parent") != null ? Integer.valueOf(request.getParameter("parent")) : 0);

      // Check if we have to do a query
      String query = request.getParameter("q");
      if (query == null) { // without any query
         if (dv == null) {
            dv = new DetailView("erp", "stock", "stockgroup", "stockgroups", "stockarticle", parent, "superstockgroup");
            dv.addAllItems(servlet.getWebSession(request.getSession()).getStockGroups(parent));
            dv.addParam("superstockgroups", servlet.getWebSession(request.getSession()).getSuperStockGroups());
            request.getSession().setAttribute("detailview", dv);
         } else { // reload the items of the detail view
            if ("show".equalsIgnoreCase(action)) {
               // Remembers the selected item's number before reloading. When the index is past the
               // end, "0" is used instead; for example, with 3 items and index 3 the value is "0".
               String nbr = (dv.getItems().size() > dv.getIdx() ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0");
               dv.addAllItems(servlet.getWebSession(request.getSession()).getStockGroups(parent));
               dv.setParent(parent);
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
            dv = new DetailView("erp", "stock", "stockgroup", "stockgroups", "stockarticle", parent, "superstockgroup");
            dv.addParam("superstockgroups", servlet.getWebSession(request.getSession()).getSuperStockGroups());
            request.getSession().setAttribute("detailview", dv);
         }
         // A blank or whitespace-only query clears the filter and reloads the groups under the
         // view's stored parent. Otherwise the text is wrapped in percent signs (q=tool is passed
         // as "%tool%") and kept as the view's query.
         if (StringUtils.trimToNull(query) == null) {
            dv.addAllItems(servlet.getWebSession(request.getSession()).getStockGroups(dv.getParent()));
            dv.setQuery("");
         } else {
            dv.addAllItems(servlet.getWebSession(request.getSession()).getStockGroups("%" + query + "%", dv.getParent()));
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
         // An explicit id takes precedence over a navigation command. The loop does not stop at
         // the first match, so with duplicate numbers the last one is selected. Commands are
         // ignored when the action came from a request attribute, that is after a save, so the
         // saved item stays selected.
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

         // app defaults to "erp" and is passed to wrap with the "stock" section and the rendered
         // HTML and script.
         String app = (request.getParameter("app") != null ? request.getParameter("app") : "erp");

         return servlet.wrap(request, app, "stock", language, translator, detailview, detailviewcontroller);
         // NEW
      } else if ("new".equalsIgnoreCase(action)) {
         // The new group is appended, selected and opened as a form. It exists only in the view
         // until a POST saves it.
         dv.addItem(servlet.getWebSession(request.getSession()).makeNewStockGroup());
         dv.setIdx(dv.getItems().size() - 1);
         dv.setViewMode(DetailView.ViewMode.form);
         String detailview = dv.toHtml(servlet, request, language, translator);
         String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
         String app = (request.getParameter("app") != null ? request.getParameter("app") : "erp");
         return servlet.wrap(request, app, "stock", language, translator, detailview, detailviewcontroller);
         // DELETE
      } else if ("delete".equalsIgnoreCase(action)) {
         // A missing or non-numeric id leaves nbr at -1. In that case nothing is deleted and the
         // view's last item, the one appended by "new", is removed. Otherwise the record is
         // deleted, the outcome is stored as a message key and the list is reloaded.
         int nbr = -1;
         try {
            nbr = Integer.valueOf(request.getParameter("id"));
         } catch (NumberFormatException | NullPointerException e) {
         }
         if (nbr > -1) {
            if (servlet.getWebSession(request.getSession()).deleteStockGroup(nbr)) {
               dv.setMessage("detail.delete.okay");
            } else {
               dv.setMessage("detail.delete.notokay");
            }
            dv.addAllItems(servlet.getWebSession(request.getSession()).getStockGroups(dv.getParent()));
         } else {
            dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
         }
         dv.setViewMode(DetailView.ViewMode.icon);
         String detailview = dv.toHtml(servlet, request, language, translator);
         String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
         String app = (request.getParameter("app") != null ? request.getParameter("app") : "erp");
         return servlet.wrap(request, app, "stock", language, translator, detailview, detailviewcontroller);
      } else if ("checknumber".equalsIgnoreCase(action)) {
         int id = Integer.valueOf(request.getParameter("id"));
         // The session returns a proposed number. When it differs from the one asked for (for
         // example, 12 asked and 13 returned), the reply is the translated message carrying 13;
         // otherwise it is "okay".
         int proposedNumber = servlet.getWebSession(request.getSession()).isStockGroupNumberAvailable(id);
         if (proposedNumber != id) {
            return translator.trl("stockgroup.number.notavailable", proposedNumber);
         }
         return "okay";
      } else if ("checkname".equalsIgnoreCase(action)) {
         String id = request.getParameter("id");
         // Here id carries the name to check. The selected item's number, parsed as an int, is
         // passed along with it.
         if (!servlet.getWebSession(request.getSession()).isStockGroupNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
            return translator.trl("stockgroup.name.notavailable");
         }
         return "okay";
      } else if ("setidx".equalsIgnoreCase(action)) {
         // Selects the item whose number equals id. Without a match the index stays as it was, and
         // the reply is always "okay".
         String id = request.getParameter("id");
         int i = 0;
         for (Map<String, Object> item : dv.getItems()) {
            if (id.equals(item.get("number")))
               dv.setIdx(i);
            i++;
         }
         return "okay";
      } else if ("getidx".equalsIgnoreCase(action)) {
         // Returns the selected item's number, or "0" when the list is empty.
         if (dv.getItems().isEmpty())
            return "0";
         return (String) dv.getItems().get(dv.getIdx()).get("number");
      } else if ("deleteimage".equalsIgnoreCase(action)) {
         // Sets image to "-1" and oldnbr to the current number, then saves the selected item. The
         // reply is "1" only when the save returns a non-empty map without an image entry, and "0"
         // otherwise.
         dv.getItems().get(dv.getIdx()).put("image", "-1");
         dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
         Map<String, Object> result = servlet.getWebSession(request.getSession()).saveStockGroup(dv.getItems().get(dv.getIdx()));
         if (result != null && !result.isEmpty() && result.get("image") == null) {
            return "1";
         } else {
            return "0";
         }
      } else if ("showimage".equalsIgnoreCase(action)) {
         int id = Integer.valueOf(request.getParameter("id"));
         String image = (String) servlet.getWebSession(request.getSession()).getStockGroup(id).get("image");
         // Only an image stored as a PNG data URI is returned. Its prefix is replaced by "<png>",
         // so the reply is "<png>" followed by the base64 text; any other value gives an empty
         // reply.
         if (image != null && image.startsWith("data:image/png;base64,")) {
            image = image.substring("data:image/png;base64,".length());
            return "<png>" + image;
         } else {
            return "";
         }
      }

      // An unknown or missing action gives an empty response.
      return "";
   }

   @Override
   public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
      // Only a form carrying "save" is stored. Every POST still ends by rendering through
      // handleGetRequest.
      if (parameters.get("save") != null) {
         Map<String, Object> map = new HashMap<>();
         map.put("oldnbr", parameters.get("oldnbr"));
         map.put("number", parameters.get("number"));
         map.put("name", parameters.get("name"));
         map.put("superstockgroup", parameters.get("superstockgroup"));
         map.put("description", parameters.get("description"));
         // active becomes "true" for any non-empty value and "false" when absent or empty. image
         // is added only when sent, so a save without it carries no image key.
         map.put("active", (parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false"));
         if (parameters.get("image") != null)
            map.put("image", parameters.get("image"));

         // The save's result replaces map, and a null or empty result counts as a failed save
         // below.
         map = servlet.getWebSession(request.getSession()).saveStockGroup(map);

         // Set the active parent id
         int parent;
         try {
            // A missing parent also lands in the catch, because Integer.valueOf(null) throws
            // NumberFormatException, so it becomes 0.
            parent = Integer.valueOf(request.getParameter("parent"));
         } catch (NumberFormatException exc) {
            parent = 0;
         }
         // Expects a view already placed in the session by an earlier GET.
         DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
         dv.setParent(parent);
         dv.addAllItems(servlet.getWebSession(request.getSession()).getStockGroups(dv.getParent()));
         if (map != null && !map.isEmpty()) {
            dv.setMessage("detail.save.okay");
            int i = 0;
            for (Map<String, Object> item : dv.getItems()) {
               // Reselects the saved group by the number the save returned, which can differ from
               // oldnbr.
               if (map.get("number").equals(item.get("number")))
                  dv.setIdx(i);
               i++;
            }
         } else {
            dv.setMessage("detail.save.notokay");
         }
         // Makes the following GET render the saved group as a form, regardless of the action,
         // view or command the client sent.
         request.setAttribute("action", "show");
         request.setAttribute("view", "form");
      }
      return handleGetRequest(servlet, language, translator, request);
   }

}
