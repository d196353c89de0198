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
 * Singleton handler for stock article units, with the same session-held DetailView flow as stock
 * articles but without a parent hierarchy.
 */
public final class StockArticleUnitActionHandler implements ActionHandler {

  private static ActionHandler instance = new StockArticleUnitActionHandler();

  private StockArticleUnitActionHandler() {
    
  }
  
  public static ActionHandler getInstance() {
    return instance;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator,
      HttpServletRequest request) {
    // A request attribute overrides the action parameter, so a POST can forward into GET as
    // "show".
    String action = request.getParameter("action");
    if (request.getAttribute("action") != null) {
      action = (String) request.getAttribute("action");
    }
    
    String from = request.getParameter("from");
    DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
    // The session slot is shared with other detail views, so one built for another entity is
    // discarded.
    if (dv != null && !"stockarticleunit".equals(dv.getId())) {
      dv = null;
    }
    
    // The parent value is read but units are always loaded without one, and the parent is reset to
    // 0 on reload.
    int parent = request.getParameter("parent") != null ? Integer.valueOf(request.getParameter("parent")) : 0;
    
    
    
    // fill items depending on whether a query param was set or not
    String query = request.getParameter("q");
    if (query == null) {
      if (dv == null) {
        dv = new DetailView("erp", "stock", "stockarticleunit", 
            "stockarticleunits", null, parent, null);
        dv.addAllItems(servlet.getWebSession(request.getSession()).getStockArticleUnits());
        request.getSession().setAttribute("detailview", dv);
      } else {
        // refresh data only on "show", other actions work on the stored object
        if ("show".equalsIgnoreCase(action)) {
          // Remembers the current item's number so the index can be restored after reloading.
          String nbr = dv.getItems().size() > dv.getIdx() ? 
              (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
          dv.addAllItems(servlet.getWebSession(request.getSession()).getStockArticleUnits());
          dv.setParent(0);
          // "-1" is skipped, so a new unsaved item does not move the index.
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
        dv = new DetailView("erp", "stock", "stockarticleunit", 
            "stockarticleunits", null, parent, null);
        request.getSession().setAttribute("detailview", dv);
      }
      // if query was empty add all data
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getStockArticleUnits());
        dv.setQuery("");
      } 
      // if query was set search for data
      else {
        dv.addAllItems(servlet.getWebSession(request.getSession())
            .getStockArticleUnits("%" + query + "%"));
        dv.setQuery(query);
      }
      request.getSession().setAttribute("detailview", dv);
    }
    dv.getViewMode();
    
    
    // the current page needs valid detailview object and valid idx value.
    if ("show".equalsIgnoreCase(action)) {
      // the from value comes from request param "from"
      dv.setFrom(from);
      
      // if a view param was send (eg when returning from the form of this unit)
      // set the viewmode accordingly.
      String view = request.getParameter("view");
      // A view attribute set by POST wins over the parameter; anything other than form or grid
      // falls back to icon view.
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
      // An id parameter takes priority over navigation; if no item matches, the index stays
      // unchanged.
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
      return servlet.wrap(request, app, "masterdata", language, translator,
          detailview, detailviewcontroller);
    }
    
    else if ("new".equalsIgnoreCase(action)) {
      // The new unit is appended at the end, which the delete of an unsaved unit relies on.
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewStockArticleUnit());
      dv.setIdx(dv.getItems().size() - 1);
      // set viewmode to form 
      dv.setViewMode(DetailView.ViewMode.form);
      // now that we have a correct idx we can show the page:
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? 
          request.getParameter("app") : "erp";
      return servlet.wrap(request, app, "masterdata", language, translator,
          detailview, detailviewcontroller);
    } 
    else if ("delete".equalsIgnoreCase(action)) {
      // read the number (id) from the request
      int nbr = -1;
      try {
        // A missing or non-numeric id leaves -1, meaning the unit was never saved.
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException e) {
        // nothing
      }
      if (nbr > -1) {
        if (servlet.getWebSession(request.getSession()).deleteStockArticleUnit(nbr)) {
          dv.setMessage("detail.delete.okay");
        } else {
          dv.setMessage("detail.delete.notokay");
        }
        dv.addAllItems(servlet.getWebSession(request.getSession()).getStockArticleUnits());
        dv.setParent(0);
      } else {
        // if the unit was new then it is not in database
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }
      
      // Delete should always lead to icon view.
      dv.setViewMode(DetailView.ViewMode.icon);
      
      // now that deletion is done we can show the page:
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? 
          request.getParameter("app") : "erp";
      return servlet.wrap(request, app, "masterdata", language, translator,
          detailview, detailviewcontroller);
    } 
    else if ("checknumber".equalsIgnoreCase(action)) {
      // read the number (id) from the request
      int id = Integer.valueOf(request.getParameter("id"));
      int proposedNumber = servlet.getWebSession(request.getSession()).isStockArticleUnitNumberAvailable(id);
      // Any returned number other than id means the number is taken; the suggested one is shown
      // instead.
      if (proposedNumber != id) {
        return translator.trl("stockarticleunit.number.notavailable", 
            new Object[]{proposedNumber});
      } else {
        return "okay";
      }
    } 
    else if ("checkname".equalsIgnoreCase(action)) {
      // read the name (id) from the request
      String id = request.getParameter("id");
      if (!servlet.getWebSession(request.getSession())
          .isStockArticleUnitNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("stockarticleunit.name.notavailable");
      } else {
        return "okay";
      }
    } 
    else if ("setidx".equalsIgnoreCase(action)) {
      // read the number (id) from the request
      String id = request.getParameter("id");
      int i = 0;
      for (Map<String, Object> item : dv.getItems()) {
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
          .saveStockArticleUnit(dv.getItems().get(dv.getIdx()));
      if (result != null && !result.isEmpty() && result.get("image") == null) {
        return "1";
      }
      return "0";
    } else if ("showimage".equalsIgnoreCase(action)) {
      // read the number (id) from the request
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String) servlet.getWebSession(request.getSession())
          .getStockArticleUnit(id).get("image");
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
   * Saves the posted unit fields, reloads all units, selects the saved one, then renders through
   * GET as "show" in form view.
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
        map.put("description", parameters.get("description"));
        map.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
        if (parameters.get("image") != null) {
          map.put("image", parameters.get("image"));
        }
        map.put("measure", parameters.get("measure"));
        map.put("metricunit", parameters.get("metricunit"));
        map.put("package", parameters.get("package"));
        
        // forward this to the server to save it:
        map = servlet
            .getWebSession(request.getSession()).saveStockArticleUnit(map);
        // Assumes a detail view is already in the session.
        DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
        dv.addAllItems(servlet.getWebSession(request.getSession()).getStockArticleUnits());
        if (map != null && !map.isEmpty()) {
          dv.setMessage("detail.save.okay");
          int i = 0;
          for (Map<String, Object> item : dv.getItems()) {
            // Matches on the number returned by the save; map.get("number") must not be null here.
            if (map.get("number").equals(item.get("number"))) {
              dv.setIdx(i);
            }
            i++;
          }
        } else {
          dv.setMessage("detail.save.notokay");
        }
        request.setAttribute("action", "show");
        // set attribute view, this will see the handler and it will call dv.toHtml(...) method for rendering the form
        request.setAttribute("view", "form");
      }
      // render the detailview through the get handler
      return handleGetRequest(servlet, language, translator, request);
  }
}
