/*
 * Renders a plain text toolbar item as one addText statement with its id, position and label. The
 * label is the translation of "toolbar." plus textId, and it is empty when textId is null.
 */
package amadeus.web.cockpit.dhtmlx.toolbar;

import amadeus.tools.velocity.Translator;

public class ToolbarText extends ToolbarItem {

  private String textId;

  public ToolbarText() {
    super();
  }

  public ToolbarText(final Translator translator, final String toolbarId, final String id, final int orderNumber, final String textId) {
    // The "text" type string is passed to the shared ToolbarItem constructor.
    super("text", translator, toolbarId, id, orderNumber);
    this.textId = textId;
  }

  public String getTextId() {
    return textId;
  }

  public void setTextId(final String textId) {
    this.textId = textId;
  }
  
  @Override
  public String toString(){
    String text = getTextId() != null ? getTranslator().trl("toolbar." + getTextId()) : "";
    return getToolbarId() + ".addText(\"" + getId() + "\", " + getOrderNumber() + ", \"" + text + "\");\r\n";
  }
}
