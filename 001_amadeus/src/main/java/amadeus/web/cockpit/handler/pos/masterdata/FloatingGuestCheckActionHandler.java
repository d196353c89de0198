/*
 * Serves the cockpit master-data page for floating guest check numbers. GET requests either render
 * the session's DetailView as HTML and JavaScript inside the page, or answer small checks with a
 * plain string. The view is kept in the session under "detailview" and carries the list, selected
 * index, query, view mode and message between requests. POST stores one record from the form
 * fields and reloads the list. It then sets action=show and view=form as request attributes and
 * calls the GET handler so the saved record is rendered as a form.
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

public final class FloatingGuestCheckActionHandler implements ActionHandler {

  /**
   * The one shared instance. It holds no request data; all state is in the session's DetailView.
   */
  private static ActionHandler instance = new FloatingGuestCheckActionHandler();

  private FloatingGuestCheckActionHandler() {
  }

  public static ActionHandler getInstance() {
    return instance;
  }

  @Override
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {

    // An attribute set by handlePostRequest takes precedence over the request parameter.
    String action = request.getParameter("action");
    if (request.getAttribute("action") != null)
      action = (String) request.getAttribute("action");

    String from = request.getParameter("from");

    // A session view with another id belongs to a different handler and is replaced by a new one
    // below.
    DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
    if (dv != null && !"floatingguestcheck".equals(dv.getId()))
      dv = null;

    // Without a parent parameter the view's parent is 0; for example, parent=2 gives 2.
    int parent = request.getParameter("parent") != null ? Integer.valueOf(request.getParameter("parent")) : 0;

    String query = request.getParameter("q");
    // With no query, a show on an existing view refreshes the list but keeps the previously
    // selected number selected.
    if (query == null) {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      } else if ("show".equalsIgnoreCase(action)) {
        // An index at or past the list size gives "0" as the remembered number.
        String nbr = (dv.getItems().size() > dv.getIdx()) ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFloatingGuestCheckNumbers());
        dv.setParent(0);
        // A remembered "-1" skips restoring the selection.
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
      // Whitespace-only queries reload everything and clear the stored query. Otherwise q=12
      // searches with the pattern "%12%".
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFloatingGuestCheckNumbers());
        dv.setQuery("");
      } else {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getFloatingGuestCheckNumbers("%" + query + "%"));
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

      // Form mode requires a non-empty list; an unknown or missing view becomes icon mode.
      if ("form".equals(view) && dv.getItems() != null && !dv.getItems().isEmpty())
        dv.setViewMode(DetailView.ViewMode.form);
      else if ("grid".equals(view)) {
        dv.setViewMode(DetailView.ViewMode.grid);
      } else
        dv.setViewMode(DetailView.ViewMode.icon);

      String nbr = request.getParameter("id");
      String command = request.getParameter("command");

      // The id parameter selects by number, and the last matching entry wins.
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
      // The unsaved new entry goes to the end of the list and becomes the selected form.
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewFloatingGuestCheckNumber());
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(DetailView.ViewMode.form);

      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("delete".equalsIgnoreCase(action)) {
      // nbr stays -1 when the id is absent or not a number.
      int nbr = -1;
      try {
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException e) {
      }

      // After a delete attempt the full list is reloaded and the parent reset to 0, on success or
      // failure.
      if (nbr > -1) {
        if (servlet.getWebSession(request.getSession()).deleteFloatingGuestCheckNumber(nbr)) {
          dv.setMessage("detail.delete.okay");
        } else {
          dv.setMessage("detail.delete.notokay");
        }

        dv.addAllItems(servlet.getWebSession(request.getSession()).getFloatingGuestCheckNumbers());
        dv.setParent(0);
      } else {
        // Without a valid id, the last entry is removed; "new" puts its unsaved entry there.
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }

      // do not change viewmode on error!
      if (!"detail.delete.notokay".contains(dv.getMessage()))
        dv.setViewMode(DetailView.ViewMode.icon);

      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
      return servlet.wrap(request, app, "masterdata", language, translator, detailview, detailviewcontroller);
    } else if ("checknumber".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));

      // The returned number equals the requested one only when it is free. Otherwise the notice
      // names the proposal: id=4 answered with 9 reports 9.
      int proposedNumber = servlet.getWebSession(request.getSession()).isFloatingGuestCheckNumberAvailable(id);

      if (proposedNumber != id)
        return translator.trl("floatingguestcheck.number.notavailable", new Object[] { proposedNumber });
      return "okay";

    } else if ("checkname".equalsIgnoreCase(action)) {
      String id = request.getParameter("id");

      // The name is tested together with the selected entry's number.
      if (!servlet.getWebSession(request.getSession()).isFloatingGuestCheckNumberNameAvailable(id,
          Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("floatingguestcheck.name.notavailable");
      }
      return "okay";
    } else if ("setidx".equalsIgnoreCase(action)) {
      String id = request.getParameter("id");

      // Only moves the selection; the answer is "okay" regardless of a match.
      int i = 0;
      for (Map<String, Object> item : dv.getItems()) {
        if (id.equals(item.get("number")))
          dv.setIdx(i);
        i++;
      }
      return "okay";
    } else if ("getidx".equalsIgnoreCase(action)) {
      // "0" stands for an empty list; otherwise the reply is the selected number.
      if (dv.getItems().isEmpty())
        return "0";
      return (String) dv.getItems().get(dv.getIdx()).get("number");
    } else if ("deleteimage".equalsIgnoreCase(action)) {
      // The image is set to "-1" and oldnbr copied from number, then the entry is saved. "1"
      // signals a non-empty result with no image left.
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> result = servlet.getWebSession(request.getSession()).saveFloatingGuestCheckNumber(dv.getItems().get(dv.getIdx()));
      if (result != null && !result.isEmpty() && result.get("image") == null) {
        return "1";
      }
      return "0";
    } else if ("showimage".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String) servlet.getWebSession(request.getSession()).getFloatingGuestCheckNumber(id).get("image");
      // A PNG data URL loses its prefix and is returned as "<png>" plus the base64 text; anything
      // else gives "".
      if (image != null && image.startsWith("data:image/png;base64,")) {
        image = image.substring("data:image/png;base64,".length());
        return "<png>" + image;
      }
      return "";
    }

    return "";
  }

  /**
   * Creates a view holding every floating guest check number and makes it the session's
   * "detailview".
   */
  private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
    DetailView dv = new DetailView("pos", "masterdata", "floatingguestcheck", "floatingguestchecks", null, parent, null);

    dv.addAllItems(servlet.getWebSession(request.getSession()).getFloatingGuestCheckNumbers());

    request.getSession().setAttribute("detailview", dv);
    return dv;
  }

  @Override
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request,
      Map<String, String> parameters) {

    // Without "save", nothing is stored and the GET handler simply renders.
    if (parameters.get("save") != null) {
      Map<String, Object> fgcn = new HashMap<String, Object>();
      fgcn.put("oldnbr", parameters.get("oldnbr"));
      fgcn.put("number", parameters.get("number"));
      fgcn.put("name", parameters.get("name"));
      fgcn.put("description", parameters.get("description"));

      // An empty or missing active flag is stored as "false", any value as "true".
      fgcn.put("active", parameters.get("active") == null || parameters.get("active").isEmpty() ? "false" : "true");

      // An image is included only when the form submitted one.
      if (parameters.get("image") != null)
        fgcn.put("image", parameters.get("image"));

      fgcn = servlet.getWebSession(request.getSession()).saveFloatingGuestCheckNumber(fgcn);
      DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
      if (dv == null)
        dv = makeNewDetailView(servlet, request, 0);

      dv.addAllItems(servlet.getWebSession(request.getSession()).getFloatingGuestCheckNumbers());

      // A null or empty save result is a failure. Otherwise the entry with the saved number is
      // selected, so number 12 selects the list entry numbered 12.
      if (fgcn != null && !fgcn.isEmpty()) {
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (fgcn.get("number").equals(item.get("number")))
            dv.setIdx(i);
          i++;
        }
      } else {
        dv.setMessage("detail.save.notokay");
      }

      // handleGetRequest reads these attributes before the parameters, so the saved entry is shown
      // in form mode.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");

    }

    return handleGetRequest(servlet, language, translator, request);
  }

}
