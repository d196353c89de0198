/*
 * Serves the cockpit's category master-data screen, where categories are listed under a numeric
 * parent, browsed, created, deleted, checked and saved. A DetailView in the session slot
 * "detailview" holds the loaded categories, the current index, the parent and lookup lists. It is
 * reused only when its id is "category" and is rebuilt otherwise. GET actions "show", "new" and
 * "delete" return a full page wrapped by the servlet, and the others return short text for script
 * calls. POST saves a category, reloads that parent's list and then re-enters handleGetRequest to
 * show the saved record as a form.
 */
package amadeus.web.cockpit.handler.pos.masterdata;

import amadeus.branch.documents.types.DocumentType;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.dhtmlx.view.DetailView.ViewMode;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * One static instance serves all users, so all per-user state sits in the session's DetailView.
 */
public final class CategoryActionHandler implements ActionHandler {

  private static ActionHandler instance = new CategoryActionHandler();
  
  private CategoryActionHandler() {
    super();
  }
  
  public static ActionHandler getInstance() {
    return instance;
  }
  
  @Override
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
    String action = request.getParameter("action");
    // The attribute set by handlePostRequest wins over the "action" parameter, which turns a save
    // into a "show".
    if (request.getAttribute("action") != null) {
      action = (String)request.getAttribute("action");
    }
    String from = request.getParameter("from");
    
    // The waiter-team handler also uses the "detailview" slot, so any view whose id is not
    // "category" is discarded.
    DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
    if (dv != null) {
      if (!"category".equals(dv.getId())) {
        dv = null;
      }
    }
    
    // The request's parent defaults to 0, and a non-numeric value makes Integer.valueOf throw.
    int parent = (request.getParameter("parent") != null) ? Integer.valueOf(request.getParameter("parent")) : 0;
    
    String query = request.getParameter("q");
    if (query == null) {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);    
      } else {
        if ("show".equalsIgnoreCase(action)) {
          // The current number is captured before reloading so the same category can be
          // reselected. The reload uses the request's parent and stores it in the view, so a
          // "show" without "parent" switches to level 0.
          String nbr = (dv.getItems().size() > dv.getIdx()) ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
          dv.addAllItems(servlet.getWebSession(request.getSession()).getCategories(parent));
          dv.setParent(parent);
          if (nbr != null) {
            if (!"-1".equals(nbr)) {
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
      }
    } else {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);   
      }
      // Queries filter within the view's own parent rather than the request's. A blank query
      // reloads that parent's full list, and other text matches by "%text%".
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getCategories(dv.getParent()));
        dv.setQuery("");
      } else {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getCategories("%" + query + "%", dv.getParent()));
        dv.setQuery(query);
      }
      request.getSession().setAttribute("detailview", dv);
    }
    
    @SuppressWarnings("unused")
    ViewMode mode = dv.getViewMode();
    
    if ("show".equalsIgnoreCase(action)) {
      dv.setFrom(from);
      
      String viewName = request.getParameter("view");
      if (request.getAttribute("view") != null) {
        viewName = (String)request.getAttribute("view");
      }
      
      // "form" is honoured only when there are items; otherwise, as for unknown names, the view
      // falls back to icons.
      if ("form".equals(viewName) && dv.getItems() != null && !dv.getItems().isEmpty()) {
        dv.setViewMode(ViewMode.form);  
      } else if ("grid".equals(viewName)) {
        dv.setViewMode(ViewMode.grid);
      } else {
        dv.setViewMode(ViewMode.icon);
      }
       
      String nbr = request.getParameter("id");
      String command = request.getParameter("command");
      // A given id selects the last item whose number matches. Without an id, a navigation command
      // moves the cursor unless the action came from a save.
      if (nbr != null) {
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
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
      
      String detailview = dv.toHtml(servlet, request, language, translator);        
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller); 
    } else if ("new".equalsIgnoreCase(action)) {
      // The new blank category is appended and selected so the form shows it.
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewCategory());
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(ViewMode.form);
      String detailview = dv.toHtml(servlet, request, language, translator);        
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller); 
    } else if ("delete".equalsIgnoreCase(action)) {
      int nbr = -1;
      try {
        // Missing or non-numeric ids leave -1, which skips the server-side delete.
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException exc) {        
      }
      if (nbr > -1) {
        if (servlet.getWebSession(request.getSession()).deleteCategory(nbr)) {
          dv.setMessage("detail.delete.okay");
        } else {
          dv.setMessage("detail.delete.notokay");
        }
        // After a delete attempt the list is reloaded for the view's current parent.
        dv.addAllItems(servlet.getWebSession(request.getSession()).getCategories(dv.getParent()));
      } else {
        // Without a usable id the last item is removed, which is where "new" appends its blank
        // category.
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }
      // contains is called on the fixed failure key. When the message is that key or a part of it,
      // the current view mode is kept and the form stays open; otherwise the view switches to
      // icons.
      if (!"detail.delete.notokay".contains(dv.getMessage())) {
        dv.setViewMode(ViewMode.icon);
      }
      String detailview = dv.toHtml(servlet, request, language, translator);        
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("checknumber".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      // A returned number different from the requested one is offered in the message. For example,
      // asking for 12 and getting 13 produces the notavailable text with 13.
      int proposedNumber = servlet.getWebSession(request.getSession()).isCategoryNumberAvailable(id);
      if (proposedNumber != id) {
        return translator.trl("category.number.notavailable", proposedNumber);
      } else {
        return "okay";
      }
    } else if ("checkname".equalsIgnoreCase(action)) {
      String id = request.getParameter("id");
      // The candidate name is checked together with the current item's number, which must be
      // numeric.
      if (!servlet.getWebSession(request.getSession()).isCategoryNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("category.name.notavailable");
      } else {
        return "okay";
      }
    } else if ("setidx".equalsIgnoreCase(action)) {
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
      // With no items "0" is returned; otherwise the current item's number is returned.
      if (dv.getItems().isEmpty()) {
        return "0";
      }
      return (String)dv.getItems().get(dv.getIdx()).get("number");
    } else if ("deleteimage".equalsIgnoreCase(action)) {
      // Saves the current category with image "-1" and oldnbr set to its own number. "1" is
      // returned only if the result is non-empty and has no image.
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> result = servlet.getWebSession(request.getSession()).saveCategory(dv.getItems().get(dv.getIdx()));
      if ((result == null) || (result.isEmpty()) || (result.get("image") != null)) {
        return "0";
      }
      return "1";
    } else if ("showimage".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String)servlet.getWebSession(request.getSession()).getCategory(id).get("image");
      // A PNG data URL loses its prefix and gets the "<png>" marker. Anything else, including no
      // image, returns "".
      if ((image != null) && (image.startsWith("data:image/png;base64,"))) {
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
   * Besides the parent's categories, the view carries lookup lists under "grosscategories",
   * "vats", "documents" and "virtualdocuments", the last two for DocumentType.BON. They are loaded
   * only here, so a reused session view keeps the lists it was built with.
   */
  private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
    DetailView dv = new DetailView("pos", "masterdata", "category", "categories", "detailcategory", parent, null);
    dv.addAllItems(servlet.getWebSession(request.getSession()).getCategories(parent));
    dv.addParam("grosscategories", servlet.getWebSession(request.getSession()).getGrossCategories());
    dv.addParam("vats", servlet.getWebSession(request.getSession()).getVats());
    dv.addParam("documents", servlet.getWebSession(request.getSession()).getDocuments(DocumentType.BON));
    dv.addParam("virtualdocuments", servlet.getWebSession(request.getSession()).getVirtualDocuments(DocumentType.BON));
    request.getSession().setAttribute("detailview", dv);
    return dv;
  }
  
  @Override
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
    // Only a POST with "save" writes data; every POST ends by rendering through handleGetRequest.
    if (parameters.get("save") != null) {
      // The five bon fields are stored under "bon1.number" to "bon5.number".
      String bon1 = parameters.get("bon1");
      String bon2 = parameters.get("bon2");
      String bon3 = parameters.get("bon3");
      String bon4 = parameters.get("bon4");
      String bon5 = parameters.get("bon5");
      
      Map<String, Object> category = new HashMap<>();
      category.put("oldnbr", parameters.get("oldnbr"));
      category.put("number", parameters.get("number"));
      category.put("name", parameters.get("name"));
      category.put("grosscategory", parameters.get("grosscategory"));
      category.put("vat1", parameters.get("vat1"));
      category.put("vat2", parameters.get("vat2"));
      category.put("description", parameters.get("description"));
      // Any non-empty "active" value means "true", and an absent field means "false".
      category.put("active", ((parameters.get("active") != null) && (!parameters.get("active").isEmpty())) ? "true" : "false");
      // "image" is put into the map only when submitted.
      if (parameters.get("image") != null) {
        category.put("image", parameters.get("image"));
      }
      category.put("bon1.number", bon1);
      category.put("bon2.number", bon2);
      category.put("bon3.number", bon3);
      category.put("bon4.number", bon4);
      category.put("bon5.number", bon5);
      
      category = servlet.getWebSession(request.getSession()).saveCategory(category);
      
      int parent;
      // Integer.valueOf throws NumberFormatException for both a null and a non-numeric parent, so
      // either case falls back to 0.
      try {
        parent = Integer.valueOf(request.getParameter("parent"));
      } catch (NumberFormatException exc) {
        parent = 0;
      }
      
      DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      } 
      // The parent is set before the reload, so the list shows the level the form was posted from.
      dv.setParent(parent);
      dv.addAllItems(servlet.getWebSession(request.getSession()).getCategories(dv.getParent()));
      
      // A null or empty save result is reported as a failure. Otherwise the saved category's
      // number selects it in the reloaded list.
      if ((category != null) && (!category.isEmpty())) {
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (category.get("number").equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
      } else {
        dv.setMessage("detail.save.notokay");
      }

      // These attributes make handleGetRequest render a "show" in form view of the saved record.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
    }
    return handleGetRequest(servlet, language, translator, request);
  }

}
