package amadeus.branch.reporting.line;

/**
 * denotes a line in a {@link Report}
 * 
 */
public interface Line {

  public String getType();

  public void setType(String type);

  public String getDescription();

  public void setDescription(String description);

  /**
   * Renders the line as XML for its report.
   */
  public String toXml();

  /**
   * true if the line is a group line inside a group<br>
   * false the the line is the beginning of a new group
   * 
   * @return true or false
   */
  public boolean isGroupLine();

  /**
   * set true to get the line logged inside a group<br>
   * set false to get the line logged a start of a new group
   * 
   * @param groupLine
   *          true or false
   */
  public void setGroupLine(boolean groupLine);

}
