/*
 * Serves the cockpit's waiter management screen, keeping a DetailView in the HTTP session under
 * "detailview" that holds the waiter list, the selection, the query and the view mode.
 * handleGetRequest rebuilds or reuses that view, may reload or filter it, then dispatches on the
 * action to render the page or answer client-side checks, index queries and image requests. A
 * newly built view also carries the lists of waiter roles, operation profiles, persons, waiters
 * and drink dispensers for the form to use. handlePostRequest assembles a waiter map from the
 * form, saves it, selects it, and forwards to handleGetRequest with the "action" and "view"
 * attributes set.
 */
package amadeus.web.cockpit.handler.pos.management;

import amadeus.branch.ParameterDefinition;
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
 * Handles waiter actions.
 *
 */
public final class WaiterActionHandler implements ActionHandler {

  /**
   * Shared instance. All per-user state is held in the session's DetailView, not in this object.
   */
  private static ActionHandler instance = new WaiterActionHandler();

  private WaiterActionHandler() {
  }

  public static ActionHandler getInstance() {
    return instance;
  }

  @Override
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
    String action = request.getParameter("action");
    // The attribute set by handlePostRequest overrides the "action" parameter.
    if (request.getAttribute("action") != null)
      action = (String)request.getAttribute("action");
    String from = request.getParameter("from");
    DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
    // Drops a view stored by a different screen under the shared key, so a waiter view is built
    // instead.
    if (dv != null && !"waiter".equals(dv.getId()))
      dv = null;

    int parent = 0;
    // parent stays 0 unless a non-empty value is given.
    if (request.getParameter("parent") != null && !request.getParameter("parent").isEmpty())
      parent = Integer.valueOf(request.getParameter("parent"));

    String query = request.getParameter("q");
    if (query == null) {
      // no query ==> show entire list, cancel
      if (dv == null)
        dv = makeNewDetailView(servlet, request, parent);
      else if ("show".equalsIgnoreCase(action)) {
        // back to list from form
        String nbr = (dv.getItems().size() > dv.getIdx()) ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
        dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiters());
        dv.setParent(0);
        // A waiter numbered "-1" is not searched for after the reload.
        if (nbr != null && !"-1".equals(nbr)) {
          int idx = 0;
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
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiters());
        dv.setQuery("");
      } else {
        // A non-blank query is passed as "%" + query + "%", for example "ann" becomes "%ann%". A
        // blank query reloads the full list.
        dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiters("%" + query + "%"));
        dv.setQuery(query);
      }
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
      // Form view needs at least one item. Otherwise "grid" gives grid, and anything else gives
      // icon.
      if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty())
        dv.setViewMode(DetailView.ViewMode.form);
      else if ("grid".equals(view))
        dv.setViewMode(DetailView.ViewMode.grid);
      else
        dv.setViewMode(DetailView.ViewMode.icon);

      // select one if selected
      String nbr = request.getParameter("id");
      String command = request.getParameter("command");
      // An "id" selects by number and takes precedence over the first/prev/next/last command.
      if (nbr != null) {
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (nbr.equals(item.get("number")))
            dv.setIdx(i);
          ++i;
        }
      } else if (command != null && request.getAttribute("action") == null) {
        // do not go when called from fwd at saveWaiter
        if ("first".equalsIgnoreCase(command))
          dv.first();
        else if ("prev".equalsIgnoreCase(command))
          dv.prev();
        else if ("next".equalsIgnoreCase(command))
          dv.next();
        else if ("last".equalsIgnoreCase(command))
          dv.last();
      }

      // The show page appends a script line after the controller script.
      String detailview = dv.toHtml(servlet, request, language, translator);
      // delete is disabled in the shown view
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator) +
      "\ndetailToolbar.disableItem(\"delete\");\n";

      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
    } else if ("new".equalsIgnoreCase(action)) {
      // create a new item
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewWaiter());
      // The appended new waiter is last, so it is selected by the index size-1.
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(DetailView.ViewMode.form);
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
    } else if ("delete".equalsIgnoreCase(action)) {
      // A missing or non-numeric id leaves -1, which selects removal of the last, unsaved item.
      int nbr = -1;
      try {
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException ex) {
      }

      if (nbr > -1) {
        if (servlet.getWebSession(request.getSession()).deleteWaiter(nbr))
          dv.setMessage("detail.delete.okay");
        else
          dv.setMessage("detail.delete.notokay");
        // The list is reloaded after a delete attempt, whether it succeeded or not.
        dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiters());
        dv.setParent(0);
      } else {
        // remove last item if it was a new record
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }
      // The view mode changes to icon unless the message is contained in "detail.delete.notokay".
      // After a failed delete, the current view mode is therefore kept.
      if (!"detail.delete.notokay".contains(dv.getMessage()))
        dv.setViewMode(DetailView.ViewMode.icon);
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);

      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
    } else if ("checknumber".equalsIgnoreCase(action)) {
      // check on client side if number is available
      int id =  Integer.valueOf(request.getParameter("id"));
      // A returned number different from the requested one means it is taken. The translated
      // message then includes the proposed number.
      int proposedNumber = servlet.getWebSession(request.getSession()).isWaiterNumberAvailable(id);
      if (proposedNumber != id)
        return translator.trl("waiter.number.notavailable", proposedNumber);
      else
        return "okay";
    } else if ("checkname".equalsIgnoreCase(action)) {
      // check on client side if name is available
      String id = request.getParameter("id");
      // The check uses the candidate name and the number of the currently selected waiter.
      if (!servlet.getWebSession(request.getSession()).isWaiterNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number"))))
        return translator.trl("waiter.name.notavailable");
      else
        return "okay";
    } else if ("setidx".equalsIgnoreCase(action)) {
      // set index to current entry if available
      String id = request.getParameter("id");
      // Selects by number and always answers "okay", matched or not.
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
      // The current waiter's number as a string, or "0" for an empty list.
      return (String)dv.getItems().get(dv.getIdx()).get("number");
    } else if ("deleteimage".equalsIgnoreCase(action)) {
      // deleting of image is a save of image field with -1
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      // Sets "oldnbr" to the current number, as the form save does, before saving the edited item.
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> result = servlet.getWebSession(request.getSession()).saveWaiter(dv.getItems().get(dv.getIdx()));
      // "1" means the save returned data and no image remained, and "0" covers everything else.
      if (result != null && !result.isEmpty() && result.get("image") == null)
        return "1"; // saved, no image
      else
        return "0";
    } else if ("showimage".equalsIgnoreCase(action)) {
      // get image data depending on the actual id
      int id = Integer.valueOf(request.getParameter("id"));
      // Returns only a PNG data URI, with its prefix swapped for "<png>". Any other image value
      // gives "".
      String image = (String)servlet.getWebSession(request.getSession()).getWaiter(id).get("image");
      if (image != null && image.startsWith("data:image/png;base64,")) {
        image = image.substring("data:image/png;base64,".length());
        return "<png>" + image;
      } else
        return "";
    }

    // Empty response for an unrecognized action.
    return "";
  }

  private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
    DetailView dv = new DetailView("pos", "management", "waiter", "waiters", parent, null);
    dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiters());
    // In this handler these option lists are set only when the view is created, so later reloads
    // of the items do not refresh them.
    dv.addParam("waiterroles", servlet.getWebSession(request.getSession()).getWaiterRoles());
    dv.addParam("profiles", servlet.getWebSession(request.getSession()).getOperationsProfiles());
    dv.addParam("persons", servlet.getWebSession(request.getSession()).getNaturalPersons());
    dv.addParam("waiters", servlet.getWebSession(request.getSession()).getWaiters());
    dv.addParam("drinkdispensers", servlet.getWebSession(request.getSession()).getDrinkDispensers());

    // Kept in the session so following requests reuse this view.
    request.getSession().setAttribute("detailview", dv);
    return dv;
  }

  @Override
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator,
  HttpServletRequest request, Map<String, String> parameters) {
    // Any post without "save" only re-renders through handleGetRequest.
    if (parameters.get("save") != null) {
      Map<String, Object> waiter = new HashMap<>();
      waiter.put("oldnbr", parameters.get("oldnbr"));
      waiter.put("number", parameters.get("number"));
      waiter.put("name", parameters.get("name"));
      waiter.put("description", parameters.get("description"));
      // Any non-empty "active" value means "true", and a missing or empty one means "false".
      waiter.put("active", parameters.get("active") == null || parameters.get("active").isEmpty() ? "false" : "true");
      if (parameters.get("image") != null)
        waiter.put("image", parameters.get("image"));
      // Unlike "active", "master" counts as set even when empty. Only its absence gives "false".
      waiter.put("ismaster", parameters.get("master") != null ? "true" : "false");

      // Missing or non-numeric values fall back to 0, and these three fields are stored as Integer
      // while the others stay strings.
      int profile = 0;
      try {
        profile = Integer.valueOf(parameters.get("profile"));
      } catch (NumberFormatException | NullPointerException ex) {
      }
      waiter.put("profile", profile);
      int waiterrole = 0;
      try {
        waiterrole = Integer.valueOf(parameters.get("waiterrole"));
      } catch (NumberFormatException | NullPointerException ex) {
      }
      waiter.put("waiterrole", waiterrole);
      int person = 0;
      try {
        person = Integer.valueOf(parameters.get("person"));
      } catch (NumberFormatException | NullPointerException ex) {
      }
      waiter.put("person", person);

      // Non-boolean transfers copy the drink-dispenser settings only when present. An absent key
      // is left out of the map.
      transfer(parameters, waiter, ParameterDefinition.WaiterDDSettings.WAITER_TAPSTER.name(), false);
      transfer(parameters, waiter, ParameterDefinition.WaiterDDSettings.WAITER_DRINKDISPENSER.name(), false);
      waiter.put("drawer", parameters.get("drawer"));
      // The form's "provisionpercent" is stored under the key "provision.percent".
      waiter.put("provision.percent", parameters.get("provisionpercent"));

      // A null or empty result from the save is reported below as a failed save.
      waiter = servlet.getWebSession(request.getSession()).saveWaiter(waiter);

      DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, 0);
      }
      dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiters());

      if (waiter != null && !waiter.isEmpty()) {
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          // Selects the saved waiter in the reloaded list by the number the save returned.
          if (waiter.get("number").equals(item.get("number")))
            dv.setIdx(i);
          ++i;
        }
      } else
        dv.setMessage("detail.save.notokay");

      // Makes the forwarded call show the saved waiter in form view and skip any navigation
      // command.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
    }

    return handleGetRequest(servlet, language, translator, request);
  }

  /**
   * Copies one form field into the map. With isBoolean, presence gives "Y" and absence gives "N";
   * for example, "on" becomes "Y". Otherwise the raw value is copied only when present.
   */
  private void transfer(Map<String, String> parameters, Map<String, Object> profile, String key, boolean isBoolean) {
    if (parameters.get(key) != null) {
      if (isBoolean)
        profile.put(key, "Y");
      else
        profile.put(key, parameters.get(key));
    } else {
      if (isBoolean)
        profile.put(key, "N");
    }
  }
}
