/*
 * Holds the state of one cockpit record screen and renders it in two parts: a list of record maps,
 * a cursor into it, a display mode, a search query, a parent link and a breadcrumb trail. toHtml
 * passes that state to a Velocity template chosen from app, path and id. toJavascript builds a
 * dhtmlx toolbar whose buttons reload the cockpit URL with a command or a new view mode. The trail
 * in from is a flat comma list of app, entity, number triples, which processFrom turns into status
 * bar links using record names looked up in the web session. Callers load records with
 * addAllItems, which sorts them and resets the cursor, and then move the cursor before rendering.
 */
package amadeus.web.cockpit.dhtmlx.view;

import amadeus.i18n.Language;
import amadeus.licence.client.LicenceStatus;
import amadeus.tools.AmadeusComparator;
import amadeus.tools.velocity.Translator;
import amadeus.tools.velocity.VelocityProvider;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarButton;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarInput;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarItem;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarSeparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class DetailView implements View {

  /**
   * The constant name is written into the view= URL parameter and the viewmode template value, so
   * renaming one changes the URLs the toolbar produces.
   */
  public enum ViewMode { grid, icon, form }

  /**
   * Key of the record number in each item map; addAllItems sorts on it, and sortBy uses it to find
   * the selected record again after sorting.
   */
  private static final String SORTBY = "number";
  
  private final String id;
  private String title;
  private String app;
  private final List<Map<String, Object>> items;
  /**
   * Cursor into items; it can point past the end after the list shrinks, and getIdx then falls
   * back to 0.
   */
  private int idx;
  private ViewMode viewMode;
  private String query;
  /**
   * Number of the parent record, copied into every navigating toolbar URL.
   */
  private int parent;
  /**
   * Never null once set through setParentMode, which stores an empty string for null.
   */
  private String parentMode;
  /**
   * Type name that the open button navigates to; while null, that button is disabled and the
   * template gets no children value.
   */
  private String children;
  /**
   * Extra template values from addParam, passed to the template as one nested map under "params"
   * rather than merged into the top level.
   */
  private final Map<String, Object> params;
  /**
   * Breadcrumb trail of comma-separated app, entity, number triples, read by processFrom and
   * extended by the toolbar URLs.
   */
  private String from;
  /**
   * One-shot message that toHtml hands to the template once and then clears.
   */
  private String message;
  /**
   * Optional subfolder inserted into the template path between app and the file name.
   */
  private String path;
  /**
   * A null value gives the standard reloading search box, "menucard" or "site" gives a box that
   * calls a page-side search function, and any other value gives no search box.
   */
  private String searchBoxMode;
  
  /**
   * Starts in icon mode with an empty list and the cursor at 0; parentMode goes through
   * setParentMode so that a null becomes an empty string.
   */
  public DetailView(String app, String path, String id, String title, String children, int parent, String parentMode) {
    this.items = new ArrayList<Map<String, Object>>();
    this.idx = 0;
    this.query = "";
    this.from = null;
    this.message = null;
    this.parentMode = "";
    this.children = null;
    this.viewMode = ViewMode.icon;
    this.params = new HashMap<String, Object>();
    this.app = app;
    this.id = id;
    this.title = title;
    this.children = children;
    this.parent = parent;
    this.path = path;
    setParentMode(parentMode);
  }

  /**
   * Same as the other constructor except that children stays null, so the open toolbar button is
   * disabled and the template gets no children value.
   */
  public DetailView(String app, String path, String id, String title, int parent, String parentMode) {
    this.items = new ArrayList<Map<String, Object>>();
    this.idx = 0;
    this.query = "";
    this.from = null;
    this.message = null;
    this.path = null;
    this.children = null;
    this.parentMode = "";
    this.viewMode = ViewMode.icon;
    this.params = new HashMap<String, Object>();
    this.app = app;
    this.id = id;
    this.parent = parent;
    this.title = title;
    this.path = path;
    setParentMode(parentMode);
  }

  public String getId() { return id; }
  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }
  public String getApp() { return app; }
  public void setApp(String app) { this.app = app; }
  public String getMessage() { return message; }
  public void setMessage(String message) { this.message = message; }

	/**
	 * Replaces the list with the given items, where null gives an empty list, sorts them by record
	 * number and selects the first record.
	 */
	public View addAllItems(List<Map<String, Object>> items) { 
	  this.items.clear();
	  if (items != null) this.items.addAll(items); 
	  // Must come before sortBy, because sortBy reads items.get(idx) to remember the selection,
	  // and the old index could lie past the end of the new list.
	  idx = 0;
	  sortBy(SORTBY);
	  this.idx = 0;
	  return this; 
	}
  
  /**
   * Sorts in place with AmadeusComparator on the given field, then moves idx to wherever the
   * previously selected record ended up. For example, if idx is 0 on number "7" and that record
   * lands third after sorting, idx becomes 2. The number value must be a String or null, or the
   * cast fails; if it is null, idx resets to 0.
   */
  public View sortBy(final String field) {
	  // keep the current item selected after sorting
	  if (!items.isEmpty()) { 
	    String nbr = (String)items.get(idx).get(SORTBY);
	    Collections.sort(items, new AmadeusComparator(field));
    	if (nbr != null) {
    	  int ctr = 0;
        // Scans the whole list, so when several items share a number, the last match is selected.
        for (Map<String, Object> item: items) { if (nbr.equals(item.get(SORTBY))) this.idx = ctr; ctr++; }
    	} else {
    	  idx = 0;
    	}
	  }
	  return this;
	}
  /**
   * Appends without sorting and without moving the cursor.
   */
  public View addItem(Map<String, Object> item) { items.add(item); return this; }
  public View removeItem(Map<String, Object> item) { items.remove(item); return this; }
  public View addParam(String key, Object value) { params.put(key, value); return this; }

  public List<Map<String, Object>> getItems() { return items; }
  /**
   * Corrects a cursor past the end to 0 as a side effect, so a shrunken list still yields an
   * index; an empty list also gives 0, although no item exists there.
   */
  public int getIdx() { if (idx >= items.size()) idx = 0; return idx; }
  public void setIdx(int idx) { this.idx = idx; }
  public String getQuery() { return query; }
  public View setQuery(String query) { this.query = query; return this; }
  public int getParent() { return parent; }
  public void setParent(int parent) { this.parent = parent; }
  public String getParentMode() { return parentMode; }
  public void setParentMode(String parentMode) { this.parentMode = parentMode == null ? "" : parentMode; }
  public String getChildren() { return children; }
  public void setChildren(String children) { this.children = children; }
  public String getFrom() { return from; }
  public View setFrom(String from) { this.from = from; return this; }
  
  public View first() { this.idx = 0; return this; }
  /**
   * Wraps from the last item to 0; on an empty list idx becomes 1, which getIdx later turns back
   * into 0.
   */
  public View next() { this.idx++; if (this.idx == items.size()) this.idx = 0; return this; }
  /**
   * Wraps from 0 to the last item; the second check keeps idx at 0 on an empty list, where size -
   * 1 is -1.
   */
  public View prev() { this.idx--; if (this.idx < 0) this.idx = items.size() - 1; if (this.idx < 0) this.idx = 0; return this; }
  /**
   * An empty list gives 0 instead of -1.
   */
  public View last() { this.idx = items.size() - 1; if (this.idx < 0) this.idx = 0; return this; }
  public ViewMode getViewMode() { return viewMode; }
  public View setViewMode(ViewMode viewMode) { this.viewMode = viewMode; return this; }
  public String getSearchBoxMode() { return this.searchBoxMode; }
  public void setSearchBoxMode(String searchBoxMode) { this.searchBoxMode = searchBoxMode; }
  
  @Override
  public String toHtml(AmadeusCockpit servlet, HttpServletRequest request, Language language, Translator translator) {
    // A fresh context is built on each call and is separate from the params field, which is nested
    // under "params" below.
    Map<String, Object> params = new HashMap<String, Object>();
    // The MSIE session attribute is passed only when it is present, so templates can test whether
    // it is defined.
    Object attributeMSIE = request.getSession().getAttribute("MSIE");
    if (null != attributeMSIE) params.put("msie", attributeMSIE);
    params.put("trl", translator);
    params.put("app", app);
    params.put("id", id);
    // The view id is passed under both "id" and "type".
    params.put("type", id);
    params.put("items", items);
    // Uses getIdx so that a stale cursor reaches the template as 0.
    params.put("idx", getIdx());
    params.put("query", getQuery());
    params.put("parent", getParent());
    params.put("parentmode", getParentMode());
    // The licence status of the session is passed under the key "isactiveform".
    LicenceStatus status = servlet.getWebSession(request.getSession()).getLicenceStatus();
    params.put("isactiveform", status);
    // The message appears in one render only; it is cleared so that the next request does not show
    // it again.
    if (getMessage() != null) { params.put("message", getMessage()); setMessage(null); }
    if (from != null) {
      // Appends this screen as one more triple to the trail for the template. For example, from
      // "pos,category,3" with app "pos", id "article" and current number 42 gives
      // "pos,category,3,pos,article,42". The number is empty when the cursor is out of range.
      params.put("from", from + "," + app + "," + id + "," + (idx > -1 && idx < items.size() ? items.get(idx).get("number") : ""));
    }
    if (getChildren() != null) params.put("children", getChildren());
    params.put("viewmode", viewMode.name());
    params.put("params", this.params);
    params.put("background", "background: url('/amadeus/bg.jpg') repeat;");
    // For example, app "pos", path null and id "waiter" resolve to
    // templates/cockpit/detailview/pos/detailview.waiter.vm.
    return VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/detailview/" + app + (path != null ? "/" + path : "") + "/detailview." + id + ".vm", params);
  }
  
  @Override
  public String toJavascript(AmadeusCockpit servlet, HttpServletRequest request, Language language, Translator translator) {
    // The numeric arguments of the toolbar items are their positions; after the toolbar is
    // rendered, the page element whose id equals the view id is attached to layout cell b,
    // followed by a status bar.
    StringBuffer js = new StringBuffer();
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("trl", translator);
    params.put("name", "detailToolbar");
    List<ToolbarItem> list = new ArrayList<ToolbarItem>();
    list.add(new ToolbarButton(translator, "detailToolbar", "back", 2, "back", "", "", "history.go(-1)"));
    list.add(new ToolbarSeparator(translator, "detailToolbar", "sep1", 3));
    // Fetches the current selection from the server synchronously with action=getidx. It then
    // opens the children type with that value as parent and parentmode set to this id, and extends
    // the trail with this view's triple.
    list.add(new ToolbarButton(translator, "detailToolbar", "open", 4, "open", "", "", 
                               "loader = dhtmlxAjax.getSync(\"/amadeus/cockpit?app=" + app + "&action=getidx&type=" + id + "&timestamp=\" + encodeURI(new Date().getTime())); location.href='/amadeus/cockpit?app=" + app + "&type=" + children + "&action=show&view=icon&parent=' + loader.xmlDoc.responseText + '&parentmode=" + id  + "&from='+escape('" + (from != null ? escapeJs(from) : "") + "," + app + "," + id + ",' + loader.xmlDoc.responseText);").setEnabled(children != null));
    // Uses the same getidx round trip, then opens an empty record of this type under the same
    // parent, again extending the trail.
    list.add(new ToolbarButton(translator, "detailToolbar", "new", 5, "new", "", "", 
                               "loader = dhtmlxAjax.getSync(\"/amadeus/cockpit?app=" + app + "&action=getidx&type=" + id + "&timestamp=\" + encodeURI(new Date().getTime())); location.href='/amadeus/cockpit?app=" + app + "&type=" + id + "&parent=" + parent + (parentMode != null ? "&parentmode=" + parentMode : "") + "&action=new&from='+escape('" + (from != null ? escapeJs(from) : "") + "," + app + "," + id + ",' + loader.xmlDoc.responseText);"));
    // The confirm text names the current record only in form mode with a named item, and otherwise
    // uses a fixed fallback label. It passes through escapeJs because it sits inside a
    // single-quoted JavaScript string. The record to delete is again taken from getidx.
    list.add(new ToolbarButton(translator, "detailToolbar", "delete", 6, "delete", "", "", "if (confirm('" + escapeJs(String.valueOf(translator.trl("detail.delete.confirm", new Object[]{viewMode == ViewMode.form && idx >= 0 && idx < items.size() && items.get(idx).get("name") != null ? items.get(idx).get("name") : "das Objekt"}))) + "')) { loader = dhtmlxAjax.getSync(\"/amadeus/cockpit?app=" + app + "&action=getidx&type=" + id + "&timestamp=\" + encodeURI(new Date().getTime())); location.href='/amadeus/cockpit?app=" + app + "&type=" + id + "&parent=" + parent + (parentMode != null ? "&parentmode=" + parentMode : "") + "&action=delete&id=' + loader.xmlDoc.responseText + '&from='+escape('" + (from != null ? escapeJs(from) : "") + "," + app + "," + id + ",' + loader.xmlDoc.responseText); }"));
    list.add(new ToolbarSeparator(translator, "detailToolbar", "sep2", 7));
    // The server applies the command to the cursor while keeping the view mode; unlike the other
    // three navigation buttons, this one puts a comma before the trail, and processFrom drops a
    // single leading comma.
    list.add(new ToolbarButton(translator, "detailToolbar", "first", 8, "first", "", "", 
                               "location.href='/amadeus/cockpit?app=" + app + "&type=" + id + "&action=show&view=" + getViewMode().name() + "&command=first&parent=" + parent + "&parentmode=" + parentMode + "'" + (from != null ? " + '&from='+escape('," + escapeJs(from) + "')" : "") + ";"));
    list.add(new ToolbarButton(translator, "detailToolbar", "prev", 9, "prev", "", "", 
                               "location.href='/amadeus/cockpit?app=" + app + "&type=" + id + "&action=show&view=" + getViewMode().name() + "&command=prev&parent=" + parent + "&parentmode=" + parentMode + "'" + (from != null ? " + '&from='+escape('" + escapeJs(from) + "')" : "") + ";"));
    list.add(new ToolbarButton(translator, "detailToolbar", "next", 10, "next", "", "", 
                               "location.href='/amadeus/cockpit?app=" + app + "&type=" + id + "&action=show&view=" + getViewMode().name() + "&command=next&parent=" + parent + "&parentmode=" + parentMode + "'" + (from != null ? " + '&from='+escape('" + escapeJs(from) + "')" : "") + ";"));
    list.add(new ToolbarButton(translator, "detailToolbar", "last", 11, "last", "", "", 
                               "location.href='/amadeus/cockpit?app=" + app + "&type=" + id + "&action=show&view=" + getViewMode().name() + "&command=last&parent=" + parent + "&parentmode=" + parentMode + "'" + (from != null ? " + '&from='+escape('" + escapeJs(from) + "')" : "") + ";"));
    list.add(new ToolbarSeparator(translator, "detailToolbar", "sep2", 12));
    list.add(new ToolbarButton(translator, "detailToolbar", "grid", 13, "grid", "", "", 
                               "location.href='/amadeus/cockpit?app=" + app + "&type=" + id + "&action=show&view=grid&parent=" + parent + "&parentmode=" + parentMode + "'" + (from != null ? " + '&from='+escape('" + escapeJs(from) + "')" : "") + ";").setEnabled(getViewMode() != ViewMode.grid).setDisabled());
    list.add(new ToolbarButton(translator, "detailToolbar", "icon", 14, "icon", "", "", 
                               "location.href='/amadeus/cockpit?app=" + app + "&type=" + id + "&action=show&view=icon&parent=" + parent + "&parentmode=" + parentMode + "'" + (from != null ? " + '&from='+escape('" + escapeJs(from) + "')" : "") + ";").setEnabled(getViewMode() != ViewMode.icon));
    // Form mode shows a single record, so this button is enabled only when items exist.
    list.add(new ToolbarButton(translator, "detailToolbar", "form", 15, "form", "", "", 
                               "location.href='/amadeus/cockpit?app=" + app + "&type=" + id + "&action=show&view=form&parent=" + parent + "&parentmode=" + parentMode + "'" + (from != null ? " + '&from='+escape('" + escapeJs(from) + "')" : "") + ";").setEnabled(getViewMode() != ViewMode.form && !getItems().isEmpty()));
    list.add(new ToolbarSeparator(translator, "detailToolbar", "sep3", 16));
    if (searchBoxMode == null) { 
      // This search reloads the type with q only, so the URL carries neither the parent nor the
      // trail.
      list.add(new ToolbarInput(translator, "detailToolbar", "q", 17, getQuery() != null ? getQuery() : "", 80, 
                                "location.href='/amadeus/cockpit?app=" + app + "&type=" + id + "&action=show&q=' + encodeURI(detailToolbar.getValue('q'));"));
      list.add(new ToolbarButton(translator, "detailToolbar", "find", 18, "find", "", "", 
                                 "location.href='/amadeus/cockpit?app=" + app + "&type=" + id + "&action=show&q=' + encodeURI(detailToolbar.getValue('q'));"));
    } else if ("menucard".equals(searchBoxMode) || "site".equals(searchBoxMode)) {
      // Hands the typed text to a page-side search function instead of reloading; the input
      // escapes it with escape, while the button uses encodeURI.
      list.add(new ToolbarInput(translator, "detailToolbar", "q", 17, getQuery() != null ? getQuery() : "", 80, 
                                "search(escape(detailToolbar.getValue('q')));"));
      list.add(new ToolbarButton(translator, "detailToolbar", "find", 18, "find", "", "", 
                                 "search(encodeURI(detailToolbar.getValue('q')));"));
    }
    list.add(new ToolbarSeparator(translator, "detailToolbar", "sep4", 19));
    // Save and cancel act on the page form, through submitMyForm and the element my_form, so they
    // are enabled only in form mode.
    list.add(new ToolbarButton(translator, "detailToolbar", "save", 20, "save", "", "", "submitMyForm()").setEnabled(viewMode == ViewMode.form));
    list.add(new ToolbarButton(translator, "detailToolbar", "cancel", 21, "cancel", "", "", "document.getElementById('my_form').reset()").setEnabled(viewMode == ViewMode.form));
    list.add(new ToolbarSeparator(translator, "detailToolbar", "sep5", 22));
    params.put("buttons", list);
    params.put("parent", "amadeusLayout.cells(\"b\")");
    js.append(VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/toolbar.vm", params));
    js.append("amadeusLayout.cells(\"b\").hideHeader();\n");
    js.append("amadeusLayout.cells(\"b\").attachObject(document.getElementById(\"" + id + "\"));\n");
    js.append("statusBar = amadeusLayout.cells(\"b\").attachStatusBar();");
    // The status bar receives the HTML link trail from processFrom, escaped so that it can sit
    // inside the single-quoted JavaScript argument.
    if (from != null && (!from.isEmpty())) js.append("statusBar.setText('" + escapeJs(processFrom(request, servlet, translator, getFrom())) + "')");
    return js.toString();
  }

  private static String escapeJs(String s) {
    if (s == null) return "";
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (char c : s.toCharArray()) {
      if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029') {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String escapeHtml(String s) {
    // Through String.valueOf, a null input becomes the text "null".
    String v = String.valueOf(s);
    StringBuilder sb = new StringBuilder(v.length() + 16);
    for (char c : v.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * Walks the trail three values at a time and emits one arrow-prefixed link per kept triple. Each
   * link's from holds only the triples kept before it, so following a link rebuilds the earlier
   * path. A final link for this view closes the trail, and an empty or null trail gives an empty
   * string.
   */
  private String processFrom(HttpServletRequest request, AmadeusCockpit servlet, Translator translator, String f) {
    String from = f;
    if (from != null && (!from.isEmpty())) {
      if (from.charAt(0) == ',') from = from.substring(1);
      String[] values = from.split(",");
      StringBuffer sb = new StringBuffer(1024); 
      StringBuffer fromStack = new StringBuffer();
      for (int i = 0; i < values.length; i+=3) {
        // Missing parts get defaults: an empty entity, and number 0 when the value is absent or
        // not numeric.
        String app = values[i]; String entity = ""; try { entity = values[i+1]; } catch (IndexOutOfBoundsException | NullPointerException e) { }
        int nbr = 0;
        try { nbr = Integer.valueOf(values[i+2]);} catch (NumberFormatException | NullPointerException | ArrayIndexOutOfBoundsException e) { }
        try {
          // Skips a triple when the next triple has the same app and entity, so repeated steps
          // within one type collapse into the later one. The last triple is skipped when it names
          // this view's own app and id, because the closing link covers it. For example, with
          // "pos,category,3,pos,category,5,pos,article,9" in view pos/article, only category 5 is
          // kept.
          if (values.length > (i+4) ? values[i].equals(values[i+3]) && values[i+1].equals(values[i+4]) : values[i].equals(this.app) && values[i+1].equals(this.id)) continue;
        } catch (NumberFormatException | NullPointerException | ArrayIndexOutOfBoundsException e) { }
        String name = ""; 
        // Entity names are matched without regard to case; an entity not listed leaves the name
        // empty, and each lookup's "name" value must be a String for the cast.
        if ("grosscategory".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getGrossCategory(nbr).get("name");
        } else if ("category".equalsIgnoreCase(entity)) {
         name = (String)servlet.getWebSession(request.getSession()).getCategory(nbr).get("name");
        } else if ("detailcategory".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getDetailCategory(nbr).get("name");
        } else if ("meccode".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getMecCode(nbr).get("name");
        } else if ("waiter".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getWaiter(nbr).get("name");
        } else if ("article".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getArticle(nbr).get("name");
        } else if ("plulist".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getPluList(nbr).get("name");
        } else if ("financecategory".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getFinanceCategory(nbr).get("name");
        } else if ("financetype".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getFinanceType(nbr).get("name");
        } else if ("vats".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getVat(nbr).get("name");
        } else if ("menucard".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getMenuCard(nbr).get("name");
        } else if ("site".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getSite(nbr).get("name");
        } else if ("acf".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getAcf(nbr).get("name");
        } else if ("terminal".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getTerminal(nbr).get("name");
        } else if ("drnkdispenser".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getDrinkDispenser(nbr).get("name");
        } else if ("printer".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getPrinter(nbr).get("name");
        } else if ("waiterrole".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getWaiterRole(nbr).get("name");
        } else if ("operationsprofile".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getOperationsProfile(nbr).get("name");
        } else if ("virtualdocument".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getVirtualDocument(nbr).get("name");
        } else if ("document".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getDocument(nbr).get("name");
        } else if ("cancellationreason".equalsIgnoreCase(entity)) {
          name = (String)servlet.getWebSession(request.getSession()).getCancellationReason(nbr).get("name");
        }
        // A short trailing triple throws while the link text is being built, before anything is
        // appended, so neither the link nor fromStack receives a partial entry.
        try {
          sb.append("&rarr; <a href=\"/amadeus/cockpit?app=" + escapeHtml(app) + "&type=" + escapeHtml(values[i+1]) + "&action=show&view=icon&id=" + escapeHtml(values[i+2]) + "&from=" + escapeHtml(fromStack.toString()) + "\" style=\"color: black;\">" + escapeHtml(String.valueOf(translator.trl(values[i+1]))) +  " " +  escapeHtml(name) + "</a> "); 
          fromStack.append("," + values[i] + "," + values[i+1] + "," + values[i+2]);
        } catch (ArrayIndexOutOfBoundsException e) { }
      }
      // In form mode the closing link targets the current record and shows the type label with the
      // record name, or a fixed fallback when the name is missing; in other modes it shows the
      // translated title.
      if (idx != -1 && items.size() > idx) {
        sb.append("&rarr; <a href=\"/amadeus/cockpit?app=" + this.app + "&type=" + id + "&action=show&view=icon" + (viewMode == ViewMode.form ? "&id=" + items.get(idx).get("number") : "") + "&from=" + escapeHtml(fromStack.toString()) + "\" style=\"color: black;\">" + (viewMode == ViewMode.form ? translator.trl(id) + " " + (items.get(idx).get("name") != null ?  escapeHtml(String.valueOf(items.get(idx).get("name"))) : "Neu") : translator.trl(title)) + "</a> "); 
      }
      return sb.toString(); 
    } else {
      return "";
    } 
  }
  
}
