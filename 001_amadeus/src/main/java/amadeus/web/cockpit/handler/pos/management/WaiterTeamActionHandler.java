/*
 * Serves the cockpit's waiter-team management screen. GET actions list, browse, create, delete and
 * check waiter teams, and POST saves one and then renders again through the GET path. State lives
 * in a DetailView kept in the HTTP session under "detailview". Each request reuses that view only
 * when its id is "waiterteam"; otherwise it builds a new one loaded with all teams. Data goes
 * through the web session's waiter-team methods. "show", "new" and "delete" return the page
 * wrapped by the servlet, and the other actions return short text answers for script calls.
 */
package amadeus.web.cockpit.handler.pos.management;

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
 * A single static instance serves every request, so anything kept per user has to live in the
 * session-held DetailView and not in fields.
 */
public final class WaiterTeamActionHandler implements ActionHandler {

  private static ActionHandler instance = new WaiterTeamActionHandler();
  
  private WaiterTeamActionHandler() {
    super();
  }
  
  public static ActionHandler getInstance() {
    return instance;
  }
  
  @Override
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
    String action = request.getParameter("action");
    // A request attribute overrides the "action" parameter; handlePostRequest sets it to "show" so
    // that a save renders the form again through this method.
    if (request.getAttribute("action") != null) {
      action = (String)request.getAttribute("action");
    }
    String from = request.getParameter("from");
    
    // The category handler uses the same "detailview" session slot, so a view whose id is not
    // "waiterteam" is dropped and rebuilt below.
    DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
    if (dv != null) {
      if (!"waiterteam".equals(dv.getId())) {
        dv = null;
      }
    }
    
    // An absent "parent" means 0, and a non-numeric one makes Integer.valueOf throw
    // NumberFormatException.
    int parent = (request.getParameter("parent") != null) ? Integer.valueOf(request.getParameter("parent")) : 0;
    
    // With no search query the existing view is kept, and only "show" reloads its list. With any
    // query, even a blank one, the list is refilled: blank loads every team, and other text
    // matches by "%text%". The view is then stored back in the session.
    String query = request.getParameter("q");
    if (query == null) {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      } else {
        if ("show".equalsIgnoreCase(action)) {
          // The current item's number is read before the reload so the same team can be selected
          // again afterwards. An index past the end yields "0", and a "-1" number skips
          // reselection.
          String nbr = (dv.getItems().size() > dv.getIdx()) ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
          dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterTeams());
          dv.setParent(0);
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
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterTeams());
        dv.setQuery("");
      } else {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterTeams("%" + query + "%"));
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
      
      // Form mode needs at least one item. A "form" request on an empty list falls through to icon
      // mode, as does any unknown view name.
      if ("form".equals(viewName) && dv.getItems() != null && !dv.getItems().isEmpty()) {
        dv.setViewMode(ViewMode.form);  
      } else if ("grid".equals(viewName)) {
        dv.setViewMode(ViewMode.grid);
      } else {
        dv.setViewMode(ViewMode.icon);
      }
      
      String nbr = request.getParameter("id");
      String command = request.getParameter("command");
      // An explicit "id" takes precedence over a navigation command. The loop does not stop at a
      // match, so the last item with that number becomes current; no match leaves the index
      // unchanged.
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
      // The "app" parameter picks the application passed to the wrapper and defaults to "pos".
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller); 
    } else if ("new".equalsIgnoreCase(action)) {
      // The blank team is appended and made current, so the form opens on it.
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewWaiterTeam());
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(ViewMode.form);
      String detailview = dv.toHtml(servlet, request, language, translator);        
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller); 
    } else if ("delete".equalsIgnoreCase(action)) {
      // A missing or non-numeric id leaves -1, which skips the server-side delete.
      int nbr = -1;
      try {
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException exc) {        
      }
      if (nbr > -1) {
        // After a real delete the message key records the outcome for the next render, and the
        // list is reloaded from the session.
        if (servlet.getWebSession(request.getSession()).deleteWaiterTeam(nbr)) {
          dv.setMessage("detail.delete.okay");
        } else {
          dv.setMessage("detail.delete.notokay");
        }
        dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterTeams());
        dv.setParent(0);
      } else {
        // Without a usable id the last item is removed, which is where "new" appends its blank
        // team.
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }
      dv.setViewMode(ViewMode.icon);
      String detailview = dv.toHtml(servlet, request, language, translator);        
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = (request.getParameter("app") != null) ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "management", language, translator, detailview, detailviewcontroller);
    } else if ("checknumber".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      // The returned number is compared with the one asked for, and a different value is shown in
      // the message. For example, asking for 5 and getting 7 yields the notavailable text with 7.
      int proposedNumber = servlet.getWebSession(request.getSession()).isWaiterTeamNumberAvailable(id);
      if (proposedNumber != id) {
        return translator.trl("waiterteam.number.notavailable", proposedNumber);
      } else {
        return "okay";
      }
    } else if ("checkname".equalsIgnoreCase(action)) {
      String id = request.getParameter("id");
      // The current item's number is passed along with the candidate name, and it must parse as an
      // int or Integer.valueOf throws.
      if (!servlet.getWebSession(request.getSession()).isWaiterTeamNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("waiterteam.name.notavailable");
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
      // An empty list answers "0" rather than indexing into it.
      if (dv.getItems().isEmpty()) {
        return "0";
      }
      return (String)dv.getItems().get(dv.getIdx()).get("number");
    } else if ("deleteimage".equalsIgnoreCase(action)) {
      // The current team is saved with image "-1" and oldnbr equal to its number. The answer is
      // "1" only when the save returns a non-empty map with no image; otherwise it is "0".
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> result = servlet.getWebSession(request.getSession()).saveWaiterTeam(dv.getItems().get(dv.getIdx()));
      if ((result == null) || (result.isEmpty()) || (result.get("image") != null)) {
        return "0";
      }
      return "1";
    } else if ("showimage".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String)servlet.getWebSession(request.getSession()).getWaiterTeam(id).get("image");
      // Only PNG data URLs are returned: the data URL prefix is cut off and replaced by the
      // "<png>" marker. Any other or missing image gives an empty string.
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
   * Fills a new view with all waiter teams and stores it in the session slot, replacing whatever
   * view was there.
   */
  private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
    DetailView dv = new DetailView("pos", "management", "waiterteam", "waiterteams", null, parent, null);
    dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterTeams());
    request.getSession().setAttribute("detailview", dv);
    return dv;
  }
  
  @Override
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
    // Only a submission that has a "save" field writes data; any other POST just renders through
    // handleGetRequest.
    if (parameters.get("save") != null) {    
      Map<String, Object> team = new HashMap<>();
      team.put("oldnbr", parameters.get("oldnbr"));
      team.put("number", parameters.get("number"));
      team.put("name", parameters.get("name")); 
      team.put("description", parameters.get("description"));
      // Any non-empty "active" value counts as true, so an absent field stores "false".
      team.put("active", ((parameters.get("active") != null) && (!parameters.get("active").isEmpty())) ? "true" : "false");
      // The "image" key is set only when the form sent one.
      if (parameters.get("image") != null) {
        team.put("image", parameters.get("image"));
      }
      team.put("type", parameters.get("type"));
      
      team = servlet.getWebSession(request.getSession()).saveWaiterTeam(team);

      DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, 0);
      } 
      dv.addAllItems(servlet.getWebSession(request.getSession()).getWaiterTeams());
      
      // A null or empty result marks a failed save. On success, the saved number selects the team
      // in the reloaded list, and the last match wins.
      if ((team != null) && (!team.isEmpty())) {
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (team.get("number").equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
      } else {
        dv.setMessage("detail.save.notokay");
      }
      // These attributes override the request parameters in handleGetRequest, which forces a form
      // view of the saved team.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
    }
    return handleGetRequest(servlet, language, translator, request);
  }

}
