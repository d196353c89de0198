/*
 * Postal address contract whose location fields can be both read and written, while its contact
 * details can only be read.
 */
package amadeus.crm.address;

import amadeus.crm.definitions.Country;

public interface PostalAddress extends Address {
	
	public String getStreet();
	
	public void setStreet(String street);
	
	public String getStreetNumber();
	
	public void setStreetNumber(String streetNumber);
	
	public String getStreet2();
	
	public void setStreet2(String street2);

	public String getStreet3();
	
	public void setStreet3(String street3);
	
	public String getZipCode();
	
	public void setZipCode(String zipCode);
	
	public String getCity();
	
	public void setCity(String city);
	
	public String getState();
	
	public void setState(String state);
	
	public Country getCountry();
	
	public void setCountry(Country country);
	
	/**
	 * These four contact getters have no matching setters in this interface, so its callers cannot
	 * change them.
	 */
	public String getTelephone();
	
	public String getMobile();
	
	public String getFax();

	public String getEmail();
	
}
