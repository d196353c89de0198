/*
 * Declares one time-reporting entry with a business date, a nullable zcount, a person number, and
 * start and end times as XMLGregorianCalendar values.
 */
package amadeus.biz.replication.rest.code;

public interface Timereportingtype {
	public javax.xml.datatype.XMLGregorianCalendar getBusinessdate();

	public void setBusinessdate(javax.xml.datatype.XMLGregorianCalendar value);

	public Integer getZcount();

	public void setZcount(Integer value);

	/**
	 * Personnumber is a primitive int here, while Timereportingrequest declares it as a nullable
	 * Integer.
	 */
	public int getPersonnumber();

	public void setPersonnumber(int value);

	public javax.xml.datatype.XMLGregorianCalendar getStart();

	public void setStart(javax.xml.datatype.XMLGregorianCalendar value);

	public javax.xml.datatype.XMLGregorianCalendar getEnd();

	public void setEnd(javax.xml.datatype.XMLGregorianCalendar value);

}
