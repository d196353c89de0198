/*
 * Serves the finance-type masterdata screen in the same way as the category handler. A session
 * DetailView with id "financetype" carries the items, index, query, view mode and a parent number
 * that filters which types are listed. GET dispatches on "action" to render, create, delete,
 * validate, navigate or fetch images. POST with "save" maps many form fields, several of them
 * checkboxes, into a map for saveFinanceType, reloads the filtered list, selects the saved type
 * and re-enters GET as a "show" in form view. The view also carries lists of categories, financial
 * service providers and bill virtual documents for the form.
 */
package amadeus.web.cockpit.handler.pos.masterdata;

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

public final class FinanceTypeActionHandler implements ActionHandler {


  /**
   * The single instance returned by getInstance. Per-user state lives only in the session's
   * DetailView.
   */
  private static ActionHandler instance = new FinanceTypeActionHandler();


  private FinanceTypeActionHandler() {}


  public static ActionHandler getInstance() {
    return instance;
  }


  /**
   * Page actions return servlet.wrap output, the check and index actions return short strings, and
   * an unknown action returns "".
   */
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
    String action = request.getParameter("action");
    // The attribute overrides the parameter so a POST save can force the "show" flow.
    if (request.getAttribute("action") != null) {
      action = (String)request.getAttribute("action");
    }
    String from = request.getParameter("from");
    DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
    // The category handler shares the "detailview" session key, so only a view with id
    // "financetype" is reused.
    if (dv != null && !"financetype".equals(dv.getId())) {
      dv = null;
    }
    // A missing parent means 0; a non-numeric one makes Integer.valueOf throw.
    int parent = request.getParameter("parent") != null ? Integer.valueOf(request.getParameter("parent")) : 0;
    String query = request.getParameter("q");
    if (query == null) {
      if (dv == null) {
        // no query, detailview not set
        dv = makeNewDetailView(servlet, request, parent);
      } else if ("show".equalsIgnoreCase(action)) {
        // no query string found, detailview not null and 'show' intended
        String nbr = dv.getItems().size() > dv.getIdx() ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
        // Unlike the query branch, "show" reloads using the parent from this request and stores
        // it. So a "show" without "parent" resets the filter to 0.
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFinanceTypes(parent));
        dv.setParent(parent);
        // The remembered number is searched for in the reloaded list; the last match wins and no
        // match leaves the index as it was.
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
      // Whitespace-only queries list all types of the view's stored parent. Other text becomes a
      // contains pattern such as "%visa%", still within that parent.
      if (StringUtils.trimToNull(query) == null) {
        // query string empty, show all rows of the current parent
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFinanceTypes(dv.getParent()));
        dv.setQuery("");
      } else {
        // query string not empty, search for rows
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFinanceTypes("%" + query + "%", dv.getParent()));
        dv.setQuery(query);
      }
      // The view is stored again so a freshly built one replaces any other entity's view.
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
      // Form mode requires items; unknown views become icons.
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
        // An "id" selects by number. Otherwise first/prev/next/last are applied, but only when
        // "action" arrived as a parameter and not as an attribute set by a save.
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (nbr.equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
        // or interpret command (first, prev, next, last)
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
      // The show page always disables the toolbar's delete item.
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator) + "\ndetailToolbar.disableItem(\"delete\");\n";
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("new".equalsIgnoreCase(action)) {
      // new item is requested, add it to the current items
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewFinanceType());
      // The new type is appended and selected as the last index.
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
        // A missing or bad id keeps nbr at -1.
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException exc) {}
      if (nbr > -1) {
        if (servlet.getWebSession(request.getSession()).deleteFinanceType(nbr)) {
          dv.setMessage("detail.delete.okay");
        } else {
          dv.setMessage("detail.delete.notokay");
        }
        // After a delete attempt the list is reloaded within the current parent; the parent itself
        // is not reset.
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFinanceTypes(dv.getParent()));
      } else {
        // Without a numeric id the last item, the one "new" appended, is dropped; the list must
        // not be empty.
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }
      // Only a failed delete keeps the current view mode; every other message switches to icons.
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
      // Equal means the number is free; otherwise the returned alternative is put into the
      // translated message.
      int proposedNumber = servlet.getWebSession(request.getSession()).isFinanceTypeNumberAvailable(id);
      if (proposedNumber != id) {
        return translator.trl("financetype.number.notavailable", new Object[]{proposedNumber});
      } else {
        return "okay";
      }
    } else if ("checkname".equalsIgnoreCase(action)) {
      String id = request.getParameter("id");
      // The name check receives the current item's number as an int.
      if (!servlet.getWebSession(request.getSession()).isFinanceTypeNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("financetype.name.notavailable");
      } else {
        return "okay";
      }
    } else if ("setidx".equalsIgnoreCase(action)) {
      // searches for an item with a given number and sets the idx to that value
      String id = request.getParameter("id");
      // Selects the last item whose number equals id; no match changes nothing.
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
        // An empty list answers "0".
        return "0";
      }
      return (String)dv.getItems().get(dv.getIdx()).get("number");
    } else if ("deleteimage".equalsIgnoreCase(action)) {
      // image is requested for delete
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      // The current item is saved with "image" set to "-1" and "oldnbr" equal to its number. "1"
      // means the returned map has no image left.
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> result = servlet.getWebSession(request.getSession()).saveFinanceType(dv.getItems().get(dv.getIdx()));
      if (result != null && !result.isEmpty() && result.get("image") == null) {
        return "1";
      } else {
        return "0";
      }
    } else if ("showimage".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String)servlet.getWebSession(request.getSession()).getFinanceType(id).get("image");
      // Only PNG data URLs are returned, as "<png>" plus the base64 part; anything else gives "".
      if (image != null && image.startsWith("data:image/png;base64,")) {
        image = image.substring("data:image/png;base64,".length());
        return "<png>" + image;
      }
      return "";
    }
    return "";
  }


  /**
   * Besides the types under parent, the view gets category, provider and bill-document lists as
   * named params for the form. The view is then stored in the session.
   */
  private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
    DetailView dv = new DetailView("pos", "masterdata", "financetype", "financetypes", parent, null);
    dv.addAllItems(servlet.getWebSession(request.getSession()).getFinanceTypes(parent));
    dv.addParam("financecategories", servlet.getWebSession(request.getSession()).getFinanceCategories());
    dv.addParam("financialserviceproviders", servlet.getWebSession(request.getSession()).getFinancialServiceProviders());
    dv.addParam("virtualdocs", servlet.getWebSession(request.getSession()).getVirtualDocuments(DocumentType.BILL));
    request.getSession().setAttribute("detailview", dv);
    return dv;
  }


  /**
   * Without "save", this only delegates to GET.
   */
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
    if (parameters.get("save") != null) {
      Map<String, Object> financetype = new HashMap<>();
      financetype.put("oldnbr", parameters.get("oldnbr"));
      financetype.put("number", parameters.get("number"));
      financetype.put("name", parameters.get("name"));
      financetype.put("financecategory", parameters.get("financecategory"));
      financetype.put("description", parameters.get("description"));
      // Checkbox fields become "true" when present and non-empty, else "false".
      financetype.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
      if (parameters.get("image") != null) {
        financetype.put("image", parameters.get("image"));
      }
      financetype.put("defaultdoc", parameters.get("defaultdoc"));
      int clearingfactor = 0;
      try {
        // A missing or non-numeric clearing factor is stored as the integer 0, not as a string.
        clearingfactor = Integer.valueOf(parameters.get("clearingfactor"));
      } catch (NumberFormatException | NullPointerException exc) {}
      // The clearing values go under dotted keys, unlike the form's parameter names.
      financetype.put("clearing.factor", clearingfactor);
      financetype.put("clearing.relative", parameters.get("clearingrelative"));
      financetype.put("clearing.absolute", parameters.get("clearingabsolute"));
      financetype.put("sortnumber", parameters.get("sortnumber"));
      financetype.put("description1", parameters.get("description1"));
      financetype.put("description2", parameters.get("description2"));
      financetype.put("description3", parameters.get("description3"));
      financetype.put("description4", parameters.get("description4"));
      financetype.put("description5", parameters.get("description5"));
      financetype.put("minimumsales", parameters.get("minimumsales"));
      financetype.put("paydrawback", parameters.get("paydrawback") != null && !parameters.get("paydrawback").isEmpty() ? "true" : "false");
      financetype.put("openamountallowed", parameters.get("openamountallowed") != null && !parameters.get("openamountallowed").isEmpty() ? "true" : "false");
      financetype.put("negativebalanceallowed", parameters.get("negativebalanceallowed") != null && !parameters.get("negativebalanceallowed").isEmpty() ? "true" : "false");
      financetype.put("mixedfinanceallowed", parameters.get("mixedfinanceallowed") != null && !parameters.get("mixedfinanceallowed").isEmpty() ? "true" : "false");
      financetype.put("bookafterfinanceallowed", parameters.get("bookafterfinanceallowed") != null && !parameters.get("bookafterfinanceallowed").isEmpty() ? "true" : "false");
      financetype.put("addinforequired", parameters.get("addinforequired") != null && !parameters.get("addinforequired").isEmpty() ? "true" : "false");
      financetype.put("provisionable", parameters.get("provisionable") != null && !parameters.get("provisionable").isEmpty() ? "true" : "false");
      // The provider and bill lists are included only when they are non-blank; blank ones leave
      // the key out of the map.
      if (StringUtils.trimToNull(parameters.get("providerlist")) != null) {
        financetype.put("providerlist", parameters.get("providerlist"));
      }
      if (StringUtils.trimToNull(parameters.get("billlist")) != null) {
        financetype.put("billlist", parameters.get("billlist"));
      }
      financetype.put("code", parameters.get("code"));
      // A null or empty return from saveFinanceType means failure.
      financetype = servlet.getWebSession(request.getSession()).saveFinanceType(financetype);
      int parent;
      // Integer.valueOf(null) also throws NumberFormatException, so a missing parent is 0 as well.
      try {
        parent = Integer.valueOf(request.getParameter("parent"));
      } catch (NumberFormatException exc) {
        parent = 0;
      }
      DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      }
      // The parent from the request replaces the view's parent before the list is reloaded.
      dv.setParent(parent);
      dv.addAllItems(servlet.getWebSession(request.getSession()).getFinanceTypes(dv.getParent()));
      if (financetype == null || financetype.isEmpty()) {
        dv.setMessage("detail.save.notokay");
      } else {
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          // The saved number selects the matching reloaded item; this expects "number" to be set
          // in a successful result.
          if (financetype.get("number").equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
      }
      // Forces the GET path into a form "show" that skips navigation commands.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
    }
    return handleGetRequest(servlet, language, translator, request);
  }


}
