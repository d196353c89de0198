package amadeus.branch.reporting.line;

public interface TwoColumnLine extends OneColumnLine {

  /**
   * get balance of entry in this report line
   * 
   * @return a double value
   */
  public double getBalance();

  /**
   * set balance of entry in this report line
   * 
   * @param balance
   * @param currency
   */
  public void setBalance(long balance, String currency);

}
