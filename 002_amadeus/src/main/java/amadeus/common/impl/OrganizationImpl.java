package amadeus.common.impl;

import amadeus.common.Organization;
import amadeus.common.OrganizationType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * <pre>
 * &lt;b&gt;File:&lt;/b&gt;          OrganizationImpl.java
 * &lt;b&gt;Description:&lt;/b&gt;   A organization defines the scopes for domain objects of the
                      application.
 * </pre>
 */
@Entity(name = "Organization")
@Table(name = "Organizations", catalog = "amadeus")
@Proxy(lazy = false)
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class OrganizationImpl extends AbstractDomainObject implements Organization {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an new instance of an Organization domain object.
   */
  public OrganizationImpl() {
    super();
  }

  /**
   * Not updatable, so a changed persistence unit name is not written once the row exists.
   */
  @javax.persistence.Column(name = "pu_name", nullable = false, updatable = false)
  private String puName;

  @javax.persistence.Column(name = "remote_host", nullable = true, updatable = true)
  private String remoteHost;

  /**
   * Stored by enum name, so renaming an OrganizationType constant breaks reading existing rows.
   */
  @javax.persistence.Enumerated(value = javax.persistence.EnumType.STRING)
  @javax.persistence.Column(name = "type", nullable = false, updatable = false)
  private OrganizationType type = OrganizationType.BUSINESS;

  /**
   * Self-referencing association joined on both id and organization id of each side, matching the
   * composite key.
   */
  @javax.persistence.ManyToMany(targetEntity = OrganizationImpl.class, cascade = { javax.persistence.CascadeType.PERSIST, javax.persistence.CascadeType.MERGE }, fetch = javax.persistence.FetchType.LAZY)
  @javax.persistence.JoinTable(name = "OrganizationAssociations", joinColumns = { @javax.persistence.JoinColumn(name = "source_id"), @javax.persistence.JoinColumn(name = "source_organization_id") }, inverseJoinColumns = {
      @javax.persistence.JoinColumn(name = "target_id"), @javax.persistence.JoinColumn(name = "target_organization_id") })
  private Collection<Organization> associatedOrganizations;

  @javax.persistence.Column(name = "ustid", nullable = true)
  private String ustId;

  @javax.persistence.Column(name = "code", nullable = true)
  private String code;

  @javax.persistence.Column(name = "business_date", nullable = true)
  private Date businessDate;

  /**
   * Nullable in the column but starts at one for new instances, as with no business closing logged.
   */
  @javax.persistence.Column(name = "zcount", nullable = true)
  private Integer zcount = 1;
	
  @org.hibernate.annotations.Type(type = "yes_no")
  @javax.persistence.Column(name = "closebusiness_active", length = 1)
  private boolean closeOfBusinessActive = false;

  @org.hibernate.annotations.Type(type = "yes_no")
  @javax.persistence.Column(name = "online_licence", length = 1)
  private boolean isOnlineLicence = true;

  /**
   * Required column; a new organization starts with an empty licence URL.
   */
  @javax.persistence.Column(name = "licenceUrl", nullable = false)
  private String licenceUrl = "";

  @javax.persistence.Column(name = "country", nullable = true)
  private String country;

  @javax.persistence.Column(name = "expire_date", nullable = true)
  private Date expireDate;

  @javax.persistence.Column(name = "email", nullable = false)
  private String email;

  @javax.persistence.Column(name = "name1", nullable = true)
  private String name1;

  @javax.persistence.Column(name = "name2", nullable = true)
  private String name2;

  @javax.persistence.Column(name = "street1", nullable = true)
  private String street1;

  @javax.persistence.Column(name = "street2", nullable = true)
  private String street2;

  @javax.persistence.Column(name = "town", nullable = true)
  private String town;

  @javax.persistence.Column(name = "zip_code", nullable = true)
  private String zipCode;

  @javax.persistence.Column(name = "amadeus_version", nullable = true)
  private String amadeusVersion;

  /**
   * Returns the persistency unit responsible for the persistency of domain
   * objects of the organization.
   *
   * @return The persistency unit responsible for the persistency of domain
   * objects of the organization.
   */
  @Override
  public String getPuName() {
    return puName;
  }

  /**
   * Sets the persistency unit responsible for the persistency of domain objects
   * of the organization.
   *
   * @param puName The persistency unit responsible for the persistency of
   * domain objects of the organization.
   */
  public void setPuName(String puName) {
    this.puName = puName;
  }
	
  @Override
  public boolean isCloseOfBusinessActive() {
    return closeOfBusinessActive;
  }

  @Override
  public void setCloseOfBusinessActive(boolean active) {
    closeOfBusinessActive = active ;
  }

  @Override
  public boolean isOnlineLicence() {
    return isOnlineLicence;
  }

  @Override
  public void setOnlineLicence(boolean isOnlineLicence) {
    this.isOnlineLicence = isOnlineLicence;
  }

  @Override
  public String getCode() {
    return code;
  }

  @Override
  public void setCode(String code) {
    this.code = code;
  }
	
  /**
   * Returns the remote host of the organization.
   *
   * @return The remote host of the organization or <code>null</code> if none
   * is set.
   */
  @Override
  public String getRemoteHost() {
    return remoteHost;
  }

  /**
   * Sets the remote host of the organization.
   *
   * @param remoteHost The remote host of the organization or <code>null</code>.
   */
  @Override
  public void setRemoteHost(String remoteHost) {
    this.remoteHost = remoteHost;
  }

  /**
   * Returns the type of the organization.
   *
   * @return The type of the organization.
   */
  @Override
  public OrganizationType getType() {
    return type;
  }

  /**
   * Sets the type of the organization.
   *
   * @param type The new type of the organization.
   */
  public void setType(OrganizationType type) {
    this.type = type;
  }

  /**
   * Returns the collection of associated organization instances.
   *
   * @return The collection of associated organization instances.
   */
  @Override
  public Collection<Organization> getAssociatedOrganizations() {
    // Created lazily so callers always receive a mutable collection, even for a new unsaved
    // organization.
    if (associatedOrganizations == null) {
      associatedOrganizations = new ArrayList<>();
    }
    return associatedOrganizations;
  }

  /**
   * Returns those associated organizations matching the specified organization
   * type.
   *
   * @param type The <code>OrganizationType</code> any returned organization
   * instance has to match.
   *
   * @return The associated organizations matching the specified organization type.
   */
  @Override
  public Organization[] getAssociatedOrganizations(OrganizationType type) {
    final List<Organization> matches = new ArrayList<>();

    // Type is compared by identity, which is valid for enum constants; a null type matches only
    // organizations with a null type.
    for (final Organization o : getAssociatedOrganizations()) {
      if (o.getType() == type) {
        matches.add(o);
      }
    }
    return matches.toArray(new Organization[matches.size()]);
  }

  /**
   * Returns the descriptive (human readable) string representation of the
   * organization domain object.
   *
   * @return The descriptive string representation of the organization.
   */
  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();

    // Throws NullPointerException when no parent organization resolves for the stored organization
    // id.
    builder.append(MessageFormat.format("Organization (id={0}, number={1}, name={2}, parent={3}, type={4})", new Object[] { Integer.valueOf(getId()), Integer.valueOf(getNumber()), getName(), Integer.valueOf(getOrganization().getId()), getType().name(), }));

    return builder.toString();
  }

  @Override
  public String getCountry() {
    return country;
  }

  @Override
  public Date getExpireDate() {
    if (expireDate == null) {
      return null;
    } else {
      // Defensive copy so callers cannot change the stored expiry date through the returned
      // object.
      return new Date(expireDate.getTime());
    }
  }

  @Override
  public void setExpireDate(Date date) {
    // Copied on the way in as well, so later changes to the caller's Date do not affect this
    // object.
    expireDate = date != null ? new Date(date.getTime()) : null;
  }

  @Override
  public String getEmail() {
    return email;
  }

  @Override
  public void setEmail(final String email) {
    this.email = email;
  }

  @Override
  public String getName1() {
    return name1;
  }

  @Override
  public String getName2() {
    return name2;
  }

  @Override
  public String getStreet1() {
    return street1;
  }

  @Override
  public String getStreet2() {
    return street2;
  }

  @Override
  public String getTown() {
    return town;
  }

  @Override
  public String getZipCode() {
    return zipCode;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setName1(String name1) {
    this.name1 = name1;
  }

  public void setName2(String name2) {
    this.name2 = name2;
  }

  public void setStreet1(String street1) {
    this.street1 = street1;
  }

  public void setStreet2(String street2) {
    this.street2 = street2;
  }

  public void setTown(String town) {
    this.town = town;
  }

  public void setZipCode(String zipCode) {
    this.zipCode = zipCode;
  }

  @Override
  public String getAmadeusVersion() {
    return amadeusVersion;
  }

  public void setAmadeusVersion(String amadeusVersion) {
    this.amadeusVersion = amadeusVersion;
  }
	
  @Override
  public Date getBusinessDate() {
    // A missing business date falls back to the current time, so the result is never null, but it
    // is not stored.
    return businessDate != null ? businessDate : new Date();
  }

  @Override
  public void setBusinessDate(Date businessDate) {
    this.businessDate = businessDate;
  }

  @Override
  public Integer getZCount() {
    return zcount;
  }

  @Override
  public void setZCount(Integer zcount) {
    this.zcount = zcount;
  }
	
  @Override
  public String getUstId() {
    return ustId;
  }

  @Override
  public void setUstId(String ustId) {
    this.ustId = ustId;
  }

  @Override
  public boolean equals(final Object object) {
    if (!(object instanceof OrganizationImpl)) {
      return false;
    }
    final OrganizationImpl rhs = (OrganizationImpl) object;
    // Adds address, persistence unit, version and expiry fields to the base comparison; code,
    // email, type and licence fields are left out.
    final EqualsBuilder builder = new EqualsBuilder().appendSuper(super.equals(object))
        .append(street2, rhs.street2)
        .append(street1, rhs.street1)
        .append(puName, rhs.puName)
        .append(amadeusVersion, rhs.amadeusVersion)
        .append(zipCode, rhs.zipCode)
        .append(expireDate, rhs.expireDate)
        .append(town, rhs.town)
        .append(name1, rhs.name1)
        .append(name2, rhs.name2)
        .append(country, rhs.country);

    return builder.isEquals();
  }

  @Override
  public int hashCode() {
    // Must use the same fields as equals so equal organizations hash equally.
    final HashCodeBuilder builder = new HashCodeBuilder(882537847, -494996113).appendSuper(super.hashCode())
        .append(street2)
        .append(street1)
        .append(puName)
        .append(amadeusVersion)
        .append(zipCode)
        .append(expireDate)
        .append(town)
        .append(name1)
        .append(name2)
        .append(country);

    return builder.toHashCode();
  }

  /**
   * Returns licence url.
   */
  @Override
  public String getLicenceUrl() {
    return licenceUrl;
  }

  public void setLicenceUrl(String licenceUrl) {
    this.licenceUrl = licenceUrl;
  }

}
