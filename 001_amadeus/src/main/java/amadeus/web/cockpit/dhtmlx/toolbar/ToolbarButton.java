/*
 * Holds a dhtmlx toolbar button's label key, its images, its action and whether it is enabled.
 * toString renders the button as JavaScript, with an addButton call on the toolbar variable
 * followed by disableItem when the button is disabled. The label is looked up through the
 * translator under the "toolbar." prefix.
 */
package amadeus.web.cockpit.dhtmlx.toolbar;

import amadeus.tools.velocity.Translator;

public class ToolbarButton extends ToolbarItem {

  private String textId;
  private String image;
  private String imageDisabled;
  /**
   * Buttons start out enabled, so only a button that is explicitly disabled gets the extra
   * disableItem statement.
   */
  private boolean enabled = true;
  private String action;

  public ToolbarButton() {
    super();
  }

  public ToolbarButton(final Translator translator, final String toolbarId, final String id, final int orderNumber, final String textId, final String image,
      final String imageDisabled, final String action) {
    super("button", translator, toolbarId, id, orderNumber);
    this.textId = textId;
    this.image = image;
    this.imageDisabled = imageDisabled;
    this.action = action;
  }

  public String getTextId() {
    return textId;
  }

  public void setTextId(final String textId) {
    this.textId = textId;
  }

  public String getImage() {
    return image;
  }

  public void setImage(final String image) {
    this.image = image;
  }

  public String getImageDisabled() {
    return imageDisabled;
  }

  public void setImageDisabled(final String imageDisabled) {
    this.imageDisabled = imageDisabled;
  }

  /**
   * All three enable setters return this so that calls can be chained.
   */
  public ToolbarButton setEnabled(final boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public ToolbarButton setEnabled() {
    this.enabled = true;
    return this;
  }

  public ToolbarButton setDisabled() {
    this.enabled = false;
    return this;
  }

  public boolean isEnabled() {
    return this.enabled;
  }
  
  public String getAction(){
    return this.action;
  }
  
  public void setAction(final String action){
    this.action = action;
  }
  
  @Override
  public String toString(){
    // A null textId gives an empty label and no translator call.
    String text = getTextId() != null ? getTranslator().trl("toolbar." + getTextId()) : "";
    // For toolbarId "tb", id "save", position 1 and textId "save", this gives tb.addButton("save",
    // 1, <translation of toolbar.save>, followed by the two image names.
    String s = getToolbarId() + ".addButton(\"" + getId() + "\", " + getOrderNumber() + ", \"" + text + "\", \"" + getImage() + "\", \"" + getImageDisabled() + "\");\r\n";
    if (!isEnabled()){
      s = s + getToolbarId() + ".disableItem(\"" + getId() + "\");\r\n";
    }
    return s;
  }
}
