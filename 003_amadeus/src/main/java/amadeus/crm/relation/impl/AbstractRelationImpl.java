/*
 * Holds the state that relation entities share: a composite primary key of relation id and
 * organization id, and a confirmed flag. With @MappedSuperclass these fields become columns in
 * each subclass's own table. The organization is not kept as an object; each call resolves it from
 * the stored id through OrganizationProxy.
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

  private static final long serialVersionUID = 1L;

  /**
   * yes_no stores the flag as a Y or N character rather than a numeric column.
   */
  @Type(type = "yes_no")
  @Column(name = "confirmed")
  private boolean        confirmed;

  @Id
  private final AmadeusPK pk = new AmadeusPK();

  public AbstractRelationImpl() {}

  @Override
  public int getId() {
    return pk.getId();
  }

  public void setId(int id) {
    pk.setAmadeusId(id);
  }

  @Override
  public Organization getOrganization() {
    return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
  }

  public void setOrganization(Organization organization) {
    // Passing null stores a null organization id in the key.
    pk.setAmadeusOrganizationId(organization != null ? organization.getId() : null);
  }

  @Override
  public boolean isConfirmed() {
    return confirmed;
  }

  @Override
  public void setConfirmed(boolean isConfirmed) {
    confirmed = isConfirmed;
  }
}
