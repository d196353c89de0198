/*
 * Hibernate entity for the Triggers table, holding a trigger's type and a time string. Its key is
 * an AmadeusPK of id plus organization id. A version column gives optimistic locking, and the
 * organization is resolved through OrganizationProxy from the stored id rather than kept as a
 * reference.
 */
package amadeus.biz.timer.impl;

import amadeus.biz.timer.Trigger;
import amadeus.biz.timer.TriggerType;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "Trigger")
@Table(name = "Triggers")
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Proxy(lazy = false)
public class TriggerImpl implements Trigger {

  private static final long serialVersionUID = 1L;
  
  
  /**
   * Hibernate increments this on each update, and an update made from a stale copy fails.
   */
  @Version
  @Column(name = "version")
  private int version;
  
  
  @Id
  private AmadeusPK pk = new AmadeusPK();
  public int getId() {
    return pk.getId();
  }
  public void setId(int id) {
    pk.setAmadeusId(id);
  }
  public int getOrganizationId() {
    return pk.getAmadeusOrganizationId();
  }
  public Organization getOrganization() {
    return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
  }
  public void setOrganization(Organization org) {
    // A null organization stores a null organization id in the key.
    pk.setAmadeusOrganizationId(org != null ? org.getId() : null);
  }
  

  /**
   * Stored as the constant's name, so renaming a TriggerType constant leaves existing rows
   * unreadable.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "trigger_type")
  private TriggerType type;
  
  
  @Column(name = "trigger_time")
  private String time;
  public String getTime() { return time; }
  public void setTime(String time) { this.time = time; }
  

  @Override
  public TriggerType getType() {
    return type;
  }
  public void setType(TriggerType type) {
    this.type = type;
  }
  
}
