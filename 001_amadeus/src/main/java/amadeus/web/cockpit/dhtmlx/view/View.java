/*
 * Contract for cockpit screens: each renders an HTML part and a JavaScript part for the same
 * request and carries a search query and a breadcrumb trail, with setters returning the view for
 * chaining.
 */
package amadeus.web.cockpit.dhtmlx.view;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;

import javax.servlet.http.HttpServletRequest;

public interface View {

  public String toHtml(AmadeusCockpit servlet, HttpServletRequest request, Language language, Translator translator);
  public String toJavascript(AmadeusCockpit servlet, HttpServletRequest request, Language language, Translator translator);
  public String getQuery();
  public View setQuery(String query);
  public String getFrom();
  public View setFrom(String from);
  
}
