/*
 * Serves the report detail screen of the cockpit, keeping one DetailView under the session
 * attribute "detailview" across requests. handleGetRequest picks an action from the request
 * attribute or parameter "action", reuses or rebuilds that view, refreshes its report items from
 * the web session and moves its selected index. It then either renders the view through
 * servlet.wrap or returns a short text answer for the small AJAX-style actions. handlePostRequest
 * saves a submitted report and then reruns handleGetRequest with the request attributes set so
 * that the saved report is shown as a form.
 */
package amadeus.web.cockpit.handler.pos.reporting;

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

public final class ReportActionHandler implements ActionHandler {
  
  
  /**
   * Created eagerly when the class loads; with the private constructor this makes getInstance
   * return the same shared handler to every caller.
   */
  private static ActionHandler instance = new ReportActionHandler();
  
  private ReportActionHandler() {
  }
  
  public static ActionHandler getInstance() {
    return instance;
  }
  
  @Override
  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
    
    String action = request.getParameter("action");
    // A request attribute wins over the parameter because handlePostRequest sets "action" to
    // "show" after a save.
    if (request.getAttribute("action") != null) {
      action = (String) request.getAttribute("action");
    }
    String from = request.getParameter("from");
    
    DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
    // The session slot is shared, so a view whose id is not "report" is dropped and rebuilt rather
    // than reused.
    if (dv != null && (!"report".equals(dv.getId()))) {
      dv = null;
    }
    
    // Defaults to 0 when "parent" is missing or empty; a non-numeric value throws
    // NumberFormatException.
    int parent = (request.getParameter("parent") != null && (!request.getParameter("parent").isEmpty()) ? Integer.valueOf(request
        .getParameter("parent")) : 0);
    
    String query = request.getParameter("q");
    if (query == null) {
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, parent);
      } else {
        if ("show".equalsIgnoreCase(action)) {
          // Remembers the number of the selected item before the reload, or "0" when the index is
          // past the end. After the reload the loop re-selects the same report by number; with
          // duplicate numbers the last match wins.
          String nbr = dv.getItems().size() > dv.getIdx() ? (String) dv.getItems().get(dv.getIdx()).get("number") : "0";
          dv.addAllItems(servlet.getWebSession(request.getSession()).getReports());
          dv.setParent(0);
          // A remembered number of "-1" skips the re-selection, so the index stays where it was.
          if ((nbr != null) && (!"-1".equals(nbr))) {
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
      // A blank or whitespace-only query lists all reports and clears the stored query. Otherwise
      // the text is wrapped, so "ab" is passed as "%ab%".
      if (StringUtils.trimToNull(query) == null) {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getReports());
        dv.setQuery("");
      } else {
        dv.addAllItems(servlet.getWebSession(request.getSession()).getReports("%" + query + "%"));
        dv.setQuery(query);
      }
      request.getSession().setAttribute("detailview", dv);
    }
    
    dv.getViewMode();
    if ("show".equalsIgnoreCase(action)) {
      dv.setFrom(from);
      String viewName = request.getParameter("view");
      if (request.getAttribute("view") != null) {
        viewName = (String) request.getAttribute("view");
      }
      // Form mode needs at least one item; "grid" gives grid mode, and any other or missing view
      // name falls back to icon mode.
      if ("form".equals(viewName) && (dv.getItems() != null) && !dv.getItems().isEmpty()) {
        dv.setViewMode(ViewMode.form);
      } else if ("grid".equals(viewName)) {
        dv.setViewMode(ViewMode.grid);
      } else {
        dv.setViewMode(ViewMode.icon);
      }
      
      // An explicit id selects the matching report and takes precedence over a navigation command.
      // The command is ignored when "action" came in as a request attribute, so the report just
      // selected after a save is not moved.
      String nbr = request.getParameter("id");
      String command = request.getParameter("command");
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
      
      // The "app" parameter defaults to "pos".
      String app = (request.getParameter("app") != null ? request.getParameter("app") : "pos");
      return servlet.wrap(request, app, "reporting", language, translator, detailview, detailviewcontroller);
      
    } else if ("new".equalsIgnoreCase(action)) {
      // Appends a fresh report from the web session and selects it as the last item, then opens it
      // as a form.
      dv.addItem(servlet.getWebSession(request.getSession()).makeNewReport());
      dv.setIdx(dv.getItems().size() - 1);
      dv.setViewMode(ViewMode.form);
      
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      
      String app = (request.getParameter("app") != null ? request.getParameter("app") : "pos");
      return servlet.wrap(request, app, "reporting", language, translator, detailview, detailviewcontroller);
      
    } else if ("delete".equalsIgnoreCase(action)) {
      // A missing or non-numeric id leaves -1. In that case the last item is removed, which is the
      // one appended by the "new" action.
      int nbr = -1;
      try {
        nbr = Integer.valueOf(request.getParameter("id"));
      } catch (NumberFormatException | NullPointerException e) {
      }
      if (nbr > -1) {
        // Deletes by number, sets a success or failure message key, then reloads all reports.
        if (servlet.getWebSession(request.getSession()).deleteReport(nbr)) {
          dv.setMessage("detail.delete.okay");
        } else {
          dv.setMessage("detail.delete.notokay");
        }
        dv.addAllItems(servlet.getWebSession(request.getSession()).getReports());
        dv.setParent(0);
      } else {
        dv.removeItem(dv.getItems().get(dv.getItems().size() - 1));
      }
      dv.setViewMode(ViewMode.icon);
      
      String detailview = dv.toHtml(servlet, request, language, translator);
      String detailviewcontroller = dv.toJavascript(servlet, request, language, translator);
      
      String app = (request.getParameter("app") != null ? request.getParameter("app") : "pos");
      return servlet.wrap(request, app, "reporting", language, translator, detailview, detailviewcontroller);
      
    } else if ("checknumber".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      // The session answers with a usable number. If it differs from the requested one, for
      // example 7 for a requested 5, the translated message offers the proposed number instead of
      // "okay".
      int proposedNumber = servlet.getWebSession(request.getSession()).isReportNumberAvailable(id);
      if (proposedNumber != id) {
        return translator.trl("report.number.notavailable", proposedNumber);
      }
      return "okay";
      
    } else if ("checkname".equalsIgnoreCase(action)) {
      String id = request.getParameter("id");
      // The name is checked together with the number of the currently selected report.
      if (!servlet.getWebSession(request.getSession()).isReportNameAvailable(id, Integer.valueOf((String) dv.getItems().get(dv.getIdx()).get("number")))) {
        return translator.trl("report.name.notavailable");
      }
      return "okay";
      
    } else if ("setidx".equalsIgnoreCase(action)) {
      // Selects the report whose number matches the id and answers "okay" even when nothing
      // matched.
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
      // Answers the selected report's number, not its index, or "0" when the list is empty.
      if (dv.getItems().isEmpty()) {
        return "0";
      } else {
        return (String) dv.getItems().get(dv.getIdx()).get("number");
      }
      
    } else if ("deleteimage".equalsIgnoreCase(action)) {
      // Marks the image as "-1" and sets "oldnbr" to the current number before saving. The answer
      // is "1" only when the save returns a non-empty map without an image, and "0" otherwise.
      dv.getItems().get(dv.getIdx()).put("image", "-1");
      dv.getItems().get(dv.getIdx()).put("oldnbr", dv.getItems().get(dv.getIdx()).get("number"));
      Map<String, Object> result = servlet.getWebSession(request.getSession()).saveReport(dv.getItems().get(dv.getIdx()));
      if ((result == null) || result.isEmpty() || (result.get("image") != null)) {
        return "0";
      } else {
        return "1";
      }
    
    } else if ("showimage".equalsIgnoreCase(action)) {
      int id = Integer.valueOf(request.getParameter("id"));
      String image = (String) servlet.getWebSession(request.getSession()).getReport(id).get("image");
      // Only PNG data URLs are served: the prefix is replaced by "<png>", and any other or missing
      // image yields an empty string.
      if ((image != null) && image.startsWith("data:image/png;base64,")) {
        image = image.substring("data:image/png;base64,".length());
        return "<png>" + image;
      } else {
        return "";
      }
      
    } else {
      // Unknown or missing actions answer with an empty string.
      return "";
    }
  }
  
  /**
   * Loads all reports and stores the view in the session so later requests find and reuse it.
   */
  private DetailView makeNewDetailView(AmadeusCockpit servlet, HttpServletRequest request, int parent) {
    DetailView dv = new DetailView("pos", "reporting", "report", "reports", parent, null);
    dv.addAllItems(servlet.getWebSession(request.getSession()).getReports());
    request.getSession().setAttribute("detailview", dv);
    return dv;
  }
  
  @Override
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request,
      Map<String, String> parameters) {
    // Only a "save" submission does extra work; every POST ends in handleGetRequest.
    if (parameters.get("save") != null) {
      // instead of just saving the data in the database, we want to reload the
      // data and show the detail.
      Map<String, Object> report = new HashMap<>();
      report.put("oldnbr", parameters.get("oldnbr"));
      report.put("number", parameters.get("number"));
      report.put("name", parameters.get("name"));
      report.put("description", parameters.get("description"));
      // Checkbox-style flag: any non-empty value becomes "true", and a missing or empty value
      // becomes "false". The four period-end flags below follow the same rule.
      report.put("active", ((parameters.get("active") != null) && (!parameters.get("active").isEmpty()) ? "true" : "false"));
      if (parameters.get("image") != null) {
        report.put("image", parameters.get("image"));
      }
      if (parameters.get("params") != null) {
        report.put("params", parameters.get("params"));
      }
      if (parameters.get("file") != null) {
        report.put("file", parameters.get("file"));
      }
      report.put("dayend", ((parameters.get("dayend") != null) && (!parameters.get("dayend").isEmpty()) ? "true" : "false"));
      report.put("monthend", ((parameters.get("monthend") != null) && (!parameters.get("monthend").isEmpty()) ? "true" : "false"));
      report.put("quarterend", ((parameters.get("quarterend") != null) && (!parameters.get("quarterend").isEmpty()) ? "true" : "false"));
      report.put("yearend", ((parameters.get("yearend") != null) && (!parameters.get("yearend").isEmpty()) ? "true" : "false"));
      
      // The returned map replaces the submitted one; null or empty is treated as a failed save.
      report = servlet.getWebSession(request.getSession()).saveReport(report);
      DetailView dv = (DetailView) request.getSession().getAttribute("detailview");
      if (dv == null) {
        dv = makeNewDetailView(servlet, request, 0);
      }
      dv.addAllItems(servlet.getWebSession(request.getSession()).getReports());
      if ((report != null) && (!report.isEmpty())) {
        dv.setMessage("detail.save.okay");
        int i = 0;
        for (Map<String, Object> item : dv.getItems()) {
          if (report.get("number").equals(item.get("number"))) {
            dv.setIdx(i);
          }
          i++;
        }
      } else {
        dv.setMessage("detail.save.notokay");
      }
      // These attributes make the following GET call take the "show" branch with form view and
      // skip navigation commands.
      request.setAttribute("action", "show");
      request.setAttribute("view", "form");
    }
    return handleGetRequest(servlet, language, translator, request);
  }
  
}
