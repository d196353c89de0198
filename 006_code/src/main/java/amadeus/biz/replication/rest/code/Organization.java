/*
 * Declares getter and setter pairs for an organization record. It holds text fields such as names,
 * street lines, zip code, town, country, email, currency, language and licence data, plus an int
 * number and two XMLGregorianCalendar dates.
 */
package amadeus.biz.replication.rest.code;

public interface Organization {
	public String getDescription();

	public void setDescription(String value);

	public String getImage();

	public void setImage(String value);

	public String getName1();

	public void setName1(String value);

	public String getName2();

	public void setName2(String value);

	public String getStreet1();

	public void setStreet1(String value);

	public String getStreet2();

	public void setStreet2(String value);

	public String getZipcode();

	public void setZipcode(String value);

	public String getTown();

	public void setTown(String value);

	public String getCountry();

	public void setCountry(String value);

	public String getEmail();

	public void setEmail(String value);

	/**
	 * XMLGregorianCalendar lets individual fields stay undefined, so check which fields a value
	 * has set before relying on them.
	 */
	public javax.xml.datatype.XMLGregorianCalendar getExpiredate();

	public void setExpiredate(javax.xml.datatype.XMLGregorianCalendar value);

	public String getUstid();

	public void setUstid(String value);

	public String getCurrency();

	public void setCurrency(String value);

	public String getLanguage();

	public void setLanguage(String value);

	public String getLicencestatus();

	public void setLicencestatus(String value);

	public String getLicenceinfo();

	public void setLicenceinfo(String value);

	/**
	 * Number is a primitive int and is never null, while Zcount below is a boxed Integer whose
	 * getter can return null.
	 */
	public int getNumber();

	public void setNumber(int value);

	public String getName();

	public void setName(String value);

	public javax.xml.datatype.XMLGregorianCalendar getBusinessdate();

	public void setBusinessdate(javax.xml.datatype.XMLGregorianCalendar value);

	public Integer getZcount();

	public void setZcount(Integer value);
}
