/*
 * Debitor entity whose natural person, juristic person and postal address references are each held
 * twice. One copy is a writable id column, the other a lazy, read-only many-to-one over that same
 * column plus organization_id. The setters keep both copies in step, taking the id from the object
 * passed or setting it to null. Each association joins on id and organization, so a reference
 * resolves only to a row of the debitor's own organization.
 */
package amadeus.branch.impl;

import amadeus.branch.Debitor;
import amadeus.common.impl.AbstractDomainObject;
import amadeus.crm.address.PostalAddress;
import amadeus.crm.address.impl.PostalAddressImpl;
import amadeus.crm.profile.JuristicPerson;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.impl.JuristicPersonImpl;
import amadeus.crm.profile.impl.NaturalPersonImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Debitor entity: a natural or juristic person with a postal address, optionally imported from
 * another system (source system, source id and code).
 */
@Entity(name = "Debitor")
@Table(name = "Debitors")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class DebitorImpl extends AbstractDomainObject implements Debitor {

  private static final long serialVersionUID = 1L;

  /**
   * This column is the one that is written. The naturalPerson association is insertable=false and
   * updatable=false, so assigning only the association would never be saved.
   */
  @Column(name = "natperson_id", nullable = true)
  private Integer naturalPersonId;

  /**
   * Loaded on first access. It shares organization_id with the entity's own key, which is why it
   * cannot write that column.
   */
  @ManyToOne(fetch = FetchType.LAZY, targetEntity = NaturalPersonImpl.class)
  @JoinColumns({@JoinColumn(name = "natperson_id", referencedColumnName = "id", insertable = false, updatable = false),
                @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private NaturalPerson naturalPerson;

  /**
   * Written by setJuristicPerson. Nothing in this class stops both a natural and a juristic person
   * from being set at once.
   */
  @Column(name = "jurperson_id", nullable = true)
  private Integer juristicPersonId;

  @ManyToOne(fetch = FetchType.LAZY, targetEntity = JuristicPersonImpl.class)
  @JoinColumns({@JoinColumn(name = "jurperson_id", referencedColumnName = "id", insertable = false, updatable = false),
                @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private JuristicPerson juristicPerson;

  /**
   * Written by setPostalAddress, in the same way as the two person ids.
   */
  @Column(name = "postaladdress_id", nullable = true)
  private Integer postalAddressId;

  @ManyToOne(fetch = FetchType.LAZY, targetEntity = PostalAddressImpl.class)
  @JoinColumns({@JoinColumn(name = "postaladdress_id", referencedColumnName = "id", insertable = false, updatable = false),
                @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private PostalAddress postalAddress;

  /**
   * Code, source system and source id are stored exactly as given; no setter here derives or
   * checks them.
   */
  @Column(name = "code")
  private String code;

  @Column(name = "source_system")
  private String sourceSystem;

  @Column(name = "source_id")
  private String sourceId;

  public NaturalPerson getNaturalPerson() {
    return this.naturalPerson;
  }

  public void setNaturalPerson(NaturalPerson naturalPerson) {
    // Id and association are set together. Passing null clears both, so the natural person
    // reference becomes SQL NULL.
    this.naturalPersonId = (naturalPerson != null) ? naturalPerson.getId() : null;
    this.naturalPerson = naturalPerson;
  }

  public JuristicPerson getJuristicPerson() {
    return this.juristicPerson;
  }

  public void setJuristicPerson(JuristicPerson juristicPerson) {
    this.juristicPersonId = (juristicPerson != null) ? juristicPerson.getId() : null;
    this.juristicPerson = juristicPerson;
  }

  public PostalAddress getPostalAddress() {
    return this.postalAddress;
  }

  public void setPostalAddress(PostalAddress postalAddress) {
    // For example, an address with id 42 stores postaladdress_id 42 and keeps the object for
    // reading, while null stores NULL and drops the association.
    this.postalAddressId = (postalAddress != null) ? postalAddress.getId() : null;
    this.postalAddress = postalAddress;
  }

  public String getCode() {
    return this.code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getSourceSystem() {
    return this.sourceSystem;
  }

  public void setSourceSystem(String sourceSystem) {
    this.sourceSystem = sourceSystem;
  }

  public String getSourceId() {
    return this.sourceId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }
}
