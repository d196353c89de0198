/*
 * Serves the cockpit's virtual-document management screen and keeps its state in a DetailView
 * stored in the HTTP session under "detailview": the loaded items, the selected index, the query
 * and the view mode. handleGetRequest reuses that view or rebuilds it, and may reload or filter
 * its items through the web session. It then dispatches on the action: page actions render HTML
 * and JavaScript wrapped in the management page, while check, index and image actions return short
 * strings to client-side calls. handlePostRequest saves a submitted form, sets the request
 * attributes "action" and "view", and forwards to handleGetRequest, where those attributes
 * override the request parameters.
 */
package amadeus.web.cockpit.handler.pos.management;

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
 * Handles virtual document actions.
 * 
 */
public final class VirtualDocumentActionHandler implements ActionHandler {

  /**
   * Shared instance. The handler has no per-user fields, so all per-user state lives in the
   * session's DetailView.
   */
  private static ActionHandler instance = new VirtualDocumentActionHandler();

  private VirtualDocumentActionHandler() {
  }

  public static ActionHandler getInstance() {
    return instance;
  }

  @Override
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
    // The request attribute wins over the parameter; handlePostRequest sets it to "show" before
    // forwarding here.
    String action = request.getParameter("action");
    if (request.getAttribute("action") != null)
      action = (String)request.getAttribute("action");
    String from = request.getParameter("from");
    // The session key "detailview" is shared with other screens, so a view whose id is not
    // "virtualdocument" is dropped and rebuilt below.
    DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
    if (dv != null && !"virtualdocument".equals(dv.getId()))
      dv = null;

    int parent = 0;
    // An empty "parent" string is skipped here, like the waiter handler, which checks for empty
    // first.
    if (StringUtils.isNotEmpty(request.getParameter("parent")))
      parent = Integer.valueOf(request.getParameter("parent"));

    String query = request.getParameter("q");
    if (query == null) {
      // no query ==> show entire list, cancel
      if (dv == null)
        dv = makeNewDetailView(servlet, request, parent);
      else if ("show".equalsIgnoreCase(action)) {
        // back to list from form
        String nbr = (dv.getItems().size() > dv.getIdx()) ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
        dv.addAllItems(servlet.getWebSession(request.getSession()).getVirtualDocuments());
        dv.setParent(0);
        // A number of "-1" is not searched for, so the index stays as the reload left it.
        if (nbr != null && !"-1".equals(nbr)) {
          int idx = 0;
          // Linear search by number. With duplicates the last match wins, and with no match the
          // index is unchanged.
          for (Map<String, Object> item : dv.getItems()) {
            if (nbr.equals(item.get("number")))
              dv.setIdx(idx);
            ++idx;
          }
        }
      }
    } else {
      // query ==> perform it
      if (dv == null)
        dv = makeNewDetailView(servlet, request, parent);
      // A blank or whitespace-only query lists everything and stores "". Otherwise the query is
      // wrapped in %, so q="bar" passes "%bar%" and "bar" is kept as the view's query.
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getVirtualDocuments());
        dv.setQuery("");
      } else {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getVirtualDocuments("%" + query + "%"));
        dv.setQuery(query);
      }
      // Stores the view again so the query branch always leaves the current view in the session.
      request.getSession().setAttribute("detailview", dv);
    }

    // show current or selected item
    DetailView.ViewMode viewMode = dv.getViewMode();
    if ("show".equalsIgnoreCase(action)) {
      dv.setFrom(from);

      // may be specified by user via parameter or set after saving
      String view = request.getParameter("view");
      if (request.getAttribute("view") != null)
        view = (String)request.getAttribute("view");
      // Form view only when there is at least one item to show. "grid" selects grid, and any other
      // value, including none, falls back to icon.
      if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty())
        dv.setViewMode(DetailView.ViewMode.form);
      else if ("grid".equals(view))
        dv.setViewMode(DetailView.ViewMode.grid);
      else
        dv.setViewMode(DetailView.ViewMode.icon);

      // select one if selected
      String nbr = request.getParameter("id");
      String command = request.getParameter("command");
      // An explicit "id" takes precedence over a navigation command. If no item has that number,
      // the selection is unchanged.
      if (nbr != null) {
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (nbr.equals(item.get("number")))
            dv.setIdx(i);
          ++i;
        }
      } else if (command != null && request.getAttribute("action") == null) {
        // do not go when called from fwd at saveVirtualdocument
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

      // The "app" parameter picks the page wrapper and defaults to "pos".
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
    } else if ("new".equalsIgnoreCase(action)) {
      // create a new item
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewVirtualDocument());
      // addItem appends, so the new record sits at the last index, for example index 4 in a list
      // that now holds 5. Form view opens it for editing.
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(DetailView.ViewMode.form);
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
    } else if ("delete".equalsIgnoreCase(action)) {
      // -1 marks a missing or non-numeric id, and this chooses the branch that discards an unsaved
      // new record.
      int nbr = -1;
      try {
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException ex) {
      }

      if (nbr > -1) {
        // After a real delete, the list is reloaded whatever the outcome, so the view reflects the
        // stored state.
        if (servlet.getWebSession(request.getSession()).deleteVirtualDocument(nbr))
          dv.setMessage("detail.delete.okay");
        else
          dv.setMessage("detail.delete.notokay");
        dv.addAllItems(servlet.getWebSession(request.getSession()).getVirtualDocuments());
        dv.setParent(0);
      } else {
        // remove last item if it was a new record
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }
      // Returns to icon view after either kind of delete.
      dv.setViewMode(DetailView.ViewMode.icon);
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
    } else if ("checknumber".equalsIgnoreCase(action)) {
      // check on client side if number is available
      int id =  Integer.valueOf(request.getParameter("id"));
      // The web session answers with a usable number. If it differs from the requested one, for
      // example 5 requested and 6 returned, the client gets a translated message carrying 6.
      int proposedNumber = servlet.getWebSession(request.getSession()).isVirtualDocumentNumberAvailable(id);
      if (proposedNumber != id)
        return translator.trl("virtualdocument.number.notavailable", proposedNumber);
      else
        return "okay";
    } else if ("checkname".equalsIgnoreCase(action)) {
      // check on client side if name is available
      String id = request.getParameter("id");
      // Passes the candidate name together with the number of the currently selected record,
      // parsed from its string form.
      if (!servlet.getWebSession(request.getSession()).isVirtualDocumentNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number"))))
        return translator.trl("virtualdocument.name.notavailable");
      else
        return "okay";
    } else if ("setidx".equalsIgnoreCase(action)) {
      // set index to current entry if available
      String id = request.getParameter("id");
      // Selects the item with the given number. It answers "okay" even when nothing matches.
      int i = 0;
      for (Map<String, Object> item : dv.getItems()) {
        if (id.equals(item.get("number")))
          dv.setIdx(i);
        ++i;
      }
      return "okay";
    } else if ("getidx".equalsIgnoreCase(action)) {
      // tell current number of active entry
      if (dv.getItems().isEmpty())
        return "0";
      // Returns the selected record's number as a string, or "0" when the list is empty.
      return (String)dv.getItems().get(dv.getIdx()).get("number");
    } else if ("deleteimage".equalsIgnoreCase(action)) {
      // deleting of image is a save of image field with -1
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      // Copies the current number into "oldnbr", the same field the form save sends alongside
      // "number".
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> result = servlet.getWebSession(request.getSession()).saveVirtualDocument(dv.getItems().get(dv.getIdx()));
      // "1" only when the save returned a non-empty map with no image. A null or empty result, or
      // a remaining image, gives "0".
      if (result != null && !result.isEmpty() && result.get("image") == null)
        return "1"; // saved, no image
      else
        return "0";
    } else if ("showimage".equalsIgnoreCase(action)) {
      // get image data depending on the actual id
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String)servlet.getWebSession(request.getSession()).getVirtualDocument(id).get("image");
      // Only PNG data URIs are returned. The data-URI prefix is replaced by the marker "<png>", so
      // "data:image/png;base64,ABC" becomes "<png>ABC". Anything else yields "".
      if (image != null && image.startsWith("data:image/png;base64,")) {
        image = image.substring("data:image/png;base64,".length());
        return "<png>" + image;
      } else
        return "";
    }

    // An unknown or missing action gives an empty response.
    return "";
  }

  private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
    DetailView dv = new DetailView("pos", "management", "virtualdocument", "virtualdocuments", null, parent, null);
    dv.addAllItems(servlet.getWebSession(request.getSession()).getVirtualDocuments());
    // Stored in the session so later requests from the same user reuse the loaded list and
    // selection.
    request.getSession().setAttribute("detailview", dv);
    return dv;
  }

  @Override
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator,
                                  HttpServletRequest request, Map<String, String> parameters) {
    // Only posts carrying "save" change data. Any other post just renders through the GET path.
    if (parameters.get("save") != null) {
      Map<String, Object> vdoc = new HashMap<>();
      vdoc.put("oldnbr", parameters.get("oldnbr"));
      vdoc.put("number", parameters.get("number"));
      vdoc.put("name", parameters.get("name"));
      vdoc.put("description", parameters.get("description"));
      // A checkbox-style field: any non-empty value is "true", and a missing or empty value is
      // "false".
      vdoc.put("active", parameters.get("active") == null || parameters.get("active").isEmpty() ? "false" : "true");
      // The image is put only when sent, so a form without it leaves the key absent from the saved
      // map.
      if (parameters.get("image") != null)
        vdoc.put("image", parameters.get("image"));
      vdoc.put("doctype", parameters.get("doctype"));
      vdoc.put("maplocation", parameters.get("maplocation"));

      // Report fields are added only when they are not blank.
      if (StringUtils.trimToNull(parameters.get("reportwaiter")) != null)
        vdoc.put("reportwaiter", parameters.get("reportwaiter"));
      if (StringUtils.trimToNull(parameters.get("reportorganization")) != null)
        vdoc.put("reportorganization", parameters.get("reportorganization"));

      // The save result replaces the map. A null or empty result is treated as failure below.
      vdoc = servlet.getWebSession(request.getSession()).saveVirtualDocument(vdoc);
      
      DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, 0);
      }
      // Reloads before searching, so the saved record's current number can be found in the list.
      dv.addAllItems(servlet.getWebSession(request.getSession()).getVirtualDocuments());
      
      if (vdoc != null && !vdoc.isEmpty()) {
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          // Selects the saved record by its number as returned from the save.
          if (vdoc.get("number").equals(item.get("number")))
            dv.setIdx(i);
          ++i;
        }
      } else
        dv.setMessage("detail.save.notokay");
      
      // Tells the forwarded handleGetRequest to show the saved record in form view. The attribute
      // on "action" also suppresses any navigation command.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
    }
    
    return handleGetRequest(servlet, language, translator, request);
  }
}
