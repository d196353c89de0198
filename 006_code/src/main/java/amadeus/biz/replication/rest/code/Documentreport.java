/*
 * Pairs a functionnumber, held as a String, with a required int printertype.
 */
package amadeus.biz.replication.rest.code;

public interface Documentreport
{

  public String getFunctionnumber();

  public void setFunctionnumber(String value);

  public int getPrintertype();

  public void setPrintertype(int value);

}
