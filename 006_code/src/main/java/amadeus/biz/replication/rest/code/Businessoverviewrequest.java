/*
 * Holds a datefrom and a dateuntil XMLGregorianCalendar; nothing here checks that the first comes
 * before the second.
 */
package amadeus.biz.replication.rest.code;

import javax.xml.datatype.XMLGregorianCalendar;

public interface Businessoverviewrequest
{

  public XMLGregorianCalendar getDatefrom();

  public void setDatefrom(XMLGregorianCalendar value);

  public XMLGregorianCalendar getDateuntil();

  public void setDateuntil(XMLGregorianCalendar value);

}
