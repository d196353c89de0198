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
 * Singleton handler for stock articles. The DetailView is kept in the session under "detailview",
 * so its items, index and view mode carry over between requests.
 */
public final class StockArticleActionHandler implements ActionHandler {

  private static ActionHandler instance = new StockArticleActionHandler();
  
  private StockArticleActionHandler() {
    
  }
  
  public static ActionHandler getInstance() {
    return instance;
  }
  
  
  /**
   * Dispatches on "action", where a request attribute overrides the parameter so that a POST can
   * forward into GET as "show". Unknown or null actions return an empty string.
   */
  @SuppressWarnings("unchecked")
  @Override
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator,
      HttpServletRequest request) {
    String action = request.getParameter("action");
    if (request.getAttribute("action") != null) {
      action = (String) request.getAttribute("action");
    }
    String from = request.getParameter("from");

    DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
    // The session slot is shared with other detail views, so one built for another entity is
    // discarded and rebuilt here.
    if (dv != null && !"stockarticle".equals(dv.getId())) {
      dv = null;
    }
    
    // A non-numeric parent throws NumberFormatException here, since only null is caught and
    // defaults to 0.
    int parent = request.getParameter("parent") != null ? Integer.valueOf(request.getParameter("parent")) : 0;
    
    // fill items depending on whether a query param was set or not
    String query = request.getParameter("q");
    // With no q parameter, a stored view keeps its items and is only reloaded on "show". A present
    // q, even an empty one, always reloads the items.
    if (query == null) {
      if (dv == null) {
        dv = new DetailView("erp", "stock", "stockarticle", 
            "stockarticles", null, parent, null);
        dv.addAllItems(servlet.getWebSession(request.getSession()).getStockArticles(parent));
        dv.addParam("stockgroups", servlet.getWebSession(request.getSession()).getStockGroups(0));
        dv.addParam("stockarticleunits", servlet.getWebSession(request.getSession()).getStockArticleUnits());
        dv.addParam("detailcategories", servlet.getWebSession(request.getSession()).getDetailCategories(0));
        request.getSession().setAttribute("detailview", dv);
      } else {
        // refresh data only on "show", other actions work on the stored object
        if ("show".equalsIgnoreCase(action)) {
          // Remembers the current item's number before the reload so the index can be restored
          // afterwards; an out-of-range index gives "0".
          String nbr = dv.getItems().size() > dv.getIdx() ? 
              (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
          dv.addAllItems(servlet.getWebSession(request.getSession()).getStockArticles(parent));
          dv.setParent(parent);
          // "-1" is skipped, so a new unsaved item does not move the index after the reload.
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
      // A view created in the query branch starts with no items until the load just below.
      if (dv == null) {
        dv = new DetailView("erp", "stock", "stockarticle", 
            "stockarticles", null, parent, null);
        dv.addParam("stockgroups", servlet.getWebSession(request.getSession()).getStockGroups(0));
        dv.addParam("stockarticleunits", servlet.getWebSession(request.getSession()).getStockArticleUnits());
        dv.addParam("detailcategories", servlet.getWebSession(request.getSession()).getDetailCategories(0));
        request.getSession().setAttribute("detailview", dv);
      }
      // if query was empty add all data
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getStockArticles(dv.getParent()));
        dv.setQuery("");
      } 
      // if query was set search for data
      else {
        // Wraps the query in % for a substring match; "abc" is sent as "%abc%".
        dv.addAllItems(servlet.getWebSession(request.getSession())
            .getStockArticles("%" + query + "%", dv.getParent()));
        dv.setQuery(query);
      }
      request.getSession().setAttribute("detailview", dv);
    }
    
    dv.getViewMode();
    
    
    // the current page needs valid detailview object and valid idx value.
    if ("show".equalsIgnoreCase(action)) {
      // the from value comes from request param "from"
      dv.setFrom(from);
      
      // if a view param was send (eg when returning from the form of this article)
      // set the viewmode accordingly.
      String view = request.getParameter("view");
      // A view attribute set by POST wins over the view parameter. Anything other than form or
      // grid falls back to icon view.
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
      
      // First set the current dv index correctly. 
      // If an id query param was given we always first use
      // this one and we find it's index:
      String nbr = request.getParameter("id");
      String command = request.getParameter("command");
      // An id parameter takes priority over navigation. If no item matches, the index stays
      // unchanged; with duplicate numbers the last match wins.
      if (nbr != null) {
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (nbr.equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
      // otherwise navigate according to the command parameter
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
      
      
      // now that we have a correct idx we can show the page:
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? 
          request.getParameter("app") : "erp";
      return servlet.wrap(request, app, "stock", language, translator,
          detailview, detailviewcontroller);
    } 
    
    else if ("new".equalsIgnoreCase(action)) {
      // The new item is appended at the end. Delete without a valid id relies on this when it
      // removes the last item.
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewStockArticle());
      dv.setIdx(dv.getItems().size() - 1);
      // set viewmode to form 
      dv.setViewMode(DetailView.ViewMode.form);
      // now that we have a correct idx we can show the page:
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? 
          request.getParameter("app") : "erp";
      return servlet.wrap(request, app, "stock", language, translator,
          detailview, detailviewcontroller);
    } 
    
    else if ("delete".equalsIgnoreCase(action)) {
      // read the number (id) from the request
      int nbr = -1;
      try {
        // A missing or non-numeric id leaves nbr at -1, which marks the item as a new, unsaved
        // one.
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException e) {
        // nothing
      }
      if (nbr > -1) {
        if (servlet.getWebSession(request.getSession()).deleteStockArticle(nbr)) {
          dv.setMessage("detail.delete.okay");
        } else {
          dv.setMessage("detail.delete.notokay");
        }
        dv.addAllItems(servlet.getWebSession(request.getSession()).getStockArticles(dv.getParent()));
      } else {
        // if the article was new then it is not in database
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }
      
      // Delete should always lead to icon view.
      dv.setViewMode(DetailView.ViewMode.icon);
      
      // now that deletion is done we can show the page:
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? 
          request.getParameter("app") : "erp";
      return servlet.wrap(request, app, "stock", language, translator,
          detailview, detailviewcontroller);
    } 
    
    else if ("checknumber".equalsIgnoreCase(action)) {
      // read the number (id) from the request
      int id = Integer.valueOf(request.getParameter("id"));
      int proposedNumber = servlet.getWebSession(request.getSession()).isStockArticleNumberAvailable(id);
      // The session returns the number it would accept, so any value other than id means the
      // number is taken and the proposed one is shown to the user.
      if (proposedNumber != id) {
        return translator.trl("stockarticle.number.notavailable", 
            new Object[]{proposedNumber});
      } else {
        return "okay";
      }
    } 
    
    else if ("checkname".equalsIgnoreCase(action)) {
      // read the name (id) from the request
      String id = request.getParameter("id");
      if (!servlet.getWebSession(request.getSession())
          .isStockArticleNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("stockarticle.name.notavailable");
      } else {
        return "okay";
      }
    } 
    
    else if ("setidx".equalsIgnoreCase(action)) {
      // read the number (id) from the request
      String id = request.getParameter("id");
      int i = 0;
      for (Map<String, Object> item : dv.getItems()) {
        // A null id parameter throws here, since equals is called on it.
        if (id.equals(item.get("number"))) {
          dv.setIdx(i);
        }
        i++;
      }
      return "okay";
    } 
    
    else if ("getidx".equalsIgnoreCase(action)) {
      // An empty list returns "0" instead of failing on the index lookup.
      if (dv.getItems().isEmpty()) return "0";
      return (String) dv.getItems().get(dv.getIdx()).get("number");
    }
    
    else if ("deleteimage".equalsIgnoreCase(action)) {
      // mark the image of the current item as deleted
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      // keep the number unchanged when saving
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      
      Map<String, Object> result = servlet.getWebSession(request.getSession())
          .saveStockArticle(dv.getItems().get(dv.getIdx()));
      // Returns "1" only when the save returned data and the image field came back null.
      if (result != null && !result.isEmpty() && result.get("image") == null) {
        return "1";
      }
      return "0";
    } else if ("showimage".equalsIgnoreCase(action)) {
      // read the number (id) from the request
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String) servlet.getWebSession(request.getSession())
          .getStockArticle(id).get("image");
      // png data is returned with a "<png>" prefix, anything else as empty string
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
   * Saves the posted form fields, reloads the list under the posted parent, selects the saved
   * item, then renders through GET as a "show" in form view.
   */
  @SuppressWarnings("unchecked")
  @Override
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator,
      HttpServletRequest request, Map<String, String> parameters) {
    
    if (parameters.get("save") != null) {
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("oldnbr", parameters.get("oldnbr"));
      map.put("number", parameters.get("number"));
      map.put("name", parameters.get("name"));
      map.put("stockgroup", parameters.get("stockgroup"));
      map.put("stockarticleunit", parameters.get("stockarticleunit"));
      map.put("detailcategory", parameters.get("detailcategory"));
      map.put("description", parameters.get("description"));
      // A checkbox counts as active for any non-empty value and inactive when missing or empty.
      map.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
      // The image key is left out when not posted, so the save call sees no image field.
      if (parameters.get("image") != null) {
        map.put("image", parameters.get("image"));
      }
      map.put("tara", parameters.get("tara"));
      
      
      // forward this to the server to save it:
      map = servlet
          .getWebSession(request.getSession()).saveStockArticle(map);
      
      int parent;
      try {
        // A non-numeric parent falls back to 0. A missing parent also reaches the catch, because
        // Integer.valueOf(null) throws NumberFormatException.
        parent = Integer.valueOf(request.getParameter("parent"));
      } catch (NumberFormatException exc) {
        parent = 0;
      }
      // Assumes the session already holds a detail view; without one this throws.
      DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
      dv.setParent(parent);
      dv.addAllItems(servlet.getWebSession(request.getSession())
          .getStockArticles(dv.getParent()));
      if (map != null && !map.isEmpty()) {
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          // Selects the saved item by the number the save returned, which may differ from the
          // posted one.
          if (map.get("number").equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
      } else {
        dv.setMessage("detail.save.notokay");
      }
      // These attributes override the request parameters in handleGetRequest, so the save ends in
      // "show" in form view.
      request.setAttribute("action", "show");
      // set attribute view, this will see the handler and it will call dv.toHtml(...) method for rendering the form
      request.setAttribute("view", "form");
    }
    // render the detailview through the get handler
    return handleGetRequest(servlet, language, translator, request);
  }
  
}
