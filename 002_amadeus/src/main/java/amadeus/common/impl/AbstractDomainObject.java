/*
 * Base class for the persistent domain objects, holding a composite key, a version counter,
 * number, name, description, an active flag and an image string. The key object carries both the
 * object's id and its organization id, so the id and organization setters all write into it. The
 * organization itself is not stored; it is looked up from the key's organization id on each
 * request. Equality and hashing use the name, active flag, number, version and key.
 */
package amadeus.common.impl;

import amadeus.common.Organization;
import amadeus.persistency.AmadeusHibernateInterceptor;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * <pre>
 * &lt;b&gt;File:&lt;/b&gt;          AbstractDomainObject.java
 * &lt;b&gt;Description:&lt;/b&gt;   Implements the methods and behavior common to all domain
                      objects of the application.
 * </pre>
 */
@MappedSuperclass
public abstract class AbstractDomainObject implements AlterableDomainObject {

	private static final long serialVersionUID = 1L;

	static {
		// Runs once, when the class is first initialized, so all subclasses share a single
		// registration of the save hook with the interceptor singleton.
		AmadeusHibernateInterceptor.getInstance().register(DomainObjectOnSaveHook.getInstance());
	}

	/**
	 * Creates a new instance of a domain object.
	 * 
	 */
	public AbstractDomainObject() {
		super();
	}

	/**
	 * Created eagerly so the getters work on a new instance; the setters still rebuild the key if
	 * it has been set to null.
	 */
	@Id
	private AmadeusPK pk = new AmadeusPK();

	/**
	 * The persistence provider raises this on each update for optimistic locking; because it is
	 * part of equals and hashCode, a saved object's hash can change after an update.
	 */
	@Version
	@javax.persistence.Column(name = "version")
	private int version;

	@javax.persistence.Column(name = "number", nullable=false)
	private int number;

	@javax.persistence.Column(name = "name", nullable=false)
	private String name;

	@javax.persistence.Column(name = "description", nullable=true)
	private String description;

	/**
	 * Stored as a one-character yes/no column; new objects start active.
	 */
	@org.hibernate.annotations.Type(type="yes_no")
	@javax.persistence.Column(name = "is_active", length=1)
	protected boolean active = true;
	
	@javax.persistence.Column(name = "image")
	private String image = null;
	
	/**
	 * Returns the version of the domain object.
	 * 
	 * @return The version of this domain object.
	 */
	public int getVersion() {
		return version;
	}
	

	@Override
	@Transient
	public int getId() {
		return pk.getId();
	}

	@Override
	@Transient
	public void setId(final int id) {
		if (pk == null) {
			pk = new AmadeusPK();
		}
		pk.setAmadeusId(id);
	}
	
	@Override
	public int getNumber() {
		return number;
	}

	@Override
	public void setNumber(final int number) {
		this.number = number;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	@Override
	@Transient
	public Organization getOrganization() {
		// Not cached here: each call resolves the organization again through OrganizationProxy and
		// its DAO.
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
	}
	
	@Override
	@Transient
	public void setOrganization(Organization organization) {
		if (pk == null) {
			pk = new AmadeusPK();
		}
		// Only the organization's id is kept, so the argument must not be null.
		pk.setAmadeusOrganizationId(organization.getId());
	}



	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(final String description) {
		this.description = description;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setActive(boolean active) {
		this.active = active;
	}


	@Override
	@Transient
	public int getOrganizationId() {
		return pk.getAmadeusOrganizationId();
	}
	

	@Override
	@Transient
	public void setOrganizationId(int organizationId) {
		if (pk == null) {
			pk = new AmadeusPK();
		}
		pk.setAmadeusOrganizationId(organizationId);
	}
	

	@Override
	public String getImage() {
		return this.image;
	}


	@Override
	public void setImage(String encodedImageData) {
		this.image = encodedImageData;
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields compared in equals; description and image are left out, so
		// objects differing only in those are equal.
		HashCodeBuilder builder = new HashCodeBuilder(785554407, 1227159447)
			.append(name)
			.append(active)
			.append(number)
			.append(version)
			.append(pk);

		return builder.toHashCode();
	}
	
	@Override
	public boolean equals(final Object object) {
		// Any subclass passes this check, so instances of two different subclasses with equal base
		// fields are equal unless a subclass overrides equals.
		if (!(object instanceof AbstractDomainObject)) {
			return false;
		}
		AbstractDomainObject rhs = (AbstractDomainObject) object;
		EqualsBuilder builder = new EqualsBuilder()
			.append(name, rhs.name)
			.append(active, rhs.active)
			.append(number, rhs.number)
			.append(version, rhs.version)
			.append(pk, rhs.pk);
			
		return builder.isEquals();
	}
}
