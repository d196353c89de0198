/*
 * Postal address entity with street, city, country and contact fields, cached by Hibernate and
 * loaded without proxies. Identity for equals and hashCode rests only on street, street number,
 * zip code, city and country. isDuplicate reuses equals, so two addresses that differ only in
 * street2, street3, state, phone, mobile, fax or e-mail count as duplicates.
 */
package amadeus.crm.address.impl;

import amadeus.crm.address.Address;
import amadeus.crm.address.PostalAddress;
import amadeus.crm.definitions.Country;

import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * Postal address entity; the country is stored by its constant name.
 */
@Entity(name = "PostalAddress")
@Table(name = "PostalAddresses")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class PostalAddressImpl extends AbstractAddressImpl implements PostalAddress {

	private static final long serialVersionUID = 1L;

	@Column(name = "street")
	private String street;

	@Column(name = "streetnumber")
	private String streetNumber;

	@Column(name = "street2")
	private String street2;

	@Column(name = "street3")
	private String street3;

	@Column(name = "zipcode")
	private String zipCode;

	@Column(name = "city")
	private String city;

	@Column(name = "state")
	private String state;

	/**
	 * Stored as the enum constant's name. Reordering the Country constants is harmless, but
	 * renaming one leaves existing rows with a name that no longer resolves.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "country")
	private Country country;

	@Column(name = "telephone")
	private String telephone;

	@Column(name = "mobile")
	private String mobile;

	@Column(name = "fax")
	private String fax;

	@Column(name = "email")
	private String email;

	public String getStreet() {
		return this.street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreetNumber() {
		return this.streetNumber;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public String getStreet2() {
		return this.street2;
	}

	public void setStreet2(String street2) {
		this.street2 = street2;
	}

	public String getStreet3() {
		return this.street3;
	}

	public void setStreet3(String street3) {
		this.street3 = street3;
	}

	public String getZipCode() {
		return this.zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return this.city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return this.state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Country getCountry() {
		return this.country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public String getTelephone() {
		return this.telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getMobile() {
		return this.mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getFax() {
		return this.fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Every instance reports POSTAL, whatever its fields hold.
	 */
	public AddressType getType() {
		return AddressType.POSTAL;
	}

	/**
	 * Duplicate means equal as defined below. An object that is not a PostalAddressImpl is never a
	 * duplicate.
	 */
	public boolean isDuplicate(Address other) {
		return equals(other);
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals, so equal addresses hash alike. HashCodeBuilder
		// requires both seeds to be odd; changing them changes every hash but not equality.
		return new HashCodeBuilder(-1237604691, 1489352857).append(this.street).append(this.streetNumber)
			.append(this.zipCode).append(this.city).append(this.country).toHashCode();
	}

	/**
	 * Two postal addresses are equal when street, number, zip code, city and country agree.
	 */
	@Override
	public boolean equals(Object object) {
		// null fails instanceof, so equals(null) is false. An instance of a subclass can still
		// compare equal.
		if (!(object instanceof PostalAddressImpl)) {
			return false;
		}
		PostalAddressImpl rhs = (PostalAddressImpl) object;
		// EqualsBuilder treats two nulls as equal, so two addresses with all five fields null are
		// equal.
		return new EqualsBuilder().append(this.street, rhs.street).append(this.streetNumber, rhs.streetNumber)
			.append(this.zipCode, rhs.zipCode).append(this.city, rhs.city).append(this.country, rhs.country).isEquals();
	}

	public String toString() {
		// Prints the id, number and name from the inherited getters, not the address fields that
		// equals compares.
		return MessageFormat.format(
			"PostalAddress (id={0}, number={1}, name={2})",
			getId(), getNumber(), getName()
		);
	}
}
