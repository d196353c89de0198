/*
 * Renders the sort order masterdata page and saves renamed sort orders. handleGetRequest removes
 * the session detail view and fills a Velocity template with the session's sort order names, plus
 * the optional from parameter and message attribute. It then adds a back/save toolbar script and
 * passes both to servlet.wrap. handlePostRequest matches up to ten non-blank form names to the
 * session's sort orders by position, saves each changed entry, records whether every save
 * succeeded as the message attribute and renders the page again through handleGetRequest.
 */
package amadeus.web.cockpit.handler.pos.masterdata;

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

public final class SortOrderNameActionHandler implements ActionHandler {

  /**
   * Eagerly created shared instance; the private constructor leaves getInstance as the only way to
   * obtain a handler.
   */
  private static ActionHandler instance = new SortOrderNameActionHandler();

  private SortOrderNameActionHandler () {
    super();
  } // SortOrderNameActionHandler

  public static ActionHandler getInstance () {

    return instance;

  } // getInstance

  @Override
  public String handleGetRequest (final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request) {

    // Clears any detail view stored by other masterdata handlers, so that they start with a fresh
    // one on their next request.
    request.getSession().removeAttribute("detailview");

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("trl", translator);
    params.put("app", "pos");
    params.put("type", "masterdata");
    params.put("id", "sortorder");

    if (request.getParameter("from") != null) {
      params.put("from", request.getParameter("from"));
    }

    params.put("sortorders", servlet.getWebSession(request.getSession()).getSortOrderNames());

    // Present only when handlePostRequest set it earlier in the same request.
    if (request.getAttribute("message") != null) {
      params.put("message", request.getAttribute("message"));
    }

    final String view = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/customview/pos/masterdata/customview.sortorder.vm", params);

    params = new Hashtable<String, Object>();
    params.put("trl", translator);
    params.put("name", "detailToolbar");
    final List<ToolbarItem> list = new ArrayList<ToolbarItem>();
    list.add(new ToolbarButton(translator, "detailToolbar", "back", 2, "back", "", "", "history.go(-1)"));
    list.add(new ToolbarSeparator(translator, "detailToolbar", "sep1", 3));
    list.add(new ToolbarButton(translator, "detailToolbar", "save", 20, "save", "", "", "submitMyForm()"));
    list.add(new ToolbarSeparator(translator, "detailToolbar", "sep3", 16));
    params.put("buttons", list);
    params.put("parent", "amadeusLayout.cells(\"b\")");

    // The script attaches the element with id "sortorder" to layout cell b, so the template output
    // must contain that id.
    final String controller = VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/toolbar.vm", params) + "\n"
                            + "amadeusLayout.cells(\"b\").hideHeader();\n"
                            + "amadeusLayout.cells(\"b\").attachObject(document.getElementById(\"sortorder\"));\n"
                            + "statusBar = amadeusLayout.cells(\"b\").attachStatusBar();";

    // The app parameter selects the application passed to wrap; when it is absent, "pos" is used.
    final String app = request.getParameter("app") != null ? request.getParameter("app") : "pos";
    return servlet.wrap(request, app, "masterdata", language, translator, view, controller);

  } // handleGetRequest

  @Override
  public String handlePostRequest (final AmadeusCockpit servlet, final Language language, final Translator translator, final HttpServletRequest request, final Map<String, String> parameters) {

    // Slots 1..10 map to indexes 0..9 of the sort order sequence; blank input trims to null and
    // leaves that sort order's name unchanged.
    final String[] sortordernames = new String[10];

    for (int i = 1; i <= 10 ; i++) {
      final String sortorder = parameters.get("sortorder"+i) != null ? StringUtils.trimToNull(parameters.get("sortorder"+i)) : null;
      if (sortorder != null) {
        sortordernames[i-1] = sortorder;
      }
    }

    // The list index is the slot position, so slot i renames the entry at index i-1 of this list.
    final List<Map<String, Object>> sortorders = servlet.getWebSession(request.getSession()).getSortOrderNames();
    boolean saved = true;
    // The loop is bounded by both lengths. For example, with six stored sort orders, slots 7 to 10
    // are ignored even when filled.
    for (int i = 0; i < sortordernames.length && i < sortorders.size(); i++) {
      if (sortordernames[i] != null) {
        final Map<String, Object> sortorder = sortorders.get(i);
        // oldnbr is set to the unchanged number, so saveSortOrder receives the same old and new
        // number and only the name changes.
        sortorder.put("oldnbr", sortorder.get("number"));
        sortorder.put("name", sortordernames[i]);
        final Map<String, Object> result = servlet.getWebSession(request.getSession()).saveSortOrder(sortorder);
        // A single empty or null save result turns the message into detail.save.notokay. When no
        // slot is filled, no save runs and saved stays true.
        saved = saved && result != null && !result.isEmpty();
      }
    }

    request.setAttribute("message", saved ? "detail.save.okay" : "detail.save.notokay");

    return handleGetRequest(servlet, language, translator, request);

  } // handlePostRequest

} // SortOrderNameActionHandler
