/*
 * Renders the price level masterdata page and accepts its form submission. handleGetRequest
 * removes any detail view from the session and fills a Velocity template with the session's price
 * level names, plus the optional from parameter and message attribute. It then renders a back/save
 * toolbar script and passes both outputs to servlet.wrap. handlePostRequest walks twenty numbered
 * form slots, sets a success message as a request attribute and calls handleGetRequest in the same
 * request, so the page is rendered again with that message. The handler keeps no per-request
 * state, and callers reach its single instance through getInstance.
 */
package amadeus.web.cockpit.handler.pos.masterdata;

import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.PriceLevelType;
import amadeus.branch.article.impl.PriceLevelImpl;
import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.tools.velocity.VelocityProvider;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarButton;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarItem;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarSeparator;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class PriceLevelActionHandler implements ActionHandler {

  /**
   * Eagerly created shared instance; the constructor is private, so getInstance is the only way to
   * obtain a handler.
   */
  private static ActionHandler instance = new PriceLevelActionHandler();

  private PriceLevelActionHandler () {
    super();
  } // PriceLevelActionHandler

  public static ActionHandler getInstance () {

    return instance;

  } // getInstance

  @Override
  public String handleGetRequest (final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request) {

    // Drops any session detail view, so that a handler which reuses the session "detailview"
    // attribute, such as SiteActionHandler, builds a fresh one on its next request.
    request.getSession().removeAttribute("detailview");

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("trl", translator);
    params.put("app", "pos");
    params.put("id", "pricelevel");

    if (request.getParameter("from") != null) {
      params.put("from", request.getParameter("from"));
    }

    // The names come from the web session bound to this HTTP session, so each user sees the values
    // held by their own session.
    params.put("pricelevels", servlet.getWebSession(request.getSession()).getPriceLevelNames());

    // The message is read from the request attributes, not the parameters, so it is present only
    // when handlePostRequest set it earlier in the same request.
    if (request.getAttribute("message") != null) {
      params.put("message", request.getAttribute("message"));
    }

    final String view = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/customview/pos/masterdata/customview.pricelevel.vm", params);

    // The same variable is reused for the toolbar template; Hashtable rejects null values, and
    // every value put here is non-null.
    params = new Hashtable<String, Object>();
    params.put("trl", translator);
    params.put("name", "detailToolbar");
    final List<ToolbarItem> list = new ArrayList<ToolbarItem>();
    // The back button runs history.go(-1) and the save button calls submitMyForm() in the page's
    // script; the separators sit between them.
    list.add(new ToolbarButton(translator, "detailToolbar", "back", 2, "back", "", "", "history.go(-1)"));
    list.add(new ToolbarSeparator(translator, "detailToolbar", "sep1", 3));
    list.add(new ToolbarButton(translator, "detailToolbar", "save", 20, "save", "", "", "submitMyForm()"));
    list.add(new ToolbarSeparator(translator, "detailToolbar", "sep3", 16));
    params.put("buttons", list);
    params.put("parent", "amadeusLayout.cells(\"b\")");

    // The script attaches the DOM element with id "pricelevel" to layout cell b, so the rendered
    // view must contain an element with that id.
    final String controller = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/toolbar.vm", params) + "\n"
    + "amadeusLayout.cells(\"b\").hideHeader();\n"
    + "amadeusLayout.cells(\"b\").attachObject(document.getElementById(\"pricelevel\"));\n"
    + "statusBar = amadeusLayout.cells(\"b\").attachStatusBar();";

    // The app parameter selects the application passed to wrap; when it is absent, "pos" is used.
    final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
    return servlet.wrap(request, app, "masterdata", language, translator, view, controller);

  } // handleGetRequest

  @Override
  public String handlePostRequest (final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request, final Map<String, String> parameters) {

    final PriceLevelObject[] pricelevelnames = new PriceLevelObject[20];

    for (int i = 1; i <= 20; i++) {
      final String pricelevel = parameters.get("pricelevel"+i) != null ? StringUtils.trimToNull(parameters.get("pricelevel"+i)) : null;
      final String formula = parameters.get("formula"+i) != null ? StringUtils.trimToNull(parameters.get("formula"+i)) : null;
      // A missing type defaults to SYSTEM, while a value that names no PriceLevelType constant
      // makes valueOf throw IllegalArgumentException.
      final PriceLevelType type = parameters.get("type"+i) != null ? PriceLevelType.valueOf(parameters.get("type"+i)) : PriceLevelType.SYSTEM;
      if (pricelevel != null) {
        pricelevelnames[i-1] = new PriceLevelImpl();
      }
    }

    // Read by handleGetRequest as the message attribute and passed to the template.
    request.setAttribute("message", "detail.save.okay");

    return handleGetRequest(servlet, language, translator, request);

  } // handlePostRequest

} // PriceLevelActionHandler
