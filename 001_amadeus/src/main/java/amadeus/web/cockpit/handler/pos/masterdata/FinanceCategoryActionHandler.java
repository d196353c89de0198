/*
 * Serves the finance-category masterdata screen. GET requests are dispatched on an "action" value:
 * "show", "new" and "delete" render a page, while the check, index and image actions return short
 * strings. POST with "save" stores the submitted fields, then re-enters the GET path as a "show"
 * in form view. Between requests the list of items, the current index, the query and the view mode
 * live in a DetailView held in the session under "detailview". That view is reused only while its
 * id is "financecategory"; otherwise makeNewDetailView rebuilds it.
 */
package amadeus.web.cockpit.handler.pos.masterdata;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class FinanceCategoryActionHandler implements ActionHandler {


  /**
   * The one shared instance handed out by getInstance. The handler keeps no request data in
   * fields; all per-user state sits in the session's DetailView.
   */
  private static ActionHandler instance = new FinanceCategoryActionHandler();


  private FinanceCategoryActionHandler() {}


  public static ActionHandler getInstance() {
    return instance;
  }


  /**
   * Pages come back wrapped by servlet.wrap, "okay" or a translated message answers the checks,
   * and any unknown or missing action yields "".
   */
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
    String action = request.getParameter("action");
    // A request attribute wins over the parameter, so handlePostRequest can force "show" after a
    // save without changing the query string.
    if (request.getAttribute("action") != null) {
      action = (String)request.getAttribute("action");
    }
    String from = request.getParameter("from");
    DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
    // The "detailview" session slot is also used by the finance-type handler, so a view with
    // another id is dropped rather than shown as categories.
    if (dv != null && !"financecategory".equals(dv.getId())) {
      dv = null;
    }
    // Integer.valueOf throws NumberFormatException for a non-numeric "parent"; a missing one means
    // 0.
    int parent = request.getParameter("parent") != null ? Integer.valueOf(request.getParameter("parent")) : 0;
    String query = request.getParameter("q");
    if (query == null) {
      if (dv == null) {
        // no query, detailview not set
        dv = makeNewDetailView(servlet, request, parent);
      } else if ("show".equalsIgnoreCase(action)) {
        // no query string found, detailview not null and 'show' intended
        String nbr = dv.getItems().size() > dv.getIdx() ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
        // The current item's number is read before the list is reloaded so the selection can be
        // found again afterwards. For example, idx 2 over 5 items remembers items[2].number; if
        // idx is past the end, "0" is used instead.
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFinanceCategories());
        dv.setParent(0);
        // The loop does not stop at a match, so the last item with that number wins. If nothing
        // matches, the index is left as DetailView holds it.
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
      // query string found
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      }
      // A blank or whitespace-only query lists every category. Otherwise the text is wrapped for a
      // contains search, e.g. "cash" becomes "%cash%".
      if (StringUtils.trimToNull(query) == null) {
        // query string empty, show all rows
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFinanceCategories());
        dv.setQuery("");
      } else {
        // query string not empty, search for rows
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFinanceCategories("%" + query + "%"));
        dv.setQuery(query);
      }
      // The view is stored again so that a view rebuilt here replaces any other entity's view in
      // the session.
      request.getSession().setAttribute("detailview", dv);
    }
    dv.getViewMode();
    if ("show".equalsIgnoreCase(action)) {
      // client wants to see data
      dv.setFrom(from);
      String view = request.getParameter("view");
      if (request.getAttribute("view") != null) {
        view = (String)request.getAttribute("view");
      }
      // Form mode needs at least one item; "grid" is taken as asked, and any other or missing view
      // falls back to icons.
      if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty()) {
        dv.setViewMode(DetailView.ViewMode.form);
      } else if ("grid".equals(view)) {
        dv.setViewMode(DetailView.ViewMode.grid);
      } else {
        dv.setViewMode(DetailView.ViewMode.icon);
      }
      String nbr = request.getParameter("id");
      String command = request.getParameter("command");
      // either try to find item in items
      if (nbr != null) {
        // An "id" selects by item number and takes precedence over navigation commands.
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (nbr.equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
        // or interpret command (first, prev, next, last)
      } else if (command != null && request.getAttribute("action") == null) {
        // Commands run only when "action" came as a parameter. After a POST save the attribute is
        // set, so the index just chosen by the save is not moved.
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
      // The show page always gets an extra script line that disables the toolbar's delete item.
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator) + "\ndetailToolbar.disableItem(\"delete\");\n";
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("new".equalsIgnoreCase(action)) {
      // new item is requested, add it to the current items
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewFinanceCategory());
      // The fresh category is appended and selected: with 4 items beforehand, idx becomes 4, the
      // new last element.
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(DetailView.ViewMode.form);
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("delete".equalsIgnoreCase(action)) {
      // delete current item is requested
      int nbr = -1;
      try {
        // A missing or non-numeric id leaves nbr at -1 and takes the else branch.
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException exc) {}
      if (nbr > -1) {
        // Whether or not deletion succeeds, the list is reloaded from storage and the parent reset
        // to 0.
        if (servlet.getWebSession(request.getSession()).deleteFinanceCategory(nbr)) {
          dv.setMessage("detail.delete.okay");
        } else {
          dv.setMessage("detail.delete.notokay");
        }
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFinanceCategories());
        dv.setParent(0);
      } else {
        // Without a numeric id, the last item is removed, which is where "new" appended its
        // unsaved category; the list must not be empty.
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }
      // The view switches to icons unless the message is the delete failure text; any other
      // message, such as an earlier "detail.save.okay", also switches.
      if (!"detail.delete.notokay".contains(dv.getMessage())) {
        dv.setViewMode(DetailView.ViewMode.icon);
      }
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("checknumber".equalsIgnoreCase(action)) {
      // check a proposed number for validity
      int id = Integer.valueOf(request.getParameter("id"));
      // The session returns a usable number: equal to id means free, otherwise the returned value
      // is suggested, e.g. id 7 taken and 8 returned gives the message with 8.
      int proposedNumber = servlet.getWebSession(request.getSession()).isFinanceCategoryNumberAvailable(id);
      if (proposedNumber != id) {
        return translator.trl("financecategory.number.notavailable", new Object[]{proposedNumber});
      } else {
        return "okay";
      }
    } else if ("checkname".equalsIgnoreCase(action)) {
      String id = request.getParameter("id");
      // The current item's "number" string is converted to int and passed with the proposed name.
      if (!servlet.getWebSession(request.getSession()).isFinanceCategoryNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("financecategory.name.notavailable");
      } else {
        return "okay";
      }
    } else if ("setidx".equalsIgnoreCase(action)) {
      // searches for an item with a given number and sets the idx to that value
      String id = request.getParameter("id");
      // The last item with a matching number wins; with no match the index stays unchanged.
      int i = 0;
      for (Map<String, Object> item : dv.getItems()) {
        if (id.equals(item.get("number"))) {
          dv.setIdx(i);
        }
        i++;
      }
      return "okay";
    } else if ("getidx".equalsIgnoreCase(action)) {
      // returns the number of the current item
      if (dv.getItems().isEmpty()) {
        // An empty list answers "0" instead of reading an index that does not exist.
        return "0";
      }
      return (String)dv.getItems().get(dv.getIdx()).get("number");
    } else if ("deleteimage".equalsIgnoreCase(action)) {
      // image is requested for delete
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      // "image" is set to "-1" and "oldnbr" to the item's own number before the save. The answer
      // is "1" only when the save returns a non-empty map without an image.
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> result = servlet.getWebSession(request.getSession()).saveFinanceCategory(dv.getItems().get(dv.getIdx()));
      if (result != null && !result.isEmpty() && result.get("image") == null) {
        return "1";
      } else {
        return "0";
      }
    } else if ("showimage".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String)servlet.getWebSession(request.getSession()).getFinanceCategory(id).get("image");
      // Only PNG data URLs are served: the prefix is stripped and "<png>" is prepended to the
      // base64 payload. Any other image value gives "".
      if (image != null && image.startsWith("data:image/png;base64,")) {
        image = image.substring("data:image/png;base64,".length());
        return "<png>" + image;
      }
      return "";
    }
    return "";
  }


  /**
   * The new view is filled with all categories and put in the session at once, since the GET path
   * relies on finding it there on later requests.
   */
  private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
    DetailView dv = new DetailView("pos", "masterdata", "financecategory", "financecategories", "financetype", parent, null);
    dv.addAllItems(servlet.getWebSession(request.getSession()).getFinanceCategories());
    request.getSession().setAttribute("detailview", dv);
    return dv;
  }


  /**
   * Without "save", this only delegates to the GET handling.
   */
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
    if (parameters.get("save") != null) {
      Map<String, Object> fcat = new HashMap<>();
      fcat.put("oldnbr", parameters.get("oldnbr"));
      fcat.put("number", parameters.get("number"));
      fcat.put("name", parameters.get("name"));
      fcat.put("description", parameters.get("description"));
      // A checkbox counts as checked when it is present and non-empty; it is stored as the string
      // "true" or "false".
      fcat.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
      // "image" is put into the map only when the form sent it.
      if (parameters.get("image") != null) {
        fcat.put("image", parameters.get("image"));
      }
      fcat.put("cattype", parameters.get("cattype"));
      // A null or empty result from the session means the save failed.
      fcat = servlet.getWebSession(request.getSession()).saveFinanceCategory(fcat);
      DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, 0);
      }
      // The list is reloaded in both outcomes so the form shows stored data.
      dv.addAllItems(servlet.getWebSession(request.getSession()).getFinanceCategories());
      if (fcat == null || fcat.isEmpty()) {
        dv.setMessage("detail.save.notokay");
      } else {
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          // The saved number is matched against the reloaded items to select it. This needs
          // "number" to be non-null in a successful result.
          if (fcat.get("number").equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
      }
      // These attributes make the GET path show the form and skip navigation commands.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
    }
    return handleGetRequest(servlet, language, translator, request);
  }


}
