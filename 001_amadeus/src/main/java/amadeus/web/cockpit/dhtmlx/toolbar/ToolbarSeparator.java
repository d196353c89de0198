/*
 * Renders a toolbar separator as a single addSeparator statement with its id and position, for
 * example tb.addSeparator("s1", 3);.
 */
package amadeus.web.cockpit.dhtmlx.toolbar;

import amadeus.tools.velocity.Translator;

public class ToolbarSeparator extends ToolbarItem {

  public ToolbarSeparator() {
    super();
  }

  public ToolbarSeparator(final Translator translator, final String toolbarId, final String id, final int orderNumber) {
    super("separator", translator, toolbarId, id, orderNumber);
  }
  
  @Override
  public String toString(){
    String s = getToolbarId() + ".addSeparator(\"" + getId() + "\", " + getOrderNumber() + ");\r\n"; 
    return s;
  }
}
