/*
 * Persists a profile-address relation as plain columns: each end is stored as an enum type name
 * plus an id, not as a foreign key, and the loaded objects sit in transient fields. setProfile and
 * setAddress fill both the cached object and its columns. getProfile and getAddress read the
 * columns back through a DAO that ApplicationController looks up by name, and they cache the
 * result for later calls. Roles live in a join table keyed on both relation and role, and new or
 * changed roles are persisted or merged together with the relation.
 */
package amadeus.crm.relation.impl;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.crm.address.Address;
import amadeus.crm.address.PostalAddress;
import amadeus.crm.definitions.Language;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.Profile;
import amadeus.crm.relation.ProfileAddressRelation;
import amadeus.crm.relation.Relation;
import amadeus.crm.role.RelationRole;
import amadeus.crm.role.relation.RelationRoleImpl;

import java.util.Collection;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "ProfileAddressRelation")
@Table(name = "ProfileAddressRelations")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class ProfileAddressRelationImpl extends AbstractRelationImpl implements ProfileAddressRelation {

  private static final long serialVersionUID = 1L;

  /**
   * Stored as the enum name string, which is why the manager's queries compare it with
   * ProfileType.name().
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "profile_type")
  private Profile.ProfileType                     profileType;
  @Column(name = "profile_id")
  private Integer                                 profileId;
  /**
   * Not persisted, so it is null after a load from the database until getProfile fills it.
   */
  @Transient
  private Profile                                 profile;
  @Enumerated(EnumType.STRING)
  @Column(name = "address_type")
  private Address.AddressType                     addressType;
  @Column(name = "address_id")
  private Integer                                 addressId;
  @Transient
  private Address                                 address;
  /**
   * Each side of the join has two columns, an id and an organization, to match the two-part keys
   * of relations and roles.
   */
  @ManyToMany(targetEntity = RelationRoleImpl.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
  @JoinTable(name = "RelationRoles_ProfileAddressRelations",
             joinColumns = {@JoinColumn(name = "relation_id"), @JoinColumn(name = "organization2_id")},
             inverseJoinColumns = {@JoinColumn(name = "role_id"), @JoinColumn(name = "organization1_id")})
  private Collection <RelationRole>               roles;
  /**
   * Mapped as not nullable, so a relation needs a primary language before it is written; the
   * secondary language may stay null.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "primary_language", nullable = false)
  private Language                                primaryLanguage;
  @Enumerated(EnumType.STRING)
  @Column(name = "secondary_language", nullable = true)
  private Language                                secondaryLanguage;

  public ProfileAddressRelationImpl() {

  }

  @Override
  public Relation.RelationType getType() {
    return Relation.RelationType.PROFILE_ADDRESS_RELATION;
  }

  @Override
  public Address getAddress(ApplicationContext appctx) {
    // Loads only when nothing is cached. addressType must be set, because switching on a null enum
    // throws NullPointerException. For example, a row with address_type POSTAL and address_id 7
    // reads PostalAddress 7 from PostalAddressDao once and returns the cached object on later
    // calls.
    if (address == null)
      switch (addressType) {
        case POSTAL:
          address = (PostalAddress) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(
                  appctx, "PostalAddressDao")).read(appctx, addressId);
          break;
        // Address types other than POSTAL are not loaded, so the method returns null for them.
        default:
          break;
      }
    return address;
  }

  public void setAddress(Address address) {
    this.address = address;
    // Passing null also clears the stored id and type, so the row then points at no address.
    this.addressId = address != null ? address.getId() : null;
    this.addressType = address != null ? address.getType() : null;
  }

  @Override
  public Profile getProfile(ApplicationContext appctx) {
    // Follows the same lazy pattern as getAddress: profileType must be set, and the profile is
    // read once through NaturalPersonDao and then cached.
    if (profile == null)
      switch (profileType) {
        case NATURAL_PERSON:
          profile = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(
                  appctx, "NaturalPersonDao")).read(appctx, profileId);
          break;
        // Any profile type other than NATURAL_PERSON yields null.
        default:
          break;
      }
    return profile;
  }

  public void setProfile(Profile profile) {
    this.profile = profile;
    this.profileId = profile != null ? profile.getId() : null;
    this.profileType = profile != null ? profile.getType() : null;
  }

  @Override
  public Collection <RelationRole> getRoles() {
    // Created on first access. The method returns the relation's own collection, so anything a
    // caller adds becomes part of the relation.
    if (roles == null) roles = new Vector <RelationRole>();
    return roles;
  }

  @Override
  public Language getPrimaryLanguage() {
    return primaryLanguage;
  }

  @Override
  public void setPrimaryLanguage(Language language) {
    this.primaryLanguage = language;
  }

  @Override
  public Language getSecondaryLanguage() {
    return secondaryLanguage;
  }

  @Override
  public void setSecondaryLanguage(Language language) {
    this.secondaryLanguage = language;
  }

}
