/*
 * Serves the cockpit pages for POS terminal devices. GET requests dispatch on an action, taken
 * from a request attribute if one is set and otherwise from the "action" parameter. Depending on
 * the action, the handler renders a DetailView of terminals in icon, grid or form mode, appends or
 * deletes a terminal, or answers a small check with a plain string. The DetailView lives in the
 * HTTP session under "detailview" and carries the item list and the selected index from one
 * request to the next. A POST with "save" builds a terminal map, stores it through the web
 * session, refreshes the view, sets request attributes and then calls the GET handler so the saved
 * terminal re-renders in form view.
 */
package amadeus.web.cockpit.handler.pos.devices;

import amadeus.branch.ParameterDefinition;
import amadeus.branch.documents.types.DocumentType;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class TerminalActionHandler implements ActionHandler {

  /**
   * Eager singleton; the handler itself keeps no per-request data, since all view state sits in
   * the session or the request.
   */
  private static ActionHandler instance = new TerminalActionHandler();

  private TerminalActionHandler() {
  }

  public static ActionHandler getInstance() {
    return instance;
  }

  @Override
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator,
                                 HttpServletRequest request) {
    String action = request.getParameter("action");
    // The request attribute overrides the parameter; handlePostRequest sets it to "show" after a
    // save.
    if (request.getAttribute("action") != null) {
      action = (String) request.getAttribute("action");
    }
    String from = request.getParameter("from");
    DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
    // A session view built for another page is dropped and rebuilt further down.
    if (dv != null && !"terminal".equals(dv.getId())) {
      dv = null;
    }
    // Missing or empty parent gives 0; a non-numeric value throws NumberFormatException.
    int parent = request.getParameter("parent") != null && !request.getParameter("parent").isEmpty() ?
        Integer.valueOf(request.getParameter("parent")) : 0;
    String query = request.getParameter("q");
    if (query == null) {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      } else {
        if ("show".equalsIgnoreCase(action)) {
          // Remembers the selected terminal's number before the list is reloaded, so the selection
          // can be restored; an index past the end, as with an empty list, yields "0".
          String nbr = dv.getItems().size() > dv.getIdx() ?
              (String) dv.getItems().get(dv.getIdx()).get("number") :
              "0";

          dv.addAllItems(servlet.getWebSession(request.getSession()).getTerminals());
          dv.setParent(0);
          // A null or "-1" number skips reselection; if several items share the number, the last
          // match wins.
          if (nbr != null && !String.valueOf("-1").equals(nbr)) {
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
      // A blank or whitespace-only query reloads the full list; any other query is wrapped for a
      // substring match, e.g. "bar" becomes "%bar%".
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getTerminals());
        dv.setQuery("");
      } else {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getTerminals("%" + query + "%"));
        dv.setQuery(query);
      }

      // Only this branch stores the view here; makeNewDetailView stores the views it creates
      // itself.
      request.getSession().setAttribute("detailview", dv);
    }
    dv.getViewMode();
    if ("show".equalsIgnoreCase(action)) {
      dv.setFrom(from);
      String view = request.getParameter("view");
      if (request.getAttribute("view") != null) {
        view = (String) request.getAttribute("view");
      }
      // Matching is exact and case-sensitive; any other value, null included, falls back to icon
      // mode.
      if ("form".equals(view)) {
        dv.setViewMode(DetailView.ViewMode.form);
      } else if ("grid".equals(view)) {
        dv.setViewMode(DetailView.ViewMode.grid);
      } else {
        dv.setViewMode(DetailView.ViewMode.icon);
      }
      int i;
      String nbr = request.getParameter("id");
      String command = request.getParameter("command");
      // An explicit id selects the matching item. Navigation commands run only when the action did
      // not come from a request attribute, so the selection made after a save is not moved. Only
      // "first" checks for a non-empty list.
      if (nbr != null) {
        i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (nbr.equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
      } else if (command != null && request.getAttribute("action") == null) {
        if ("first".equalsIgnoreCase(command) && dv.getItems() != null && !dv.getItems().isEmpty()) {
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
      // In show mode the client script also disables the toolbar's delete item.
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator) + "\n" +
          "detailToolbar.disableItem(\"delete\");\n";
      // The app name defaults to "pos" when the parameter is absent.
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
    } else if ("new".equalsIgnoreCase(action)) {
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewTerminal());
      // The new terminal is appended and selected, e.g. with 3 items the list grows to 4 and the
      // index becomes 3.
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(DetailView.ViewMode.form);
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
    } else if ("delete".equalsIgnoreCase(action)) {
      // A missing or non-numeric id leaves -1 and takes the else branch.
      int nbr = -1;
      try {
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException e) {
      }
      if (nbr > -1) {
        if (servlet.getWebSession(request.getSession()).deleteTerminal(nbr)) {
          dv.setMessage("detail.delete.okay");
        } else {
          dv.setMessage("detail.delete.notokay");
        }
        // After a delete attempt, the list is reloaded from the web session and the parent is
        // reset, whatever the outcome.
        dv.addAllItems(servlet.getWebSession(request.getSession()).getTerminals());
        dv.setParent(0);
      } else {
        // Without a valid id, the last list item is removed; this is where the "new" action
        // appends its unsaved terminal.
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }
      dv.setViewMode(DetailView.ViewMode.icon);
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "devices", language, translator, detailview, detailviewcontroller);
    } else if ("checknumber".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      // The call returns a proposed number; e.g. asking for 5 and getting 5 answers "okay", while
      // getting 6 answers the translated message carrying 6.
      int proposedNumber = servlet.getWebSession(request.getSession()).isTerminalNumberAvailable(id);
      if (proposedNumber != id) {
        return translator.trl("terminal.number.notavailable", new Object[] { proposedNumber });
      } else {
        return "okay";
      }
    } else if ("checkname".equalsIgnoreCase(action)) {
      String id = request.getParameter("id");
      if (!servlet.getWebSession(request.getSession()).isTerminalNameAvailable(id,
          Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("Terminal.name.notavailable");
      } else {
        return "okay";
      }
    } else if ("setidx".equalsIgnoreCase(action)) {
      // An id that matches no item leaves the index unchanged, and the answer is still "okay".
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
      // Answers the selected terminal's number, or "0" when the list is empty.
      return dv.getItems().isEmpty() ? "0" : (String) dv.getItems().get(dv.getIdx()).get("number");
    } else if ("deleteimage".equalsIgnoreCase(action)) {
      // Marks the image with "-1" and copies the number into "oldnbr", as the POST form supplies,
      // then saves the selected item.
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> result = servlet.getWebSession(request.getSession()).saveTerminal(dv.getItems().get(dv.getIdx()));
      // Answers "0" when the save returns nothing, or returns a map that still carries an image;
      // otherwise it answers "1".
      if (result == null || result.isEmpty() || result.get("image") != null) {
        return "0";
      } else {
        return "1";
      }

    } else if ("showimage".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String) servlet.getWebSession(request.getSession()).getTerminal(id).get("image");
      // Only PNG data URLs are served: the prefix is stripped and the base64 payload is prefixed
      // with "<png>". Any other image, or none, gives an empty string.
      if (image != null && image.startsWith("data:image/png;base64,")) {
        image = image.substring("data:image/png;base64,".length());
        return "<png>" + image;
      } else {
        return "";
      }
    } else if ("checksno".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      String sno = request.getParameter("sno");
      // An unavailable serial number falls through to the final empty-string return.
      if (servlet.getWebSession(request.getSession()).isTerminalSerialNumberAvailable(sno, id)) {
        return "okay";
      }
    } else if ("checkpin".equalsIgnoreCase(action)) {
      // Answers "0" when the view holds no terminals; otherwise "1" only if the web session
      // reports the pin as available.
      if (dv.getItems().isEmpty()) {
        return "0";
      } else {
        String pin = request.getParameter("pin");
        if (servlet.getWebSession(request.getSession()).isTerminalPinAvailable(pin)) {
          return "1";
        }
        return "0";
      }
    }
    // Reached for unknown or missing actions and for a failed serial-number check.
    return "";
  }

  /**
   * Builds a view holding the full terminal list plus the lookup lists the form needs, keyed by
   * name, and stores it in the session for later requests.
   */
  private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
    DetailView dv = new DetailView("pos", "devices", "terminal", "terminals", parent, null);
    dv.addAllItems(servlet.getWebSession(request.getSession()).getTerminals());
    dv.addParam("terminaltypes", servlet.getWebSession(request.getSession()).getTerminalTypes());
    dv.addParam("acfs", servlet.getWebSession(request.getSession()).getAcfs());
    dv.addParam("profiles", servlet.getWebSession(request.getSession()).getOperationsProfiles());
    dv.addParam("waiters", servlet.getWebSession(request.getSession()).getWaiters());
    dv.addParam("waiterroles", servlet.getWebSession(request.getSession()).getWaiterRoles());
    // The "alias" lookup is filled from the same terminal list as the items.
    dv.addParam("alias", servlet.getWebSession(request.getSession()).getTerminals());
    dv.addParam("doc.bon", servlet.getWebSession(request.getSession()).getDocuments(DocumentType.BON));
    dv.addParam("vdoc.bon", servlet.getWebSession(request.getSession()).getVirtualDocuments(DocumentType.BON));
    dv.addParam("doc.bill", servlet.getWebSession(request.getSession()).getDocuments(DocumentType.BILL));
    dv.addParam("vdoc.bill", servlet.getWebSession(request.getSession()).getVirtualDocuments(DocumentType.BILL));
    dv.addParam("doc.report", servlet.getWebSession(request.getSession()).getDocuments(DocumentType.REPORT));
    dv.addParam("vdoc.report", servlet.getWebSession(request.getSession()).getVirtualDocuments(DocumentType.REPORT));
    dv.addParam("printers", servlet.getWebSession(request.getSession()).getPrinters());
    request.getSession().setAttribute("detailview", dv);
    return dv;
  }

  @Override
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator,
                                  HttpServletRequest request, Map<String, String> parameters) {
    // Only a POST carrying "save" changes data; every POST ends in the GET handler.
    if (parameters.get("save") != null) {
      Map<String, Object> terminal = new HashMap<String, Object>();
      terminal.put("oldnbr", parameters.get("oldnbr"));
      terminal.put("number", parameters.get("number"));
      terminal.put("name", parameters.get("name"));
      terminal.put("description", parameters.get("description"));
      // Any non-empty value of the active field counts as "true"; an absent or empty one gives
      // "false".
      terminal.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");
      // The image key is set only when submitted, so a save without an image leaves it out of the
      // map.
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
      // Remote socket fields are trimmed, and null becomes an empty string.
      terminal.put("remotesocket_server", StringUtils.trimToEmpty(parameters.get("remotesocket_server")));
      terminal.put("remotesocket_port", StringUtils.trimToEmpty(parameters.get("remotesocket_port")));
      terminal.put("remotesocket_organization", StringUtils.trimToEmpty(parameters.get("remotesocket_organization")));
      terminal.put("remotesocket_terminal", StringUtils.trimToEmpty(parameters.get("remotesocket_terminal")));

      // With isBoolean false, each setting is copied only when present and is otherwise left out
      // of the map.
      transfer(parameters, terminal, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_OPENCLOSE.name(), false);
      transfer(parameters, terminal, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name(), false);
      transfer(parameters, terminal, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name(), false);
      transfer(parameters, terminal, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name(), false);
      transfer(parameters, terminal, ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name(), false);

      // Scans pin slots 0 to 15; a slot is stored only when both its type and its pin were
      // submitted.
      for (int i = 0; i < 16; i++) {
        String pintype = parameters.get("pintype_" + i);
        String pin = parameters.get("pin_" + i);
        if (pintype != null && pin != null) {
          terminal.put("pintype_" + i, pintype);
          terminal.put("pin_" + i, pin);
        }
      }

      // The save result replaces the map; null or empty counts as failure.
      terminal = servlet.getWebSession(request.getSession()).saveTerminal(terminal);
      DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, 0);
      }
      // The list is reloaded whether or not the save succeeded.
      dv.addAllItems(servlet.getWebSession(request.getSession()).getTerminals());
      if (terminal != null && !terminal.isEmpty()) {
        dv.setMessage("detail.save.okay");

        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          // Selects the saved terminal by the number in the returned map.
          if (terminal.get("number").equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
      } else {
        dv.setMessage("detail.save.notokay");
      }
      // These attributes make the delegated GET render "show" in form view and skip command
      // navigation.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
    }
    return handleGetRequest(servlet, language, translator, request);
  }

  /**
   * In boolean mode the key is stored as "Y" when present and "N" when absent. Otherwise a present
   * value is copied as is, e.g. "3" stays "3", and an absent key is not stored.
   */
  private void transfer(Map<String, String> parameters, Map<String, Object> profile, String key, boolean isBoolean) {
    if (parameters.get(key) != null) {
      if (isBoolean) {
        profile.put(key, "Y");
      } else {
        profile.put(key, parameters.get(key));
      }
    } else {
      if (isBoolean) {
        profile.put(key, "N");
      }
    }
  }

}
