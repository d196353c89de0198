/*
 * Serves the course-compilation screen for one article in the POS master data cockpit. A GET with
 * no action loads the article and its compilations, renders them through a Velocity template with
 * a toolbar script, and hands both to the servlet's wrap. The "filter" action instead returns
 * JavaScript calls that list matching articles or MECCODE / MECCODEGROUP entries. A POST saves the
 * submitted CSV, leaves a one-shot result message in the session and re-enters the GET path, which
 * shows that message and removes it.
 */
package amadeus.web.cockpit.handler.pos.masterdata;

import amadeus.branch.article.SalesArticleType;
import amadeus.common.DomainObjectOverview;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.tools.velocity.VelocityProvider;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarButton;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarItem;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarSeparator;
import amadeus.web.cockpit.dhtmlx.view.DetailView;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Has no instance fields, so the single shared instance from getInstance can serve every request.
 */
public final class CompilationActionHandler implements ActionHandler {

  private static ActionHandler instance = new CompilationActionHandler();

  private CompilationActionHandler() {
  }

  public static ActionHandler getInstance() {
    return instance;
  }

  public String handleGetRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request) {
    String action = request.getParameter("action");
    // A request attribute, when set, takes precedence over the query parameter of the same name.
    if (request.getAttribute("action") != null) action = (String)request.getAttribute("action");
    String from = request.getParameter("from");
    DetailView dv = (DetailView)request.getSession().getAttribute("detailview");
    if (dv != null && !"article".equals(dv.getId())) dv = null;
    String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
    // A missing parent defaults to 0, while a non-numeric value makes Integer.valueOf throw
    // NumberFormatException.
    int parent = request.getParameter("parent") != null ? Integer.valueOf(request.getParameter("parent")) : 0;
    String parentmode = request.getParameter("parentmode");

    if (action == null) {
      Map<String, Object> article = servlet.getWebSession(request.getSession()).getArticle(parent);
      String output = "";
      String controller = "";
      // If the article is missing or empty, output and controller stay empty strings and wrap is
      // still called with them.
      if (article != null && !article.isEmpty()) {
        List<Map<String, Object>> coursedefs = servlet.getWebSession(request.getSession()).getCourseCompilations(parent);

        Map<String, Object> params = new HashMap<>();
        params.put("article", article);
        params.put("trl", translator);
        params.put("app", app);
        params.put("parent", parent);
        params.put("coursedefinitions", coursedefs);

        // The message is shown once: it is copied into the template parameters and removed from
        // the session, so a reload no longer shows it.
        if (request.getSession().getAttribute("message") != null) {
          params.put("message", request.getSession().getAttribute("message"));
          request.getSession().removeAttribute("message");
        }

        output = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/detailview/pos/masterdata/detailview.article.compilation.vm", params);

        params = new Hashtable<String, Object>();
        params.put("trl", translator);
        params.put("name", "detailToolbar");

        List<ToolbarItem> list = new ArrayList<ToolbarItem>();
        list.add(new ToolbarButton(translator, "detailToolbar", "back", 1, "back", "", "", "gotoArticle()"));
        list.add(new ToolbarSeparator(translator, "detailToolbar", "sep1", 2));
        list.add(new ToolbarButton(translator, "detailToolbar", "save", 3, "save", "", "", "submitMyForm()").setEnabled(true));
        params.put("buttons", list);
        params.put("parent", "amadeusLayout.cells(\"b\")");
        controller = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/toolbar.vm", params);
        // The appended script hides the header of layout cell b, attaches the DOM element with id
        // compilation to that cell and gives it a status bar.
        controller += "amadeusLayout.cells(\"b\").hideHeader();\n";
        controller += "amadeusLayout.cells(\"b\").attachObject(document.getElementById(\"compilation\"));\n";
        controller += "statusBar = amadeusLayout.cells(\"b\").attachStatusBar();";
      }

      return servlet.wrap(request, app, "masterdata", language, translator, output, controller);
    } else if ("filter".equalsIgnoreCase(action)) {
      SalesArticleType t = null;
      String q = request.getParameter("q");
      String stype = request.getParameter("search");
      DomainObjectOverview o = null;
      // The search parameter must be present, because a switch on a null String throws
      // NullPointerException. Any value other than the two codes falls back to an article search
      // with a null type.
      switch (stype) {
        case "MECCODE":
          // The query becomes a contains pattern, so q=cola is searched as %cola%.
          o = servlet.getWebSession(request.getSession()).getMecCodeOverview("%" + q + "%");
          break;
        case "MECCODEGROUP":
          o = servlet.getWebSession(request.getSession()).getMecCodeGroupsOverview("%" + q + "%");
          break;
        default:
          o = servlet.getWebSession(request.getSession()).getArticleOverview("%" + q + "%", t);
          break;
      }
      StringBuffer sb = new StringBuffer();
      Iterator i = o.iterator();
      while (i.hasNext()) {
        DomainObjectOverview.Entry e = (DomainObjectOverview.Entry)i.next();
        // values end up inside single-quoted JavaScript string literals
        sb.append("addArticleOption('" + e.getNumber() + "', '" + StringEscapeUtils.escapeJavaScript(String.valueOf(e.getName())) + "', '" + StringEscapeUtils.escapeJavaScript(stype) + "');\n");
      }
      // The closing call comes after all option lines, so the client adjusts the list once, after
      // every option has been added.
      sb.append("adjustArticleOption();\n");
      return sb.toString();
    }
    return "";
  }

  /**
   * A non-null, non-empty list from saveCourseCompilations counts as success. The article key
   * receives the raw parent string taken from the form parameters.
   */
  public String handlePostRequest(AmadeusCockpit servlet, Language language, Translator translator, HttpServletRequest request, Map<String, String> parameters) {
    {
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("article", parameters.get("parent"));
      map.put("csv", parameters.get("csv"));
      List<Map<String, Object>> result = servlet.getWebSession(request.getSession()).saveCourseCompilations(map);
      if (result != null && !result.isEmpty()) {
        request.getSession().setAttribute("message", "detail.save.okay");
      } else {
        request.getSession().setAttribute("message", "detail.save.notokay");
      }
    }

    // Re-renders through the GET path, which consumes the message stored above when no action is
    // given.
    return handleGetRequest(servlet, language, translator, request);
  }

}
