/*
 * Serves the cockpit's price-formula configuration screen. GET requests take their action from the
 * "action" request attribute or parameter. Each one either renders a DetailView page through
 * servlet.wrap or answers a small check with a plain string. The DetailView lives in the session
 * under "detailview" and is reused only while its id is "priceformula"; otherwise a fresh one is
 * loaded from the web session. A POST carrying "save" builds a formula map from the form, saves
 * it, reselects it in the view, sets the "show"/"form" request attributes and then falls through
 * to the GET handler to render the result.
 */
package amadeus.web.cockpit.handler.pos.config;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class PriceFormulaActionHandler implements ActionHandler {
  
  /**
   * One shared instance serves every request, so it holds no per-request fields; all state sits in
   * the request and the session.
   */
  private static ActionHandler instance = new PriceFormulaActionHandler();
  
  private PriceFormulaActionHandler() {
    // Do not call me
  }
  
  public static ActionHandler getInstance() {
    return instance;
  }
  
  @Override
  public String handleGetRequest(final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request) {
    String action = request.getParameter("action");
    // handlePostRequest sets this attribute, so after a save it overrides whatever action the URL
    // carried.
    if (request.getAttribute("action") != null) {
      action = (String)request.getAttribute("action");
    }
    String from = request.getParameter("from");
    DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
    // A view left in the session by another screen is dropped here so its items are never mixed
    // with price formulas.
    if (dv != null && !"priceformula".equals(dv.getId())) {
      dv = null;
    }
    // An absent or empty "parent" becomes 0; a non-numeric value throws NumberFormatException.
    int parent = (request.getParameter("parent") == null) || request.getParameter("parent").isEmpty() ? 0 : Integer.valueOf(request.getParameter("parent"));
    String query = request.getParameter("q");
    if (query == null) {
      // Without a search query, an existing view is reloaded only for "show"; the other actions
      // work on the items it already holds.
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      } else {
        if ("show".equalsIgnoreCase(action)) {
          // Remembers the current item's number before the reload so the selection can be restored
          // afterwards. If the index is past the end, "0" is used instead; for example, index 3
          // with 2 items gives "0".
          String nbr = dv.getItems().size() > dv.getIdx() ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
          dv.addAllItems(servlet.getWebSession(request.getSession()).getPriceFormulas());
          dv.setParent(0);
          // A null or "-1" number skips the reselection, leaving the index wherever addAllItems
          // put it.
          if (nbr != null && !"-1".equals(nbr)) {
            int idx = 0;
            // The loop doesn't stop at the first hit, so if numbers repeat, the last match is the
            // one selected.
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
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      }
      // A blank query lists every formula and clears the stored query. Otherwise the text is
      // wrapped in % wildcards for a contains match; for example, "net" becomes "%net%".
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getPriceFormulas());
        dv.setQuery("");
      } else {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getPriceFormulas("%"+query+"%"));
        dv.setQuery(query);
      }
      // Writes the view back so later requests see the filtered list.
      request.getSession().setAttribute("detailview", dv);
    }
    dv.getViewMode();
    if ("show".equalsIgnoreCase(action)) {
      dv.setFrom(from);
      String viewName = request.getParameter("view");
      if (request.getAttribute("view") != null) {
        viewName = (String)request.getAttribute("view");
      }
      // Form mode needs a current item, so an empty list falls back to icon mode.
      if ("form".equals(viewName) && (dv.getItems() != null) && !dv.getItems().isEmpty()) {
        dv.setViewMode(DetailView.ViewMode.form);
      } else if ("grid".equals(viewName)) {
        dv.setViewMode(DetailView.ViewMode.grid);
      } else {
        dv.setViewMode(DetailView.ViewMode.icon);
      }

      String nbr = request.getParameter("id");
      String command = request.getParameter("command");
      // An explicit id takes precedence over a navigation command. Commands are ignored when the
      // action came from the request attribute, so re-rendering after a save never moves the
      // cursor.
      if (nbr != null) {
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (nbr.equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
      } else if ((command != null) && (request.getAttribute("action") == null)) {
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
      // The page is wrapped for the "pos" app unless the request names another one.
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "config", language, translator, detailview, detailviewcontroller);
    } else if ("new".equalsIgnoreCase(action)) {
      // The new item is appended, selected and shown as a form; it exists only in the view until
      // it is saved.
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewPriceFormula());
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(DetailView.ViewMode.form);
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "config", language, translator, detailview, detailviewcontroller);
    } else if ("delete".equalsIgnoreCase(action)) {
      int nbr = -1;
      // A missing or non-numeric id leaves nbr at -1.
      try {
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException e) {
        // Ignore
      }

      // A real id deletes that record and reloads the list. Otherwise the last item is removed,
      // which is the unsaved one appended by "new".
      if (nbr > -1) {
        if (servlet.getWebSession(request.getSession()).deletePriceFormula(nbr)) {
          dv.setMessage("detail.delete.okay");
        } else {
          dv.setMessage("detail.delete.notokay");
        }
        dv.addAllItems(servlet.getWebSession(request.getSession()).getPriceFormulas());
        dv.setParent(0);
      } else {
        // Remove the last new item
        dv.removeItem(dv.getItems().get(dv.getItems().size()-1));
      }
      dv.setViewMode(DetailView.ViewMode.icon);
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "config", language, translator, detailview, detailviewcontroller);
    } else if ("checknumber".equalsIgnoreCase(action)) {
      // The web session answers with a number. When it differs from the requested one, the reply
      // is a translated message carrying that proposal; for example, asking for 5 and getting 6
      // back reports 6.
      int id = Integer.valueOf(request.getParameter("id"));
      int proposedNumber = servlet.getWebSession(request.getSession()).isPriceFormulaNumberAvailable(id);
      if (proposedNumber != id) {
        return translator.trl("priceformula.number.notavailable", proposedNumber);
      } else {
        return "okay";
      }
    } else if ("checkname".equalsIgnoreCase(action)) {
      String id = request.getParameter("id");
      // The name is checked together with the number of the item currently selected in the view.
      if (!servlet.getWebSession(request.getSession()).isPriceFormulaNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("priceformula.name.notavailable");
      } else {
        return "okay";
      }
    } else if ("setidx".equalsIgnoreCase(action)) {
      // Selects the item whose number equals the id; if nothing matches, the index stays
      // unchanged.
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
      // An empty list answers "0"; otherwise the reply is the current item's number.
      if (dv.getItems().isEmpty()) {
        return "0";
      } else {
        return (String)dv.getItems().get(dv.getIdx()).get("number");
      }
    } else if ("deleteimage".equalsIgnoreCase(action)) {
      // The image is marked "-1" and oldnbr is set to the current number before saving the current
      // item. The reply is "0" if the save returns nothing or still reports an image, and "1"
      // otherwise.
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> result = servlet.getWebSession(request.getSession()).savePriceFormula(dv.getItems().get(dv.getIdx()));
      if (result == null || result.isEmpty() || (result.get("image") != null)) {
        return "0";
      } else {
        return "1";
      }
    } else if ("showimage".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String)servlet.getWebSession(request.getSession()).getPriceFormula(id).get("image");
      // Only PNG data URLs are returned: the prefix is stripped and "<png>" is put in front. Any
      // other value gives an empty string.
      if ((image != null) && image.startsWith("data:image/png;base64,")) {
        image = image.substring("data:image/png;base64,".length());
        return "<png>" + image;
      } else {
        return "";
      }
    } else {
      // An unknown or missing action yields an empty response.
      return "";
    }
  }

  /**
   * Loads all formulas plus the price levels and stock article units as view params, then stores
   * the view in the session so later requests reuse it.
   */
  private DetailView makeNewDetailView(final AmadeusCockpit servlet, final HttpServletRequest request, final int parent) {
    DetailView dv = new DetailView("pos", "config", "priceformula", "priceformulas", parent, null);
    dv.addAllItems(servlet.getWebSession(request.getSession()).getPriceFormulas());
    dv.addParam("levels", servlet.getWebSession(request.getSession()).getPriceLevels());
    dv.addParam("stockarticleunits", servlet.getWebSession(request.getSession()).getStockArticleUnits());
    request.getSession().setAttribute("detailview", dv);
    return dv;
  }

  @Override
  public String handlePostRequest(final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request, final Map<String, String> parameters) {
    // A POST without "save" only renders the GET result.
    if (parameters.get("save") != null) {
      Map<String, Object> priceformula = new HashMap<>();
      priceformula.put("oldnbr", parameters.get("oldnbr"));
      priceformula.put("number", parameters.get("number"));
      priceformula.put("name", parameters.get("name"));
      priceformula.put("description", parameters.get("description"));
      // Any non-empty checkbox value counts as "true"; an absent or empty value becomes "false".
      priceformula.put("active", (parameters.get("active") != null) && !parameters.get("active").isEmpty() ? "true" : "false");
      // The image key is added only when the form sent an image field.
      if (parameters.get("image") != null) {
        priceformula.put("image", parameters.get("image"));
      }
      priceformula.put("factor", parameters.get("factor"));
      priceformula.put("addition", parameters.get("addition"));
      priceformula.put("base", parameters.get("base"));
      priceformula.put("mainarticle_only", (parameters.get("mainarticle_only") != null) && !parameters.get("mainarticle_only").isEmpty() ? "true" : "false");
      // "unitlist" is comma-separated. For each non-blank unit, three per-unit fields are copied;
      // for example, "kg,pc" copies kg_base, kg_factor, kg_addition and the same three for pc.
      // Units are not trimmed, so " pc" yields keys starting with " pc".
      String unitList = StringUtils.trimToEmpty(parameters.get("unitlist"));
      priceformula.put("unitlist", unitList);
      String[] units = unitList.split(",");
      for (String unit : units) {
        if (StringUtils.trimToNull(unit) != null) {
          priceformula.put(unit+"_base", parameters.get(unit+"_base"));
          priceformula.put(unit+"_factor", parameters.get(unit+"_factor"));
          priceformula.put(unit+"_addition", parameters.get(unit+"_addition"));
        }
      }
      // A null or empty result from the save is treated below as a failed save.
      priceformula = servlet.getWebSession(request.getSession()).savePriceFormula(priceformula);
      DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, 0);
      }
      dv.addAllItems(servlet.getWebSession(request.getSession()).getPriceFormulas());
      if ((priceformula != null) && !priceformula.isEmpty()) {
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          // After the reload, the saved formula is found again by its number so the form opens on
          // it.
          if (priceformula.get("number").equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
      } else {
        dv.setMessage("detail.save.notokay");
      }
      // These attributes make the GET handler render the form view as a "show" action.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
    }
    return handleGetRequest(servlet, language, translator, request);
  }

}
