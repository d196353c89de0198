package amadeus.crm.profile.impl;

import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.NaturalPersonPin;
import amadeus.tools.MD5;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * An implementation of a very simple persistent password object.
 */
@Entity(name = "NaturalPersonPin")
@Table(name = "NaturalPersonPins")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class NaturalPersonPinImpl implements NaturalPersonPin {

	private static final long serialVersionUID = 1L;

	/**
	 * Composite key of id and organization id. Both must be set before saving: the id through
	 * setId, the organization through the constructor. The key object is final; only its fields
	 * change.
	 */
	@Id
	private final AmadeusPK pk = new AmadeusPK();

	/**
	 * The only writable copy of person_id. The person association maps the same column read-only,
	 * so setPerson has to keep both fields in step.
	 */
	@Column(name = "person_id", nullable = false)
	private int personId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = NaturalPersonImpl.class)
	@JoinColumns({
			// Joins on person_id and organization_id, so the person is found within the
			// organization held in the key. Neither column is written through this association.
			@JoinColumn(name = "person_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private NaturalPerson person;

	@Column(name = "pin", updatable = true, nullable = true)
	private String pin;

	@Column(name = "tan", updatable = true, nullable = true)
	private String tan;
	
	@Column(name = "type", updatable = true, nullable = true)
	private String type;

	/**
	 * Optimistic lock counter. The persistence provider raises it on each update and rejects a
	 * concurrent update made from a stale copy.
	 */
	@Version
	@Column(name = "version")
	private int version;

	// --- constructors ---------------------------------------------------
	
	/**
	 * Standard constructor.
	 */
	public NaturalPersonPinImpl() {
	}

	/**
	 * Password constructor.
	 * @param person the person this password belongs to
	 * @param orgId the organization id for the primary key
	 */
	public NaturalPersonPinImpl(final NaturalPerson person, final int orgId) {
		// setPerson reads person.getId(), so person must be non-null and already carry its id.
		setPerson(person);
		pk.setAmadeusOrganizationId(orgId);
	}

	// --- getters ---------------------------------------------------------

	/**
	 * Get pin value (!!hashed).
	 * @return pin the pin value (!!hashed) 
	 */
	public String getPin() {
		return pin;
	}
	
	/**
	 * Set unique id of password, of type integer (needed for compatibility with Amadeus::PK).
	 * @param id the unique id of this password.
	 */
	public void setId(int id) {
		pk.setAmadeusId(id);
	}
	
	/**
	 * Set the pin.
	 * @param pin the pin number as a string (in clear text - will be encoded here).
	 */
	public void setPin(final String pin) {
		// Stores the MD5 of the given text, never the text itself. getPin returns that hash, so
		// input must be hashed the same way before comparing. Passing an already hashed value
		// hashes it again.
		this.pin = MD5.md5(pin);
	}

	/**
	 * Get tan value (!!hashed).
	 * @return tan the tan value (!!hashed) 
	 */
	public String getTan() {
		return tan;
	}

	/**
	 * Set the tan.
	 * @param tan the tan number as a string (in clear text - will be encoded here).
	 */
	public void setTan(final String tan) {
		// Stores the MD5 of the given text, never the text itself; getTan returns that hash.
		this.tan = MD5.md5(tan);
	}

	/**
	 * get password's unique id (!!integer, use this as primary key and don't forget to set the organization id!)
	 * @return id the password's unique id
	 */
	public int getId() {
		return pk.getId();
	}
	
	/**
	 * Returns the organization of this password.
	 * @return the organization referenced by the primary key.
	 */
	public Organization getOrganization() {
		// Resolved from the key's organization id through OrganizationProxy on each call, not from
		// a mapped association.
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
	}

	public NaturalPerson getPerson() {
		return person;
	}

	/**
	 * Keeps personId and person in step. A null person throws NullPointerException before either
	 * field changes.
	 */
	public void setPerson(NaturalPerson person) {
		this.personId = person.getId();
		this.person = person;
	}
	
	/*
	 * (non-Javadoc)
	 * @see amadeus.crm.profile.NaturalPersonPin#getType()
	 */
	public String getType(){
		return type;
	}
	
	/**
	 * Utility setter.
	 * @param type the type to set.
	 */
	public void setType(final String type) {
		this.type = type;
	}
	
	// --- hashCode/equals -------------------------------------------------

	/**
	 * Good practice implementation of hashCode.
	 * @return a hash code value for this object.
	 */
	@Override
	public int hashCode() {
		// HashCodeBuilder requires both seeds to be odd. The hash covers pin, tan, type, version
		// and key, so it changes whenever any of them changes, including on each versioned update.
		return new HashCodeBuilder(595572973, 993723111).appendSuper(super.hashCode()).append(pin)
				.append(personId).append(type).append(tan).append(version).append(pk).toHashCode();
	}

	/**
	 * Good practice implementation of equals.
	 * @param object the object to compare to.
	 * @return true if this object equals to the specified object, false otherwise.
	 */
	@Override
	public boolean equals(final Object object) {
		// instanceof also returns false for null.
		if (!(object instanceof NaturalPersonPinImpl)) {
			return false;
		}
		NaturalPersonPinImpl rhs = (NaturalPersonPinImpl) object;
		return new EqualsBuilder().appendSuper(super.equals(object)).append(person, rhs.person).append(pin, rhs.pin)
				.append(personId, rhs.personId).append(type, rhs.type).append(tan, rhs.tan).append(version, rhs.version).append(pk, rhs.pk).isEquals();
	}
}
