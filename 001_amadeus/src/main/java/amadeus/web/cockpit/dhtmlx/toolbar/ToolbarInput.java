/*
 * Describes a text input on a dhtmlx toolbar and renders it as one addInput call. The type
 * "input", toolbar id, item id and order number go to ToolbarItem, while value, width and action
 * stay here.
 */
package amadeus.web.cockpit.dhtmlx.toolbar;

import amadeus.tools.velocity.Translator;

public class ToolbarInput extends ToolbarItem {

  private String value;
  private int width;
  private String action;

  public ToolbarInput() {
    super();
  }

  public ToolbarInput(final Translator translator, final String toolbarId, final String id, final int orderNumber, final String value, final int width,
      final String action) {
    super("input", translator, toolbarId, id, orderNumber);
    this.value = value;
    this.width = width;
    this.action = action;
  }

  public String getValue() {
    return value;
  }

  public int getWidth() {
    return width;
  }

  public String getAction() {
    return action;
  }

  @Override
  public String toString(){
    // A null value becomes an empty string. Backslashes are doubled before quotes are escaped, so
    // the backslash added for a quote is not doubled again: a"b becomes a\"b.
    String v = value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    return getToolbarId() + ".addInput(\"" + getId() + "\", " + getOrderNumber() + ", \"" + v + "\", " + getWidth() + ");\r\n";
  }
}
