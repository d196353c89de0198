/*
 * Serves the cockpit's price-level configuration screen in the same way as the price-formula
 * handler. GET requests pick an action from the "action" request attribute or parameter and either
 * render a session-held DetailView page or return a short plain-text answer. The view is reused
 * only while its id is "pricelevel". Beyond that, this handler can reorder levels through
 * "setsequence" and blocks deletion of level numbers below 2. A POST carrying "save" stores the
 * level, reselects it and re-renders through handleGetRequest with the "show"/"form" attributes
 * set.
 */
package amadeus.web.cockpit.handler.pos.config;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class PriceLevelActionHandler implements ActionHandler {
  
  /**
   * One shared instance serves every request; state lives only in the request and the session.
   */
  private static ActionHandler instance = new PriceLevelActionHandler();
  
  private PriceLevelActionHandler() {
    // Do not call me
  }
  
  public static ActionHandler getInstance() {
    return instance;
  }
  
  @Override
  public String handleGetRequest(final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request) {
    String action = request.getParameter("action");
    // After a POST save this attribute overrides the URL parameter, forcing a "show" render.
    if (request.getAttribute("action") != null) {
      action = (String)request.getAttribute("action");
    }
    String from = request.getParameter("from");
    DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
    // A view belonging to another screen is discarded so price levels aren't mixed with its items.
    if (dv != null && !"pricelevel".equals(dv.getId())) {
      dv = null;
    }
    // An absent or empty "parent" becomes 0; a non-numeric value throws NumberFormatException.
    int parent = (request.getParameter("parent") == null) || request.getParameter("parent").isEmpty() ? 0 : Integer.valueOf(request.getParameter("parent"));
    String query = request.getParameter("q");
    if (query == null) {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      } else {
        if ("show".equalsIgnoreCase(action)) {
          // Keeps the current item's number across the reload, using "0" when the index is past
          // the end of the list.
          String nbr = dv.getItems().size() > dv.getIdx() ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
          dv.addAllItems(servlet.getWebSession(request.getSession()).getPriceLevels());
          dv.setParent(0);
          // A null or "-1" number skips reselection. Because the loop doesn't stop early, the last
          // item with a matching number wins.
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
    } else {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      }
      // A blank query lists all levels and clears the stored query. Otherwise the text is wrapped
      // in % wildcards; for example, "vip" becomes "%vip%".
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getPriceLevels());
        dv.setQuery("");
      } else {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getPriceLevels("%"+query+"%"));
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
      // Form mode needs at least one item; an empty list falls back to icon mode.
      if ("form".equals(viewName) && (dv.getItems() != null) && !dv.getItems().isEmpty()) {
        dv.setViewMode(DetailView.ViewMode.form);
      } else if ("grid".equals(viewName)) {
        dv.setViewMode(DetailView.ViewMode.grid);
      } else {
        dv.setViewMode(DetailView.ViewMode.icon);
      }

      String nbr = request.getParameter("id");
      String command = request.getParameter("command");
      // An id selects that item directly. Navigation commands apply only when the action did not
      // come from the request attribute, so a save never shifts the selection.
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
      // The extra script disables the toolbar's delete button in the show view.
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator)+"\ndetailToolbar.disableItem(\"delete\");\n";
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "config", language, translator, detailview, detailviewcontroller);
    } else if ("new".equalsIgnoreCase(action)) {
      // The new level is appended and selected in form view; it exists only in the view until it
      // is saved.
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewPriceLevel());
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(DetailView.ViewMode.form);
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "config", language, translator, detailview, detailviewcontroller);
    } else if ("delete".equalsIgnoreCase(action)) {
      int nbr = -1;
      try {
        // A missing or non-numeric id leaves nbr at -1.
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException e) {
        // Ignore
      }

      if (nbr > -1) {
        // Level numbers 0 and 1 are refused with the not-okay message. When deletePriceLevel
        // returns false for a higher number, no message is set at all.
        if (nbr >= 2) {
          if (servlet.getWebSession(request.getSession()).deletePriceLevel(nbr)) {
            dv.setMessage("detail.delete.okay");
          }
        } else {
          dv.setMessage("detail.delete.notokay");
        }
        dv.addAllItems(servlet.getWebSession(request.getSession()).getPriceLevels());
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
      // If the web session proposes a different number than the one asked for, the translated
      // reply carries that proposal.
      int id = Integer.valueOf(request.getParameter("id"));
      int proposedNumber = servlet.getWebSession(request.getSession()).isPriceLevelNumberAvailable(id);
      if (proposedNumber != id) {
        return translator.trl("pricelevel.number.notavailable", proposedNumber);
      } else {
        return "okay";
      }
    } else if ("checkname".equalsIgnoreCase(action)) {
      String id = request.getParameter("id");
      // The name is checked together with the number of the item currently selected in the view.
      if (!servlet.getWebSession(request.getSession()).isPriceLevelNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("pricelevel.name.notavailable");
      } else {
        return "okay";
      }
    } else if ("setidx".equalsIgnoreCase(action)) {
      String id = request.getParameter("id");
      int i = 0;
      // Selects the item whose number equals the id; with no match, the index stays as it was.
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
      // The image is marked "-1" and oldnbr is set to the current number before saving. The reply
      // is "0" if the save returns nothing or still reports an image, and "1" otherwise.
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> result = servlet.getWebSession(request.getSession()).savePriceLevel(dv.getItems().get(dv.getIdx()));
      if (result == null || result.isEmpty() || (result.get("image") != null)) {
        return "0";
      } else {
        return "1";
      }
    } else if ("showimage".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String)servlet.getWebSession(request.getSession()).getPriceLevel(id).get("image");
      // Only PNG data URLs are answered: the prefix is stripped and "<png>" is put in front.
      // Anything else gives an empty string.
      if ((image != null) && image.startsWith("data:image/png;base64,")) {
        image = image.substring("data:image/png;base64,".length());
        return "<png>" + image;
      } else {
        return "";
      }
    } else if ("setsequence".equalsIgnoreCase(action)) {
      // "sequence" is a comma list of level numbers in their new order. For example, "3,1,2"
      // becomes three maps, each holding only its number.
      String[] numbers = request.getParameter("sequence").split(",");
      List<Map<String, Object>> list = new ArrayList<>();
      for (String number : numbers) {
        Map<String, Object> map = new HashMap<>();
        map.put("number", number);
        list.add(map);
      }
      if (servlet.getWebSession(request.getSession()).setPriceLevelSequence(list)) {
        // On success the view's "sequence" param is refreshed so the next render shows the new
        // order.
        dv.addParam("sequence", servlet.getWebSession(request.getSession()).getPriceLevelSequence());
        return "okay";
      } else {
        return "failure";
      }
    } else {
      return "";
    }
  }

  /**
   * Loads all levels plus the level sequence and the price formulas as view params, then stores
   * the view in the session.
   */
  private DetailView makeNewDetailView(final AmadeusCockpit servlet, final HttpServletRequest request, final int parent) {
    DetailView dv = new DetailView("pos", "config", "pricelevel", "pricelevels", parent, null);
    dv.addAllItems(servlet.getWebSession(request.getSession()).getPriceLevels());
    dv.addParam("sequence", servlet.getWebSession(request.getSession()).getPriceLevelSequence());
    dv.addParam("formulas", servlet.getWebSession(request.getSession()).getPriceFormulas());
    request.getSession().setAttribute("detailview", dv);
    return dv;
  }

  @Override
  public String handlePostRequest(final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request, final Map<String, String> parameters) {
    if (parameters.get("save") != null) {
      Map<String, Object> pricelevel = new HashMap<>();
      pricelevel.put("oldnbr", parameters.get("oldnbr"));
      pricelevel.put("number", parameters.get("number"));
      pricelevel.put("name", parameters.get("name"));
      pricelevel.put("description", parameters.get("description"));
      // Any non-empty "active" value counts as "true"; otherwise the flag becomes "false".
      pricelevel.put("active", (parameters.get("active") != null) && !parameters.get("active").isEmpty() ? "true" : "false");
      // The image key is included only when the form sent an image field.
      if (parameters.get("image") != null) {
        pricelevel.put("image", parameters.get("image"));
      }
      pricelevel.put("formula", parameters.get("formula"));
      pricelevel.put("pltype", parameters.get("pltype"));
      pricelevel.put("code", parameters.get("code"));
      // A null or empty result from the save is treated below as a failed save.
      pricelevel = servlet.getWebSession(request.getSession()).savePriceLevel(pricelevel);
      DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, 0);
      }
      dv.addAllItems(servlet.getWebSession(request.getSession()).getPriceLevels());
      if ((pricelevel != null) && !pricelevel.isEmpty()) {
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          // After the reload, the saved level is found again by its number so the form opens on
          // it.
          if (pricelevel.get("number").equals(item.get("number"))) {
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
