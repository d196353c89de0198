/*
 * Bon settings: a Bontype, a required int printer, and optional Integer mainmonitor and
 * sidemonitor values.
 */
package amadeus.biz.replication.rest.code;

public interface Documentbon
{

  public Bontype getBontype();

  public void setBontype(Bontype value);

  public int getPrinter();

  public void setPrinter(int value);

  public Integer getMainmonitor();

  public void setMainmonitor(Integer value);

  public Integer getSidemonitor();

  public void setSidemonitor(Integer value);

}
