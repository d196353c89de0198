/*
 * Serves the cockpit's drink dispenser screen. GET requests read an action and an optional search
 * query and keep a DetailView of dispensers in the HTTP session under "detailview". They then
 * either render the detail area through servlet.wrap or answer small checks with plain strings
 * such as "okay". A POST with a save field builds a map from the form fields, stores it through
 * the web session, reloads the view's items and points the view's index at the saved entry. It
 * then sets the request attributes "action" and "view", which override the matching parameters, so
 * the GET handler re-renders the form.
 */
package amadeus.web.cockpit.handler.pos.devices;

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
 * Holds no per-user data itself; everything that changes between requests lives in the session's
 * DetailView.
 */
public final class DrinkDispenserActionHandler implements ActionHandler {

  /**
   * Created eagerly; the private constructor leaves getInstance as the only way to obtain it.
   */
  private static ActionHandler   instance  = new DrinkDispenserActionHandler();

  private DrinkDispenserActionHandler() {
  }

  public static ActionHandler getInstance() {
    return instance;
  }

  @Override
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
    // Read out the parameters
    String action = request.getParameter("action");
    // An attribute set by handlePostRequest wins over the request parameter, so after a save the
    // GET logic runs as "show" whatever the client sent.
    if (request.getAttribute("action") != null) {
      action = (String) request.getAttribute("action");
    }
    String from = request.getParameter("from");

    DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
    if (dv != null) {
      // A stored view with another id belongs to a different screen and is dropped, so a fresh one
      // is built below instead of reusing foreign items.
      if (!"drinkdispenser".equals(dv.getId())) {
        dv = null;
      }
    }

    // A missing or empty parent gives 0; "3" gives 3; a non-numeric value throws
    // NumberFormatException.
    int parent = ((request.getParameter("parent") == null) || request.getParameter("parent").isEmpty()) ? 0 : Integer.valueOf(request.getParameter("parent"));

    String query = request.getParameter("q");
    // Without q an existing view is reused and reloaded only on "show"; with q the item list is
    // replaced by the matching set. Either way dv is non-null after this block.
    if (query == null) {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      }
      else {
        // The current item's number is taken before reloading because addAllItems replaces the
        // list and the old index may now point at another entry. Example: index 2 holds number
        // "17"; after the reload "17" sits at position 4, and the loop below moves the index to 4.
        // If the index is past the end of the list, "0" is used.
        if ("show".equalsIgnoreCase(action)) {
          // Remember the number of the current item
          String nbr = (dv.getItems().size() > dv.getIdx()) ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";

          // Reset the items
          dv.addAllItems(servlet.getWebSession(request.getSession()).getDrinkDispensers());

          // Set the parent number
          dv.setParent(0);

          // Search for the correct number
          if ((nbr != null) && !"-1".equals(nbr)) {
            // Linear scan: if several items share the number, the last match wins; if none
            // matches, the index is not changed here.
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
    else { // query is not null
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      }
      // A blank or whitespace-only q clears the filter, and "" is stored as the query.
      if (StringUtils.trimToNull(query) == null) { // Empty query -> get every item
        dv.addAllItems(servlet.getWebSession(request.getSession()).getDrinkDispensers());
        dv.setQuery("");
      }
      else { // given query
        // A non-blank query is wrapped in percent signs, e.g. "bar" becomes "%bar%", before being
        // passed to getDrinkDispensers.
        dv.addAllItems(servlet.getWebSession(request.getSession()).getDrinkDispensers("%" + query + "%"));
        dv.setQuery(query);
      }
      // Storing the view again keeps the session pointing at the object just filled, including one
      // built a few lines above.
      request.getSession().setAttribute("detailview", dv);
    }

    dv.getViewMode();

    // Replace the content of the detail area with ...
    //
    // 1) The form view if "show" has been given as an action parameter
    // and the view has been given as form (view=form)
    if ("show".equalsIgnoreCase(action)) {
      dv.setFrom(from);
      String viewName = request.getParameter("view");
      if (request.getAttribute("view") != null) {
        viewName = (String) request.getAttribute("view");
      }
      // Form mode needs at least one item to show; with an empty list, or any view name other than
      // "form" or "grid", the icon view is used.
      if ("form".equals(viewName) && ((dv.getItems() != null) && !dv.getItems().isEmpty())) {
        dv.setViewMode(DetailView.ViewMode.form);
      }
      else if ("grid".equals(viewName)) {
        dv.setViewMode(DetailView.ViewMode.grid);
      }
      else {
        dv.setViewMode(DetailView.ViewMode.icon);
      }
      // if there is an id (from a grid view) show this one
      String nbr = request.getParameter("id");
      String command = request.getParameter("command");
      // An explicit id takes precedence over navigation commands; the scan rules are the same as
      // above.
      if (nbr != null) {
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (nbr.equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
      }
      // or if there is a command for first / last / next / prev
      else if (command != null && request.getAttribute("action") == null) {
        if ("first".equalsIgnoreCase(command)) {
          dv.first();
        }
        else if ("prev".equalsIgnoreCase(command)) {
          dv.prev();
        }
        else if ("next".equalsIgnoreCase(command)) {
          dv.next();
        }
        else if ("last".equalsIgnoreCase(command)) {
          dv.last();
        }
      }
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      // The app name picks the surrounding application for wrap and defaults to "pos".
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
    }
    //
    // 2) The form view with a new entry if "new" has been given as a parameter
    //
    else if ("new".equalsIgnoreCase(action)) {
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewDrinkDispenser());
      // The new entry is appended and selected, e.g. with 5 items it lands at index 5 and the form
      // opens on it.
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(DetailView.ViewMode.form);
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
    }
    //
    // 3) Delete the given entry, or drop the last (unsaved) entry if no valid id is given
    //
    else if ("delete".equalsIgnoreCase(action)) {
      // -1 means no usable id; a missing or non-numeric id keeps it, which leads to the else
      // branch below.
      int nbr = -1;
      try {
        nbr = Integer.valueOf(request.getParameter("id"));
      }
      catch (NumberFormatException | NullPointerException e) {
        // Do nothing
      }
      // Any id of 0 or more goes to deleteDrinkDispenser, and the message key reflects its boolean
      // result. The list is reloaded in both cases so the view matches the stored data.
      if (nbr > -1) {
        if (servlet.getWebSession(request.getSession()).deleteDrinkDispenser(nbr)) {
          dv.setMessage("detail.delete.okay");
        }
        else {
          dv.setMessage("detail.delete.notokay");
        }
        // Refresh the content
        dv.addAllItems(servlet.getWebSession(request.getSession()).getDrinkDispensers());
        dv.setParent(0);
      }
      else {
        // Without a valid id, the last item is removed, which is where "new" appends its unsaved
        // entry.
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }
      // After a delete, the view always falls back to the icon view.
      dv.setViewMode(DetailView.ViewMode.icon);
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
    }
    //
    // 4) Check wether the terminal number is already set before you save the terminal
    //
    else if ("checknumber".equalsIgnoreCase(action)) {
      // ask for a terminal number
      int id = Integer.valueOf(request.getParameter("id"));
      // The returned number equals id when the requested number is free; any other value is put
      // into the translated message. A non-numeric id throws.
      int proposedNumber = servlet.getWebSession(request.getSession()).isTerminalNumberAvailable(id);
      if (proposedNumber != id) {
        return translator.trl("terminal.number.notavailable", proposedNumber); // The new number will be given by the method call
      }
      else {
        return "okay";
      }
    }
    //
    // 5) Check wether the terminal name is already set before you save the terminal
    //
    else if ("checkname".equalsIgnoreCase(action)) {
      // ask for a terminal name
      String id = request.getParameter("id");
      if (!servlet.getWebSession(request.getSession())
          .isTerminalNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("Terminal.name.notavailable");
      }
      else {
        return "okay";
      }
    }
    //
    // 6) Set the index of the terminal in the detailview
    //
    else if ("setidx".equalsIgnoreCase(action)) {
      // get the index from the id
      String id = request.getParameter("id");
      // Answers "okay" whether or not any item matched the given number.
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
      // Return the number of the current item
      if (dv.getItems().isEmpty()) {
        return "0";
      }
      else {
        return (String) dv.getItems().get(dv.getIdx()).get("number");
      }
    }
    else if ("deleteimage".equalsIgnoreCase(action)) {
      // The current item is marked with image "-1" and its number copied to "oldnbr", then the
      // whole item is saved. The answer is "1" only when the save returns a non-empty map without
      // an image.
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));

      Map<String, Object> result = servlet.getWebSession(request.getSession()).saveDrinkDispenser(dv.getItems().get(dv.getIdx()));
      if ((result != null) && !result.isEmpty() && (result.get("image") == null)) {
        return "1";
      }
      else {
        return "0";
      }
    }
    else if ("showimage".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id")); // Get the id of the drink dispenser
      String image = (String) servlet.getWebSession(request.getSession()).getDrinkDispenser(id).get("image");
      // Only PNG data URLs are returned: the prefix is replaced by "<png>", e.g.
      // "data:image/png;base64,AAA" becomes "<png>AAA". A null or other image gives "".
      if ((image != null) && image.startsWith("data:image/png;base64,")) {
        image = image.substring("data:image/png;base64,".length());
        return "<png>" + image; //$NON-NLS-1$
      }
      return "";
    }
    else if ("checksno".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      String sno = request.getParameter("sno");
      // When the serial number is not available, nothing is returned here, and control reaches the
      // final empty answer.
      if (servlet.getWebSession(request.getSession()).isTerminalSerialNumberAvailable(sno, id)) {
        return "okay";
      }
    }
    else if ("testip".equalsIgnoreCase(action)) {
      String ipAddress = request.getParameter("ip");
      int id = Integer.valueOf(request.getParameter("id"));
      // The service's result string is passed to the caller unchanged.
      String result = servlet.getWebSession(request.getSession()).testIpAddressAvailability(id, -1, -1, ipAddress);
      return result;
    }
    else if ("testserial".equalsIgnoreCase(action)) {
      // Both port and id are parsed as int; a non-numeric value throws NumberFormatException.
      int port = Integer.valueOf(request.getParameter("port"));
      int id = Integer.valueOf(request.getParameter("id"));
      String result = servlet.getWebSession(request.getSession()).testSerialPortAvailability(id, -1, -1, port);
      return result;
    }
    // Reached by unknown actions and by a failed serial number check.
    return ""; //$NON-NLS-1$
  }

  /**
   * Builds the view with the dispenser list and the named lookup lists the page renders with. It
   * also stores the view in the session, so callers need not do so.
   */
  private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
    DetailView dv = new DetailView("pos", "devices", "drinkdispenser", "drinkdispensers", parent, null); //$NON-NLS-1$
    dv.addAllItems(servlet.getWebSession(request.getSession()).getDrinkDispensers());
    dv.addParam("terminaltypes", servlet.getWebSession(request.getSession()).getDrinkDispenserTypes());
    dv.addParam("acfs", servlet.getWebSession(request.getSession()).getAcfs());
    dv.addParam("profiles", servlet.getWebSession(request.getSession()).getOperationsProfiles());
    dv.addParam("waiters", servlet.getWebSession(request.getSession()).getWaiters());
    dv.addParam("alias", servlet.getWebSession(request.getSession()).getTerminals());
    request.getSession().setAttribute("detailview", dv);
    return dv;
  }

  @Override
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
    // Only save is handled here; any other POST falls straight through to the GET logic with its
    // own parameters.
    if (parameters.get("save") != null) {
      // Read the parameters
      Map<String, Object> terminal = new HashMap<>();
      terminal.put("oldnbr", parameters.get("oldnbr"));
      terminal.put("number", parameters.get("number"));
      terminal.put("name", parameters.get("name"));
      terminal.put("description", parameters.get("description"));
      // Any non-empty value counts as checked ("true"); absent or empty gives "false".
      terminal.put("active", ((parameters.get("active") != null) && !parameters.get("active").isEmpty()) ? "true" : "false");
      // The image is put only when it was sent, so otherwise the key is absent rather than null.
      if (parameters.get("image") != null) {
        terminal.put("image", parameters.get("image"));
      }
      terminal.put("serialnumber", parameters.get("serialnumber"));
      terminal.put("terminaltype", parameters.get("terminaltype"));
      terminal.put("acf", parameters.get("acf"));
      terminal.put("profile", parameters.get("profile"));
      terminal.put("terminalloginmode", parameters.get("terminalloginmode"));
      terminal.put("waiterloginmode", parameters.get("waiterloginmode"));
      terminal.put("waiter", parameters.get("waiter"));
      terminal.put("alias", parameters.get("alias"));
      terminal.put("connection.type", parameters.get("connection_type"));
      // When the fields still hold the words "IP" or "Port" (any case), the connection keys are
      // left out of the map entirely.
      if (!"IP".equalsIgnoreCase(parameters.get("ipaddr"))) { // Don't write IP in here
        terminal.put("connection.ipaddr", parameters.get("ipaddr"));
      }
      if (!"Port".equalsIgnoreCase(parameters.get("ipport"))) { // Don't write Port in here
        terminal.put("connection.ipport", parameters.get("ipport"));
      }
      terminal.put("connection.serialport", parameters.get("serialport"));
      terminal.put("connection.serialbaud", parameters.get("serialbaud"));
      terminal.put("DD_BCC", ((parameters.get("DD_BCC") != null) && !parameters.get("DD_BCC").isEmpty()) ? "true" : "false");
      terminal.put("DD_WITHWAITER", ((parameters.get("DD_WITHWAITER") != null) && !parameters.get("DD_WITHWAITER").isEmpty()) ? "true" : "false");
      terminal.put("DD_WAITERNUMBER", parameters.get("DD_WAITERNUMBER"));
      // Settings go through transfer, which writes flags as "Y"/"N" rather than the "true"/"false"
      // used above; the station number is copied only when present.
      transfer(parameters, terminal, ParameterDefinition.DrinkDispenserSettings.DD_PRINT_DEBIT_SLIP.name(), true);
      transfer(parameters, terminal, ParameterDefinition.DrinkDispenserSettings.DD_USE_WAITERS.name(), true);
      transfer(parameters, terminal, ParameterDefinition.DrinkDispenserSettings.DD_USE_TABLE.name(), true);
      transfer(parameters, terminal, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_SALES.name(), true);
      transfer(parameters, terminal, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_CREDITS.name(), true);
      transfer(parameters, terminal, ParameterDefinition.DrinkDispenserSettings.DD_USE_MULTIPLICATOR.name(), true);
      transfer(parameters, terminal, ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name(), false);
      terminal.put("articlemap", parameters.get("articlemap"));
      terminal.put("articlemap.id", parameters.get("articlemap.id"));
      terminal.put("waitermap", parameters.get("waitermap"));
      terminal.put("waitermap.id", parameters.get("waitermap.id"));
      // Do the actual job and send the result back
      terminal = servlet.getWebSession(request.getSession()).saveDrinkDispenser(terminal);
      DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
      // If the session holds no view, one is built and stored so the reload and re-render below
      // have a target.
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, 0);
      }
      dv.addAllItems(servlet.getWebSession(request.getSession()).getDrinkDispensers());
      if ((terminal != null) && !terminal.isEmpty()) {
        dv.setMessage("detail.save.okay");
        // Set the correct index for further operations
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          // The saved entry's number is matched against the reloaded items so the form reopens on
          // it.
          if (terminal.get("number").equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
      }
      else {
        dv.setMessage("detail.save.notokay");
      }
      // These attributes make the GET call act as a "show" in form mode and also stop navigation
      // commands from moving the index.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
    }
    // Every POST ends here, so its response is the same rendered page a GET would produce.
    return handleGetRequest(servlet, language, translator, request);
  }

  /**
   * Helper method to transfer a value from the parameters map to a profile map.
   * Boolean values are stored as "Y" if the parameter is present and "N" otherwise.
   * @param parameters the request parameters
   * @param profile the target map
   * @param key the key to transfer
   * @param isBoolean whether the value is a flag
   */
  private void transfer(Map<String, String> parameters, Map<String, Object> profile, String key, boolean isBoolean) {
    // A flag present with any value, even an empty one, becomes "Y". A non-flag key that is absent
    // is left out of the target map.
    if (parameters.get(key) != null) {
      if (isBoolean) {
        profile.put(key, "Y");
      }
      else {
        profile.put(key, parameters.get(key));
      }
    }
    else {
      if (isBoolean) {
        profile.put(key, "N");
      }
    }
  }

}
