/*
 * Handles site masterdata through a DetailView that is kept in the session under "detailview" and
 * shared between requests. handleGetRequest reuses that view only when its id is "site"; otherwise
 * makeNewDetailView builds one loaded with the session's sites and price levels. An optional q
 * parameter refilters the items. The action, which a request attribute can override, then selects
 * either a full page render (show, new, delete) through servlet.wrap or a short AJAX reply such as
 * "okay", a number or image data. handlePostRequest saves the submitted site, reloads the list,
 * selects the saved site and sets the action and view attributes, so its closing handleGetRequest
 * call shows the form.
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

public final class SiteActionHandler implements ActionHandler {

  private static ActionHandler instance = new SiteActionHandler();

  private SiteActionHandler () {
    super();
  } // SiteActionHandler

  public static ActionHandler getInstance () {

    return instance;

  } // getInstance

  @Override
  public String handleGetRequest (final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request) {

    // The request attribute wins over the parameter, which lets handlePostRequest force the show
    // action after a save.
    String action = request.getParameter("action");
    if (request.getAttribute("action") != null) {
      action = (String)request.getAttribute("action");
    }
    final String from = request.getParameter("from");
    // A view left in the session by another handler (its id is not "site") is discarded and
    // rebuilt below.
    DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
    if (dv != null) {
      if (!"site".equals(dv.getId())) {
        dv = null;
      }
    }

    // A missing or empty parent gives 0; a non-numeric value makes Integer.valueOf throw
    // NumberFormatException.
    final int parent = request.getParameter("parent") != null && !request.getParameter("parent").isEmpty() ? Integer.valueOf(request.getParameter("parent")) : 0;
    final String query = request.getParameter("q");

    // Without a query, a first visit builds a new view, and a show on an existing view reloads all
    // sites and tries to keep the same site selected.
    if (query == null) {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      } else if ("show".equalsIgnoreCase(action)) {
        // Remembers the selected site's number before the reload, or "0" when the index is past
        // the end. For example, with idx 2 over numbers "0","1","5", nbr is "5", and the loop
        // below moves idx to wherever "5" sits after the reload.
        final String nbr = dv.getItems().size() > dv.getIdx() ? (String)dv.getItems().get(dv.getIdx()).get("number") : "0";
        dv.addAllItems(servlet.getWebSession(request.getSession()).getSites());
        dv.setParent(0);
        if (nbr != null && !"-1".equals(nbr)) {
          int idx = 0;
          // The loop does not stop at the first match, so with duplicate numbers the last matching
          // item is selected.
          for (final Map<String, Object> item : dv.getItems()) {
            if (nbr.equals(item.get("number"))) {
              dv.setIdx(idx);
            }
            idx ++;
          }
        }
      }
    } else {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      }
      // A blank or whitespace-only query lists all sites and clears the stored query. Otherwise
      // the raw query is wrapped in % on both sides, e.g. "ber" becomes "%ber%".
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getSites());
        dv.setQuery("");
      } else {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getSites("%"+query+"%"));
        dv.setQuery(query);
      }
      // Stores the filtered view in the session so that later requests, including show, see the
      // same item list.
      request.getSession().setAttribute("detailview", dv);
    }

    dv.getViewMode();

    if ("show".equalsIgnoreCase(action)) {

      dv.setFrom(from);

      String view = request.getParameter("view");
      if (request.getAttribute("view") != null) {
        view = (String)request.getAttribute("view");
      }
      // Form view needs at least one item and falls back to icon view otherwise; "grid" selects
      // grid, and any other value, including null, selects icon.
      if ("form".equals(view) && !(dv.getItems() == null || dv.getItems().isEmpty())) {
        dv.setViewMode(DetailView.ViewMode.form);
      } else if ("grid".equals(view)) {
        dv.setViewMode(DetailView.ViewMode.grid);
      } else {
        dv.setViewMode(DetailView.ViewMode.icon);
      }

      // An explicit id selects a site by number. Otherwise a navigation command moves the index,
      // but only when the action was not forced by a request attribute, so after a POST save a
      // leftover command parameter cannot move away from the saved site.
      String nbr = request.getParameter("id");
      final String command = request.getParameter("command");

      if (nbr != null) {
        int i = 0;
        for (final Map<String, Object> item : dv.getItems()) {
          if (nbr.equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i ++;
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

      final String detailview = dv.toHtml(servlet, request, language, translator);
      final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);

    } else if ("new".equalsIgnoreCase(action)) {

      // Appends a new site from the web session, selects it as the last index and opens it in form
      // view.
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewSite());
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(DetailView.ViewMode.form);
      final String detailview = dv.toHtml(servlet, request, language, translator);
      final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);

    } else if ("delete".equalsIgnoreCase(action)) {

      // A missing or non-numeric id leaves nbr at -1.
      int nbr = -1;
      try {
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (final NumberFormatException e) {
      } catch (final NullPointerException e) {
      }
      // site number 0 is never deleted
      if (nbr != 0) {
        // A positive number deletes that site and reloads the list. -1 removes the last list item,
        // where the new action appends its site, without calling deleteSite.
        if (nbr > -1) {
          if (servlet.getWebSession(request.getSession()).deleteSite(nbr)) {
            dv.setMessage("detail.delete.okay");
          } else {
            dv.setMessage("detail.delete.notokay");
          }
          dv.addAllItems(servlet.getWebSession(request.getSession()).getSites());
          dv.setParent(0);
        } else {
          dv.removeItem(dv.getItems().get(dv.getItems().size()-1));
        }
      } else {
        dv.setMessage("detail.delete.notokay");
      }
      // When the message is detail.delete.notokay, the view mode is left unchanged; otherwise the
      // view returns to the icon list.
      if (!"detail.delete.notokay".contains(dv.getMessage())) {
        dv.setViewMode(DetailView.ViewMode.icon);
      }

      final String detailview = dv.toHtml(servlet, request, language, translator);
      final String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);

    } else if ("checknumber".equalsIgnoreCase(action)) {

      final int id = Integer.valueOf(request.getParameter("id"));
      // The session returns a proposed number. If it differs from the requested one, the reply is
      // a translated message containing the proposal, e.g. asking for 3 when 4 is proposed;
      // otherwise the reply is "okay".
      final int proposedNumber = servlet.getWebSession(request.getSession()).isSiteNumberAvailable(id);
      if (proposedNumber != id) {
        return translator.trl("site.number.notavailable", new Object[]{Integer.valueOf(proposedNumber)});
      }
      return "okay";

    } else if ("checkname".equalsIgnoreCase(action)) {

      final String id = request.getParameter("id");
      // The selected item's number is passed with the name to the availability check.
      if (!servlet.getWebSession(request.getSession()).isSiteNameAvailable(id, Integer.valueOf((String)dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("site.name.notavailable");
      }
      return "okay";

    } else if ("setidx".equalsIgnoreCase(action)) {

      // AJAX selection by site number; when no item matches, the index stays unchanged, and a
      // missing id throws NullPointerException in equals.
      final String id = request.getParameter("id");
      int i = 0;
      for (final Map<String, Object> item : dv.getItems()) {
        if (id.equals(item.get("number"))) {
          dv.setIdx(i);
        }
        i ++;
      }
      return "okay";

    } else if ("getidx".equalsIgnoreCase(action)) {

      // Replies with the selected site's number, or "0" when the list is empty.
      if (dv.getItems().isEmpty()) {
        return "0";
      }
      return (String)dv.getItems().get(dv.getIdx()).get("number");

    } else if ("deleteimage".equalsIgnoreCase(action)) {

      // Marks the selected site's image as "-1" and sets oldnbr to its current number before
      // saving. The reply is "1" when the save returns a non-empty map without an image, and "0"
      // otherwise.
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      final Map<String, Object> result = servlet.getWebSession(request.getSession()).saveSite(dv.getItems().get(dv.getIdx()));
      if (result != null && !result.isEmpty() && result.get("image") == null) {
        return "1";
      }
      return "0";

    } else if ("showimage".equalsIgnoreCase(action)) {

      final int id = Integer.valueOf(request.getParameter("id"));
      String image = (String)servlet.getWebSession(request.getSession()).getSite(id).get("image");
      // Only a PNG data URL is answered: its prefix is stripped and the base64 payload is returned
      // after a "<png>" marker. Any other image value gives an empty reply.
      if (image != null && image.startsWith("data:image/png;base64,")) {
        image = image.substring("data:image/png;base64,".length());
        return "<png>" + image;
      }
      return "";

    }

    // An unknown or missing action gives an empty response.
    return "";

  } // handleGetRequest

  /**
   * Builds a site DetailView with the session's price levels as a parameter and all sites as
   * items, and stores it in the session before returning, so the caller and later requests work on
   * the same object.
   */
  private DetailView makeNewDetailView (final AmadeusCockpit servlet, final HttpServletRequest request, final int parent) {

    final DetailView dv = new DetailView("pos", "masterdata", "site", "sites", "article", parent, null);
    dv.addParam("pricelevels", servlet.getWebSession(request.getSession()).getPriceLevels());
    dv.addAllItems(servlet.getWebSession(request.getSession()).getSites());
    request.getSession().setAttribute("detailview", dv);
    return dv;

  } // makeNewDetailView

  @Override
  public String handlePostRequest (final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request, final Map<String, String> parameters) {

    // Nothing is saved unless the save field is present; the request is still rendered through
    // handleGetRequest.
    if (parameters.get("save") != null) {

      Map<String, Object> site = new HashMap<String, Object>();
      site.put("oldnbr", parameters.get("oldnbr"));
      site.put("number", parameters.get("number"));
      site.put("name", parameters.get("name"));
      site.put("description", parameters.get("description"));
      // Checkbox fields become "true" when present and non-empty and "false" otherwise, so an
      // unchecked box (not submitted) is stored as false.
      site.put("active", parameters.get("active") != null && !parameters.get("active").isEmpty() ? "true" : "false");

      // The image key is set only when an image was submitted.
      if (parameters.get("image") != null) {
        site.put("image", parameters.get("image"));
      }
      site.put("vatlevel", parameters.get("vatlevel"));
      site.put("pricelevel", parameters.get("pricelevel"));
      site.put("printonhold", parameters.get("printonhold") != null && !parameters.get("printonhold").isEmpty() ? "true" : "false");
      site.put("printslips", parameters.get("printslips") != null && !parameters.get("printslips").isEmpty() ? "true" : "false");
      site.put("code", parameters.get("code"));

      // A null or empty result from saveSite is treated as a failed save.
      site = servlet.getWebSession(request.getSession()).saveSite(site);
      DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, 0);
      }
      // Reloads the list, then selects the saved site by the number that saveSite returned.
      dv.addAllItems(servlet.getWebSession(request.getSession()).getSites());
      if (site != null && !site.isEmpty()) {
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (final Map<String, Object> item : dv.getItems()) {
          if (site.get("number").equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i ++;
        }
      } else {
        dv.setMessage("detail.save.notokay");
      }
      // These attributes make handleGetRequest run the show action in form view, ignoring any
      // command parameter.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
    }

    return handleGetRequest(servlet, language, translator, request);

  } // handlePostRequest

} // SiteActionHandler
