/*
 * Renders a cockpit screen that lists things to open rather than records. toHtml fills the
 * template given at construction with the translator, app and id. toJavascript builds a short
 * dhtmlx toolbar, attaches the page element whose id equals the view id to layout cell b, and adds
 * a status bar. The open button navigates to whatever type the page-side variable selectedIndex
 * holds, and it extends the breadcrumb trail only when useFrom is on.
 */
package amadeus.web.cockpit.dhtmlx.view;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.tools.velocity.VelocityProvider;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarButton;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarItem;
import amadeus.web.cockpit.dhtmlx.toolbar.ToolbarSeparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ListView implements View {

  private final String id;
  private final String app;
  private String query;
  /**
   * Velocity template path, used unchanged by toHtml.
   */
  private final String template;
  private String from;
  /**
   * Off by default; when it is on, the open button carries the trail on to the next screen.
   */
  private boolean useFrom;

  
  
  public ListView(String app, String id, String template) {
    this.query = "";
    this.useFrom = false;
    this.id = id;
    this.app = app;
    this.template = template;
  }
  
  public String getId() { return id; }
  public String getQuery() { return query; }
  public View setQuery(String query) { this.query = query; return this; }
  public String getFrom() { return from; }
  public View setFrom(String from) { this.from = from; return this; }
  public boolean useFrom() { return this.useFrom; }
  public View useFrom(boolean useFrom) { this.useFrom = useFrom; return this; }
  
  @Override
  public String toHtml(AmadeusCockpit servlet, HttpServletRequest request, Language language, Translator translator) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("trl", translator);
    params.put("app", app);
    params.put("id", getId());
    params.put("background", "background: url('/amadeus/bg.jpg') repeat;");
    return VelocityProvider.getInstance().produceOutput(language, template, params);
  }
  
  @Override
  public String toJavascript(AmadeusCockpit servlet, HttpServletRequest request, Language language, Translator translator) {
    StringBuffer js = new StringBuffer(4096);
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("trl", translator);
    params.put("name", "detailToolbar");
    List<ToolbarItem> list = new ArrayList<ToolbarItem>();
    list.add(new ToolbarButton(translator, "detailToolbar", "back", 2, "back", "", "", "history.go(-1)"));
    list.add(new ToolbarSeparator(translator, "detailToolbar", "sep1", 3));
    
    // Appends this view as app, id, 0, with 0 as the number because no single record is selected
    // here. The stored trail passes through escapeJs because it sits inside the single-quoted
    // escape argument.
    list.add(new ToolbarButton(translator, "detailToolbar", "open", 5, "open", "", "", "location.href='/amadeus/cockpit?app=" + app + "&type=' + selectedIndex + '&action=show&view=icon" + (useFrom ? "&from=' + escape('" + (from != null ? escapeJs(from) : "") + "," + app + "," + id + ",0') + '" : "") + "';"));
    
    list.add(new ToolbarSeparator(translator, "detailToolbar", "sep2", 7));
    // Created disabled, so it appears in the toolbar without being usable.
    list.add(new ToolbarButton(translator, "detailToolbar", "form", 15, "form", "", "", "location.href='/amadeus/cockpit?app=" + app + "&type=" + id + "&action=show';").setEnabled(false));
    list.add(new ToolbarSeparator(translator, "detailToolbar", "sep3", 16));
    
    params.put("buttons", list);
    params.put("parent", "amadeusLayout.cells(\"b\")");
    js.append(VelocityProvider.getInstance().produceOutput(language, "templates/cockpit/toolbar.vm", params));
    js.append("amadeusLayout.cells(\"b\").hideHeader();\n");
    js.append("amadeusLayout.cells(\"b\").attachObject(document.getElementById(\"" + id + "\"));\n");
    js.append("statusBar = amadeusLayout.cells(\"b\").attachStatusBar();\n");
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

}
