/*
 * Persistent base class that stores the confirmed flag for each address kind and leaves the kind
 * tag and the duplicate test to subclasses.
 */
package amadeus.crm.address.impl;

import amadeus.common.impl.AbstractDomainObject;
import amadeus.crm.address.Address;

import javax.persistence.Column;

import org.hibernate.annotations.Type;

public abstract class AbstractAddressImpl extends AbstractDomainObject implements Address {

	private static final long serialVersionUID = 1L;

	/**
	 * Hibernate's yes_no type stores this boolean as a Y or N character in the confirmed column.
	 */
	@Type(type = "yes_no")
	@Column(name = "confirmed")
	private boolean confirmed;

	public boolean isConfirmed() {
		return this.confirmed;
	}

	public void setConfirmed(boolean isConfirmed) {
		this.confirmed = isConfirmed;
	}
	
}
