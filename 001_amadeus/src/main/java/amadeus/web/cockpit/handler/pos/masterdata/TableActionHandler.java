/*
 * Serves the cockpit masterdata page whose detail view has the id "table", keeping that view in
 * the session under "detailview". GET requests read an action, which a request attribute
 * overrides, load or reuse the view, and either render it through servlet.wrap or answer a check
 * with a short string. POST requests with a save field build a record map from the form, store it
 * through the web session's saveVat, reload the items and select the saved number. They then set
 * the request attributes action=show and view=form and hand over to the GET path. Items are
 * matched by their string "number" value.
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
 *
 * TableActionHandler.
 *
 */
public final class TableActionHandler implements ActionHandler {

  /** The singelton instance. */
  private static ActionHandler instance = new TableActionHandler();

  /**
   * Default constructor.
   */
  private TableActionHandler(){
    super();
  }

  /**
   * To get an instance of this action handler object.
   * @return the singleton instance.
   */
  public static ActionHandler getInstance(){
    return instance;
  }

  @Override
  @SuppressWarnings("unchecked")
  public String handleGetRequest(final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request) {
    // handlePostRequest sets this attribute to "show" after a save, so the GET logic renders the
    // result instead of reading the original parameter.
    String action = request.getParameter("action");
    if (request.getAttribute("action") != null){
      action = (String)request.getAttribute("action");
    }
    String from = request.getParameter("from");
    // One session attribute holds the detail view for every masterdata page; a view whose id is
    // not "table" is dropped and rebuilt here.
    DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
    if (dv != null && !"table".equals(dv.getId())){
      dv = null;
    }
    // A missing or empty parent gives 0; a non-numeric one makes Integer.valueOf throw
    // NumberFormatException.
    int parent = (request.getParameter("parent") != null && !request.getParameter("parent").isEmpty()) ? Integer.valueOf(request.getParameter("parent")) : 0;
    // Without a query the existing view is kept as it is; with one, its items are reloaded either
    // in full or filtered.
    String query = request.getParameter("q");
    if (query == null){
      if (dv == null){
        dv = makeNewDetailView(servlet, request, parent);
      } else {
        if ("show".equalsIgnoreCase(action)) {
          // Remembers the selected item's number before reloading so the same record stays
          // selected; an index past the end gives "0". Example: idx 2 holding number "7" moves to
          // wherever "7" sits in the reloaded list.
          String nbr = dv.getItems().size() > dv.getIdx() ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
          dv.addAllItems(servlet.getWebSession(request.getSession()).getVats());
          dv.setParent(0);
          if (nbr != null && !"-1".equals(nbr)){
            // If no item matches, the index stays as it was; with several matches the last one
            // wins, since the loop does not stop.
            int idx = 0;
            for (Map<String, Object> item : dv.getItems()){
              if (nbr.equals(item.get("number"))){
                dv.setIdx(idx);
              }
              idx++;
            }
          }
        }
      }
    } else {
      if (dv == null){
        dv = makeNewDetailView(servlet, request, parent);
      }
      // A blank query such as "   " loads every record and clears the stored query; otherwise the
      // text is wrapped in % signs, so "ab" is passed as "%ab%".
      if (StringUtils.trimToNull(query) == null){
        dv.addAllItems(servlet.getWebSession(request.getSession()).getVats());
        dv.setQuery("");
      } else {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getVats("%" + query + "%"));
        dv.setQuery(query);
      }
      request.getSession().setAttribute("detailview", dv);
    }
    dv.getViewMode();
    if ("show".equalsIgnoreCase(action)){
      dv.setFrom(from);
      String view = request.getParameter("view");
      if (request.getAttribute("view") != null){
        view = (String)request.getAttribute("view");
      }
      // The form view is chosen only when there is at least one item; any other or missing view
      // value falls back to icon.
      if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty()){
        dv.setViewMode(DetailView.ViewMode.form);
      } else if ("grid".equals(view)){
        dv.setViewMode(DetailView.ViewMode.grid);
      } else {
        dv.setViewMode(DetailView.ViewMode.icon);
      }
      String nbr = request.getParameter("id");
      String command = request.getParameter("command");
      // An explicit id takes precedence over a navigation command.
      if (nbr != null) {
        int i = 0;
        for (Map<String, Object> item : dv.getItems()){
          if (nbr.equals(item.get("number"))){
            dv.setIdx(i);
          }
          i++;
        }
      } else if (command != null && request.getAttribute("action") == null){
        if ("first".equalsIgnoreCase(command)){
          dv.first();
        }
        if ("prev".equalsIgnoreCase(command)){
          dv.prev();
        }
        if ("next".equalsIgnoreCase(command)){
          dv.next();
        }
        if ("last".equalsIgnoreCase(command)){
          dv.last();
        }
      }
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      // The app parameter selects the wrapping application, defaulting to "pos".
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("new".equalsIgnoreCase(action)){
      // The record from makeNewVat is appended and selected by pointing the index at the last
      // position, then opened as a form.
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewVat());
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(DetailView.ViewMode.form);
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("delete".equalsIgnoreCase(action)){
      // A missing or non-numeric id leaves nbr at -1.
      int nbr = -1;
      try {
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (final NumberFormatException | NullPointerException e) {
        // ignore this exception
      }
      // A valid id deletes the stored record and reloads the list; otherwise only the last item is
      // removed from the view, such as one appended by the "new" action.
      if (nbr > -1){
        if (servlet.getWebSession(request.getSession()).deleteVat(nbr)){
          dv.setMessage("detail.delete.okay");
        } else {
          dv.setMessage("detail.delete.notokay");
        }
        dv.addAllItems(servlet.getWebSession(request.getSession()).getVats());
        dv.setParent(0);
      } else {
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }
      // The view returns to icon mode unless the message is contained in the not-okay key, so a
      // failed delete keeps the current mode.
      if (!"detail.delete.notokay".contains(dv.getMessage())){
        dv.setViewMode(DetailView.ViewMode.icon);
      }
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("checknumber".equalsIgnoreCase(action)){
      // isVatNumberAvailable returns the requested number when it is free; any other value is
      // reported in the translated message as the proposed number.
      int id = Integer.valueOf(request.getParameter("id"));
      int proposedNumber = servlet.getWebSession(request.getSession()).isVatNumberAvailable(id);
      if (proposedNumber != id){
        return translator.trl("vat.number.notavailable", proposedNumber);
      } else {
        return "okay";
      }
    } else if ("checkname".equalsIgnoreCase(action)){
      String id = request.getParameter("id");
      // The name is checked together with the number of the currently selected item.
      if (!servlet.getWebSession(request.getSession()).isVatNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number")))){
        return translator.trl("vat.name.notavailable");
      } else {
        return "okay";
      }
    } else if ("setidx".equalsIgnoreCase(action)){
      // An unknown id leaves the index unchanged and still answers "okay".
      String id = request.getParameter("id");
      int i = 0;
      for (Map<String, Object> item : dv.getItems()){
        if (id.equals(item.get("number"))){
          dv.setIdx(i);
        }
        i++;
      }
      return "okay";
    } else if ("getidx".equalsIgnoreCase(action)){
      // Answers with the selected item's number, or "0" when the view holds no items.
      if (dv.getItems().isEmpty()){
        return "0";
      }
      return (String)dv.getItems().get(dv.getIdx()).get("number");
    } else if ("deleteimage".equalsIgnoreCase(action)) {
      // Sets the image to "-1" and copies number into oldnbr before saving the selected item; "1"
      // means the save returned a non-empty record without an image value, "0" anything else.
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> res = servlet.getWebSession(request.getSession()).saveVat(dv.getItems().get(dv.getIdx()));
      if (res != null && !res.isEmpty() && res.get("image") == null) {
        return "1";
      } else {
        return "0";
      }
    }
    return "";
  }

  /**
   * Creates a new DetailView.
   * @param servlet tjhe AmadeusCockpit servlet
   * @param request the HttpServletRequest
   * @param parent the parent number
   * @return the new DetailView
   */
  private DetailView makeNewDetailView(final AmadeusCockpit servlet, final HttpServletRequest request, final int parent){
    // Builds a view with id "table" filled with every record and stores it in the session,
    // replacing any view held there.
    DetailView dv = new DetailView("pos", "masterdata", "table", "tables", parent, null);
    dv.addAllItems(servlet.getWebSession(request.getSession()).getVats());
    request.getSession().setAttribute("detailview", dv);
    return dv;
  }

  @Override
  @SuppressWarnings("unchecked")
  public String handlePostRequest(final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request, final Map<String, String> parameters) {
    // Only a request with a save field changes data; any other POST just runs the GET logic.
    if (parameters.get("save") != null){
      Map<String, Object> table = new HashMap<>();
      table.put("oldnbr", parameters.get("oldnbr"));
      table.put("number", parameters.get("number"));
      table.put("name", parameters.get("name"));
      table.put("description", parameters.get("description"));
      // Any non-empty active value becomes "true"; a missing or empty one becomes "false".
      table.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
      // The image key is added only when the form sent one, so otherwise the map has no image
      // entry.
      if (parameters.get("image") != null) {
        table.put ("image", parameters.get("image"));
      }
      // The result of saveVat replaces the map; a null or empty result counts as a failed save
      // below.
      table = servlet.getWebSession(request.getSession()).saveVat(table);
      DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
      if (dv == null){
        dv = makeNewDetailView(servlet, request, 0);
      }
      // The list is reloaded before the search so the saved record can be found by the number
      // saveVat returned.
      dv.addAllItems(servlet.getWebSession(request.getSession()).getVats());
      if (table != null && !table.isEmpty()){
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (Map<String, Object> item : dv.getItems()){
          if (table.get("number").equals(item.get("number"))){
            dv.setIdx(i);
          }
          i++;
        }
      } else {
        dv.setMessage("detail.save.notokay");
      }
      // These attributes send handleGetRequest into the show branch in form view and make it skip
      // navigation commands.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
    }
    return handleGetRequest(servlet, language, translator, request);
  }

}
