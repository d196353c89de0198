/*
 * Mapped superclass for relation entities that keeps the relation id and its organization id
 * together in one composite key, plus a confirmed flag. The organization object is not stored;
 * only its id is kept in the key and looked up through OrganizationProxy on each read.
 */
package amadeus.crm.relation.impl;

import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;
import amadeus.crm.relation.Relation;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;

@MappedSuperclass
public abstract class AbstractRelationImpl implements Relation {
	/** Default serial version UID. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The yes_no Hibernate type stores the boolean as a 'Y' or 'N' character column, not as a
	 * numeric one.
	 */
	@Type(type = "yes_no")
	@Column(name = "confirmed")
	private boolean confirmed;
	
	/**
	 * The key is created with the instance and never replaced, so setId and setOrganization both
	 * write into this same object and both must run before the entity is saved.
	 */
	@Id
	private final AmadeusPK pk = new AmadeusPK();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getId() {
		return pk.getId();
	}

	public void setId(final int id) {
		pk.setAmadeusId(id);
	}
	
	@Override
	public Organization getOrganization() {
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
	}
	
	public void setOrganization(final Organization organization) {
		// Passing null clears the organization part of the key instead of failing.
		pk.setAmadeusOrganizationId(organization != null ? organization.getId() : null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isConfirmed() {
		return this.confirmed;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setConfirmed(final boolean isConfirmed) {
		this.confirmed = isConfirmed;
	}
}
