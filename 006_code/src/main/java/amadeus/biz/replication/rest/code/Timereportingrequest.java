/*
 * Declares the filters for a time-reporting query: business date, zcount and person number. All
 * three are boxed, so any may be null.
 */
package amadeus.biz.replication.rest.code;

public interface Timereportingrequest {
	public javax.xml.datatype.XMLGregorianCalendar getBusinessdate();

	public void setBusinessdate(javax.xml.datatype.XMLGregorianCalendar value);

	public Integer getZcount();

	public void setZcount(Integer value);

	public Integer getPersonnumber();

	public void setPersonnumber(Integer value);

}
