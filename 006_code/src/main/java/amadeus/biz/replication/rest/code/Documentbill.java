/*
 * Bill settings: a Billtype, a required int printer, and optional Integer drawer and autofinance
 * values.
 */
package amadeus.biz.replication.rest.code;

public interface Documentbill
{

  public Billtype getBilltype();

  public void setBilltype(Billtype value);

  public int getPrinter();

  public void setPrinter(int value);

  public Integer getDrawer();

  public void setDrawer(Integer value);

  public Integer getAutofinance();

  public void setAutofinance(Integer value);

}
