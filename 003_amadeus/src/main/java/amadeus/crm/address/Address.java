/*
 * Contract shared by every address kind: a confirmed flag, a duplicate test against another
 * address, and a kind tag.
 */
package amadeus.crm.address;

import amadeus.common.DomainObject;

public interface Address extends DomainObject {
	
	public boolean isConfirmed();

	public void setConfirmed(boolean isConfirmed);
	
	public boolean isDuplicate(Address other);
	
	public AddressType getType();
	
	public enum AddressType {
		ELECTRONIC,
		EMAIL,
		TELEPHONE,
		POSTAL
	}

}
