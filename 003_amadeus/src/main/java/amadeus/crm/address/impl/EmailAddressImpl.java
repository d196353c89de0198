/*
 * Hibernate entity for an email address, cached with nonstrict read-write and loaded without a
 * lazy proxy. Its identity is the email string alone: equals, hashCode and isDuplicate all compare
 * only that field.
 */
package amadeus.crm.address.impl;

import amadeus.crm.address.Address;
import amadeus.crm.address.EmailAddress;

import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "EmailAddress")
@Table(name = "EmailAddresses")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class EmailAddressImpl extends AbstractAddressImpl implements EmailAddress {

	private static final long serialVersionUID = 1L;

	@Column(name = "email")
	private String email;

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public AddressType getType() {
		return AddressType.EMAIL;
	}

	/**
	 * A duplicate means an identical email string, so emails that differ only in letter case are
	 * not grouped together.
	 */
	public boolean isDuplicate(Address other) {
		return equals(other);
	}

	@Override
	public int hashCode() {
		// Equal emails always give equal hashes, which keeps hashCode consistent with equals.
		return new HashCodeBuilder(-898294927, 502092219).append(this.email).toHashCode();
	}

	@Override
	public boolean equals(Object object) {
		// This rejects null and other classes, though subclasses of EmailAddressImpl pass the
		// check.
		if (!(object instanceof EmailAddressImpl)) {
			return false;
		}
		EmailAddressImpl rhs = (EmailAddressImpl) object;
		// Two addresses whose emails are both null also count as equal here.
		return new EqualsBuilder().append(this.email, rhs.email).isEquals();
	}

	/**
	 * Shows the inherited id, number and name rather than the email string.
	 */
	public String toString() {
		return MessageFormat.format(
			"EmailAddress (id={0}, number={1}, name={2})", 
			getId(), getNumber(), getName()
		);
	}

}
