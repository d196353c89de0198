/*
 * Serves the cockpit master-data page for fiscal classes. GET requests either render the session's
 * DetailView as HTML plus JavaScript wrapped in the page, or answer small checks with a plain
 * string. That view lives in the session under "detailview" and holds the loaded list, the
 * selected index, the query, the view mode and a message; every action reads or changes it. POST
 * saves a fiscal class from the form fields, reloads the list and selects the saved entry. It then
 * sets the request attributes action=show and view=form and hands over to the GET handler to
 * render the result.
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

public final class FiscalClassActionHandler implements ActionHandler {
	
  /**
   * The single shared instance. It has no per-request fields, so all state lives in the session's
   * DetailView.
   */
  private static ActionHandler instance = new FiscalClassActionHandler();
  
  private FiscalClassActionHandler() {
  }
  
  public static ActionHandler getInstance() {
    return instance;
  }
  
  @Override
  public String handleGetRequest(
      AmadeusCockpit servlet, 
      Language language,
      Translator translator,
      HttpServletRequest request) {

    // A request attribute overrides the parameter; handlePostRequest sets it to "show" so that a
    // save re-renders the view.
    String action = request.getParameter("action");
    if (request.getAttribute("action") != null)
      action = (String) request.getAttribute("action");
    
    String from = request.getParameter("from");

    // The session view is reused only when it belongs to fiscal classes; a view left by another
    // handler is dropped and rebuilt below.
    DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
    if (dv != null && !"fiscalclass".equals(dv.getId()))
      dv = null;

    // A missing or empty parent gives 0; for example, parent=3 gives 3.
    int parent = request.getParameter("parent") != null 
      && !request.getParameter("parent").isEmpty() 
      ? Integer.valueOf(request.getParameter("parent")) : 0;
    
    String query = request.getParameter("q");
    // Without a query, a show on an existing view reloads the full list and keeps the same number
    // selected rather than the same position.
    if (query == null) {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      } else if ("show".equalsIgnoreCase(action)) {
        // The selected number is read before the reload; an index past the end yields "0".
        String nbr = (dv.getItems().size() > dv.getIdx()) ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFiscalClasses());
        dv.setParent(0);
        if (nbr != null && !"-1".equals(nbr)) {
          int idx = 0;
          for (Map<String, Object> item : dv.getItems()) {
            if (nbr.equals(item.get("number")))
              dv.setIdx(idx);
            idx++;
          }
        }
      }
    } else {
      if (dv == null) {
        dv = this.makeNewDetailView(servlet, request, parent);
      }
      // A blank query such as "  " reloads every fiscal class and clears the stored query. Other
      // text is wrapped in wildcards, so q=vat searches "%vat%".
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFiscalClasses());
        dv.setQuery("");
      } else {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFiscalClasses("%" + query + "%"));
        dv.setQuery(query);
      }
      request.getSession().setAttribute("detailview", dv);
    }
    dv.getViewMode();
    
    if ("show".equalsIgnoreCase(action)) {
      dv.setFrom(from);
      
      String view = request.getParameter("view");
      if (request.getAttribute("view") != null)
        view = (String) request.getAttribute("view");
      // Form mode needs at least one item. "grid" is taken as asked, and any other value,
      // including none, falls back to icon.
      if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty())
        dv.setViewMode(DetailView.ViewMode.form);
      else if ("grid".equals(view)) {
        dv.setViewMode(DetailView.ViewMode.grid);
      } else
        dv.setViewMode(DetailView.ViewMode.icon);
      
      String nbr = request.getParameter("id");
      String command = request.getParameter("command");
      
      // An explicit id selects the entry with that number. With duplicates the last match wins;
      // with no match the index is unchanged.
      if (nbr != null) {
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (nbr.equals(item.get("number")))
            dv.setIdx(i);
          i++;
        }
      } else if (command != null && request.getAttribute("action") == null) {
        if ("first".equalsIgnoreCase(command))
          dv.first();
        else if ("prev".equalsIgnoreCase(command))
          dv.prev();
        else if ("next".equalsIgnoreCase(command))
          dv.next();
        else if ("last".equalsIgnoreCase(command))
          dv.last();
      }
      
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("new".equalsIgnoreCase(action)) {
      // The new unsaved fiscal class is appended at the end of the list, selected and shown as a
      // form.
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewFiscalClass());
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(DetailView.ViewMode.form);
      
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("delete".equalsIgnoreCase(action)) {
      // A missing or non-numeric id leaves nbr at -1, and the else branch below handles that case.
      int nbr = -1;
      try {
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException e) {
      }
      
      if (nbr > -1) {
        // The list is reloaded whether or not the delete succeeded, and the parent is reset to 0.
        if (servlet.getWebSession(request.getSession()).deleteFiscalClass(nbr)) {
          dv.setMessage("detail.delete.okay");
        } else {
          dv.setMessage("detail.delete.notokay");
        }
        
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFiscalClasses());
        dv.setParent(0);
      } else {
        // With no valid id, the last list entry is dropped, which is where "new" appends its
        // unsaved item.
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }
      
      dv.setViewMode(DetailView.ViewMode.icon);
      
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("checknumber".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      // The web session returns the requested number when it is free, otherwise a proposal. For
      // example, id=5 answered with 6 yields the translated notice naming 6; an answer of 5 yields
      // "okay".
      int proposedNumber = servlet.getWebSession(request.getSession()).isFiscalClassNumberAvailable(id);
      if (proposedNumber != id)
        return translator.trl("fiscalclass.number.notavailable", new Object[] {Integer.valueOf(proposedNumber)});
      return "okay";
    } else if ("checkname".equalsIgnoreCase(action)) {
      String id = request.getParameter("id");
      if (!servlet.getWebSession(request.getSession()).isFiscalClassNameAvailable(
          id,
          Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("fiscalclass.name.notavailable");
      }
      return "okay";
    } else if ("setidx".equalsIgnoreCase(action)) {
      // Selection changes without rendering; the reply is "okay" even when no number matches.
      String id = request.getParameter("id");
      int i = 0;
      for (Map<String, Object> item : dv.getItems()) {
        if (id.equals(item.get("number")))
          dv.setIdx(i);
        i++;
      }
      return "okay";
    } else if ("getidx".equalsIgnoreCase(action)) {
      if (dv.getItems().isEmpty())
        return "0";
      return (String) dv.getItems().get(dv.getIdx()).get("number");
    } else if ("deleteimage".equalsIgnoreCase(action)) {
      // The selected entry's image is set to "-1" and its oldnbr to its own number before it is
      // saved. "1" comes back only for a non-empty result without an image.
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> result = servlet.getWebSession(request.getSession()).saveFiscalClass(dv.getItems().get(dv.getIdx()));
      if (result != null && !result.isEmpty() && result.get("image") == null) {
        return "1";
      }
      return "0";
    } else if ("showimage".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String) servlet.getWebSession(request.getSession()).getFiscalClass(id).get("image");
      // Only PNG data URLs are served: the prefix is stripped and "<png>" is put before the base64
      // payload.
      if (image != null && image.startsWith("data:image/png;base64,")) {
        image = image.substring("data:image/png;base64,".length());
        return "<png>" + image;
      }
      return "";
    }
    return "";
  }
  
  /**
   * Loads every fiscal class into a fresh view and stores it in the session, replacing any earlier
   * "detailview".
   */
  private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
    DetailView dv = new DetailView("pos", "masterdata", "fiscalclass", "fiscalclasses", 
        parent, 
        null);
        
    dv.addAllItems(servlet.getWebSession(request.getSession()).getFiscalClasses());
    
    request.getSession().setAttribute("detailview", dv);
    return dv;
  }
  
  @Override
  public String handlePostRequest(
      AmadeusCockpit servlet, 
      Language language, 
      Translator translator,
      HttpServletRequest request,
      Map<String, String> parameters) {
    
    // Only a submit carrying "save" stores anything; every POST ends in handleGetRequest.
    if (parameters.get("save") != null) {
      Map<String, Object> fiscalclass = new HashMap<String, Object>();
      fiscalclass.put("oldnbr", parameters.get("oldnbr"));
      fiscalclass.put("number", parameters.get("number"));
      fiscalclass.put("name", parameters.get("name"));
      fiscalclass.put("description", parameters.get("description"));
      
      // An absent or empty flag becomes "false"; any other value becomes "true".
      fiscalclass.put("active", 
          parameters.get("active") == null || parameters.get("active").isEmpty() ? "false" : "true");
          
      if (parameters.get("image") != null)
        fiscalclass.put("image", parameters.get("image"));
          
      fiscalclass = servlet.getWebSession(request.getSession()).saveFiscalClass(fiscalclass);
      DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
      if (dv == null)
        dv = makeNewDetailView(servlet, request, 0);
      
      dv.addAllItems(servlet.getWebSession(request.getSession()).getFiscalClasses());
      
      // A null or empty save result counts as failure. On success the saved number is selected, so
      // saving number 7 moves the index to the entry numbered 7.
      if (fiscalclass != null && !fiscalclass.isEmpty()) {
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (fiscalclass.get("number").equals(item.get("number")))
            dv.setIdx(i);
          i++;
        }
      } else {
        dv.setMessage("detail.save.notokay");
      }
      
      // These attributes override the parameters in handleGetRequest, which then shows the saved
      // entry as a form.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
      
    } 
    return handleGetRequest(servlet, language, translator, request);
  }
  
}
