package amadeus.branch.reporting.line;

/**
 * Adds an article count to the two-column line; the count is an int here, while journal counts are
 * long.
 */
public interface ThreeColumnLine extends TwoColumnLine {

  /**
   * get count of article
   * 
   * @return a count
   */
  public int getCount();

  /**
   * set count of article
   * 
   * @param count
   */
  public void setCount(int count);

}
