/*
 * Declares the filters for a revenue query: business date, zcount, view, table number, document
 * number and bill number.
 */
package amadeus.biz.replication.rest.code;

public interface Revenuerequest {
	/**
	 * Every field here is either boxed or a String, so any of them can be left null.
	 */
	public javax.xml.datatype.XMLGregorianCalendar getBusinessdate();

	public void setBusinessdate(javax.xml.datatype.XMLGregorianCalendar value);

	public Integer getZcount();

	public void setZcount(Integer value);

	public String getView();

	public void setView(String value);

	public String getTablenumber();

	public void setTablenumber(String value);

	public Integer getDocumentnumber();

	public void setDocumentnumber(Integer value);

	public Integer getBillnumber();

	public void setBillnumber(Integer value);
}
