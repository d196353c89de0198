/*
 * Electronic address subtype that adds read access to the email string.
 */
package amadeus.crm.address;

public interface EmailAddress extends ElectronicAddress {
	
	public String getEmail();
	
}
