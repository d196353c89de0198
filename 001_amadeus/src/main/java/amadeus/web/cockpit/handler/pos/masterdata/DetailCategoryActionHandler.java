/*
 * Drives the detail-category list and form in the POS master data cockpit. It keeps one DetailView
 * in the session under "detailview", holding the loaded items, the selected index, the parent, the
 * view mode and a message. GET actions either render the view (show, new, delete) or return short
 * plain strings for checks and selection. A POST with save stores the form and reloads the items,
 * selecting the saved one. It then sets the request attributes action=show and view=form before
 * delegating to the GET handler.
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

/**
 * Has no instance fields; per-user state lives only in the session's DetailView.
 */
public final class DetailCategoryActionHandler implements ActionHandler {

  private static ActionHandler instance = new DetailCategoryActionHandler();

  private DetailCategoryActionHandler() {
  }

  public static ActionHandler getInstance() {
    return instance;
  }

  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
    String action = request.getParameter("action");
    if (request.getAttribute("action") != null) action = (String)request.getAttribute("action");
    String from = request.getParameter("from");
    DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
    // A session view whose id is not detailcategory is ignored, so this screen builds its own
    // view.
    if (dv != null && !"detailcategory".equals(dv.getId())) dv = null;
    int parent = request.getParameter("parent") != null ? Integer.valueOf(request.getParameter("parent")) : 0;
    String query = request.getParameter("q");

    // Without a search query, an existing view is reused. On show it is reloaded from the store
    // while the same item stays selected.
    if (query == null) {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      } else {
        if ("show".equalsIgnoreCase(action)) {
          // Remembers the selected item's number before reloading. "0" is used when the index lies
          // past the end, for example index 3 with 3 items.
          String nbr = dv.getItems().size() > dv.getIdx() ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
          dv.addAllItems(servlet.getWebSession(request.getSession()).getDetailCategories(parent));
          dv.setParent(parent);
          // After the reload the index moves to the item with the remembered number. If no item
          // matches, the handler does not call setIdx.
          if (nbr != null && !"-1".equals(nbr)) {
            int idx = 0;
            for (Map<String, Object> item : dv.getItems()) {
              if (nbr.equals(item.get("number"))) dv.setIdx(idx);
              idx++;
            }
          }
        }
      }
    } else {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      }
      // A blank or whitespace-only query reloads every category of the view's parent and clears
      // the stored query. Any other query filters as a contains pattern, so salt becomes %salt%.
      if(StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getDetailCategories(dv.getParent()));
        dv.setQuery("");
      } else {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getDetailCategories("%" + query + "%", dv.getParent()));
        dv.setQuery(query);
      }
      request.getSession().setAttribute("detailview", dv);
    }

    DetailView.ViewMode viewmode = dv.getViewMode();

    if ("show".equalsIgnoreCase(action)) {
      dv.setFrom(from);

      String view = request.getParameter("view");
      if (request.getAttribute("view") != null) view = (String)request.getAttribute("view");

      // Form mode is chosen only when there is at least one item to show. Any other view value, or
      // form with no items, gives icon mode unless grid was asked for.
      if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty()) dv.setViewMode(DetailView.ViewMode.form);
      else if ("grid".equals(view)) dv.setViewMode(DetailView.ViewMode.grid);
      else dv.setViewMode(DetailView.ViewMode.icon);

      String nbr = request.getParameter("id");
      String command = request.getParameter("command");
      // An explicit id selects the item by its number and takes precedence over a navigation
      // command.
      if (nbr != null) {
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (nbr.equals(item.get("number"))) dv.setIdx(i);
          i++;
        }
      } else if (command != null && request.getAttribute("action") == null) {
        if ("first".equalsIgnoreCase(command)) dv.first();
        else if ("prev".equalsIgnoreCase(command)) dv.prev();
        else if ("next".equalsIgnoreCase(command)) dv.next();
        else if ("last".equalsIgnoreCase(command)) dv.last();
      }
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("new".equalsIgnoreCase(action)) {
      // The new item is appended last and selected, then shown as a form.
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewDetailCategory());
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(DetailView.ViewMode.form);

      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("delete".equalsIgnoreCase(action)) {
      // A missing or non-numeric id leaves -1.
      int nbr = -1;
      try {
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException|NullPointerException exc) {
      }

      // A stored category is deleted and the list reloaded. Without an id, the last item is
      // dropped instead, which is where new appends its item.
      if(nbr > -1) {
        if(servlet.getWebSession(request.getSession()).deleteDetailCategory(nbr)) dv.setMessage("detail.delete.okay");
        else dv.setMessage("detail.delete.notokay");

        dv.addAllItems(servlet.getWebSession(request.getSession()).getDetailCategories(dv.getParent()));
      } else {
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }

      // contains is called on the literal, so icon mode is set only when the message is not part
      // of "detail.delete.notokay". After a failed delete the current view mode therefore stays.
      if (!"detail.delete.notokay".contains(dv.getMessage())) dv.setViewMode(DetailView.ViewMode.icon);

      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("checknumber".equalsIgnoreCase(action)) {
      // The store answers with a proposed number. If it differs, for example id 5 with proposal 6,
      // the translated message naming 6 is returned instead of okay.
      int id = Integer.valueOf(request.getParameter("id"));
      int proposedNumber = servlet.getWebSession(request.getSession()).isDetailCategoryNumberAvailable(id);
      if (proposedNumber != id) {
        return translator.trl("detailcategory.number.notavailable", new Object[]{proposedNumber});
      } else {
        return "okay";
      }
    } else if ("checkname".equalsIgnoreCase(action)) {
      String id = request.getParameter("id");
      // The number of the currently selected item is passed to the check together with the name.
      if (!servlet.getWebSession(request.getSession()).isDetailCategoryNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("detailcategory.name.notavailable");
      } else {
        return "okay";
      }
    } else if ("setidx".equalsIgnoreCase(action)) {
      String id = request.getParameter("id");
      int i = 0;
      for (Map<String, Object> item : dv.getItems()) {
        if (id.equals(item.get("number"))) dv.setIdx(i);
        i++;
      }
      return "okay";
    } else if ("getidx".equalsIgnoreCase(action)) {
      if (dv.getItems().isEmpty()) return "0";
      else return (String)dv.getItems().get(dv.getIdx()).get("number");
    } else if ("deleteimage".equalsIgnoreCase(action)) {
      // Writes "-1" as the image and copies number into oldnbr before saving. The answer is "1"
      // only when the save returned data that has no image, otherwise "0".
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> result = servlet.getWebSession(request.getSession()).saveDetailCategory(dv.getItems().get(dv.getIdx()));
      if (result != null && !result.isEmpty() && result.get("image") == null) {
        return "1";
      } else {
        return "0";
      }
    } else if ("showimage".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String)servlet.getWebSession(request.getSession()).getDetailCategory(id).get("image");
      // Only PNG data URLs are answered: the 22-character prefix is cut off and the base64 payload
      // is returned after a <png> marker. Anything else yields an empty string.
      if ((image != null) && image.startsWith("data:image/png;base64,")) {
        image = image.substring(22);
        return "<png>" + image;
      } else {
        return "";
      }
    }
    return "";
  }

  /**
   * Loads the parent's categories and adds the result of getCategories(0) as the "categories"
   * param. The new view is stored in the session, replacing whatever view was there.
   */
  private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
    DetailView dv = new DetailView("pos", "masterdata", "detailcategory", "detailcategories", "article", parent, "detailcategory");
    dv.addAllItems(servlet.getWebSession(request.getSession()).getDetailCategories(parent));
    dv.addParam("categories", servlet.getWebSession(request.getSession()).getCategories(0));
    request.getSession().setAttribute("detailview", dv);    
    return dv;
  }

  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
    // Only a POST carrying save writes anything; any other POST just re-renders through the GET
    // path.
    if (parameters.get("save") != null) {
      Map<String, Object> detailcategory = new HashMap<String, Object>();
      detailcategory.put("oldnbr", parameters.get("oldnbr"));
      detailcategory.put("number", parameters.get("number"));
      detailcategory.put("name", parameters.get("name"));
      detailcategory.put("category", parameters.get("category"));
      detailcategory.put("description", parameters.get("description"));
      // Any non-empty value stores "true", and a missing or empty field stores "false".
      detailcategory.put("active", (parameters.get("active") != null && !parameters.get("active").isEmpty()) ? "true" : "false");
      // image is put only when submitted, so a save without it leaves that key out of the map.
      if (parameters.get("image") != null) {
        detailcategory.put("image", parameters.get("image"));
      }

      detailcategory = servlet.getWebSession(request.getSession()).saveDetailCategory(detailcategory);

      // Integer.valueOf throws NumberFormatException for both a missing and a non-numeric parent,
      // so either case leaves 0.
      int parent = 0;
      try {
        parent = Integer.valueOf(request.getParameter("parent"));
      } catch (NumberFormatException exc) {
      }

      DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
      if (dv == null) dv = makeNewDetailView(servlet, request, parent);
      dv.setParent(parent);
      dv.addAllItems(servlet.getWebSession(request.getSession()).getDetailCategories(dv.getParent()));

      // A non-empty result counts as success, and the index moves to the reloaded item whose
      // number equals the saved one.
      if (detailcategory != null && !detailcategory.isEmpty()) {
        dv.setMessage("detail.save.okay");

        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (detailcategory.get("number").equals(item.get("number"))) dv.setIdx(i);
          i++;
        }
      } else {
        dv.setMessage("detail.save.notokay");
      }
      // handleGetRequest reads these attributes ahead of the parameters, so it shows the form and
      // skips navigation commands.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
    }
    return handleGetRequest(servlet, language, translator, request);
  }

}
