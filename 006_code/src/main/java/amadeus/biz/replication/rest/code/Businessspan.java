/*
 * Describes one business date with its zcount and the timestamps of its first and last action;
 * Data returns a list of these from getBusinessoverview.
 */
package amadeus.biz.replication.rest.code;

import javax.xml.datatype.XMLGregorianCalendar;

public interface Businessspan
{

  public XMLGregorianCalendar getBusinessdate();

  public void setBusinessdate(XMLGregorianCalendar value);

  public Integer getZcount();

  public void setZcount(Integer value);

  public XMLGregorianCalendar getFirstaction();

  public void setFirstaction(XMLGregorianCalendar value);

  public XMLGregorianCalendar getLastaction();

  public void setLastaction(XMLGregorianCalendar value);

}
