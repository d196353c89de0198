/*
 * Holds the fields every toolbar item shares. The constructor sets them once and afterwards they
 * are only read. Subclasses such as ToolbarInput pass their type name up and use the getters to
 * build their javascript.
 */
package amadeus.web.cockpit.dhtmlx.toolbar;

import amadeus.tools.velocity.Translator;

/**
 * An item of a dhtmlx toolbar; its toString gives the javascript that adds it to the toolbar.
 */
public abstract class ToolbarItem {

  private String type;
  private Translator translator;
  private String toolbarId;
  private String id;
  private int orderNumber;

  /**
   * The no-argument constructor leaves every field null or zero.
   */
  public ToolbarItem() {
    super();
  }

  public ToolbarItem(final String type, final Translator translator, final String toolbarId, final String id, final int orderNumber) {
    this.type = type;
    this.translator = translator;
    this.toolbarId = toolbarId;
    this.id = id;
    this.orderNumber = orderNumber;
  }

  public String getType() {
    return type;
  }

  public Translator getTranslator() {
    return translator;
  }

  public String getToolbarId() {
    return toolbarId;
  }

  public String getId() {
    return id;
  }

  public int getOrderNumber() {
    return orderNumber;
  }
}
