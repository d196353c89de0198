package amadeus.authentication.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.authentication.GlobalAcfConnectionStatus;
import amadeus.common.impl.AmadeusPK;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * This class represents a connection of an ACF, mapped as a JPA entity.
 */
@Entity(name = "GlobalAcfConnection")
@Table(name = "GlobalAcfConnections", catalog = "amadeus")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class GlobalAcfConnectionImpl {

  /**
   * Version number for optimistic locking.
   */
  @Version
  @Column(name = "version")
  private int version;

  /**
   * Primary key.
   */
  @EmbeddedId
  private AmadeusPK pk = new AmadeusPK();

  /**
   * Hibernate increments the version on each update, and an update based on an old version fails.
   * Entries are second-level cached with NONSTRICT_READ_WRITE, so a cached copy may briefly lag
   * behind an update.
   */
  public int getVersion() {
    return this.version;
  }
  
  public void setVersion(int version) {
    this.version = version;
  }
  
  public int getId() {
    return pk.getId();
  }
  
  /**
   * The id and organization id together form the key. The organization id column is also used by
   * the ACF join.
   */
  public void setId(int id) {
    pk.setAmadeusId(id);
  }
  
  public int getOrganizationId() {
    return pk.getAmadeusOrganizationId();
  }
  
  public void setOrganizationId(int organizationId) {
    pk.setAmadeusOrganizationId(organizationId);
  }
  
  /**
   * Id of the ACF on the server-side registry.
   */
  @Column(name = "globalacf_id", nullable = false)
  private int globalAcfId;

  /**
   * The global (server-side) ACF representation of this connection.
   */
  @ManyToOne(fetch = FetchType.EAGER, targetEntity = GlobalAcfImpl.class)
  @JoinColumns({@JoinColumn(name = "globalacf_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private GlobalAcf globalAcf;

  /**
   * Gets the server-side ACF object.
   * 
   * @return The server-side ACF representation.
   */
  public GlobalAcf getGlobalAcf() {
    return this.globalAcf;
  }
  
  /**
   * Sets the global (server-side) ACF object.
   * 
   * @param globalAcf The global ACF representation of the connection.
   */
  public void setGlobalAcf(GlobalAcf globalAcf) {
    // The join columns are neither insertable nor updatable, so globalacf_id is written only
    // through globalAcfId. Its organization comes from the key, not from the ACF. A null ACF
    // throws here.
    this.globalAcfId = globalAcf.getId();
    this.globalAcf = globalAcf;
  }

  /**
   * The status of the connection.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "status")
  private GlobalAcfConnectionStatus status;

  /**
   * Gets the status of the GlobalAcfConnection.
   * 
   * @return The status of the GlobalAcfConnection.
   */
  public GlobalAcfConnectionStatus getStatus() {
    return this.status;
  }
  
  /**
   * Sets the status of the GlobalAcfConnection.
   * 
   * @param status The status.
   */
  public void setStatus(GlobalAcfConnectionStatus status) {
    // Stored as the enum constant's name, so renaming a constant breaks rows that are already
    // stored.
    this.status = status;
  }

  /**
   * Timestamp of the connection's creation.
   */
  @Column(name = "opened")
  private long opened;

  /**
   * Gets the creation timestamp of the GlobalAcfConnection.
   * 
   * @return The creation timestamp of the GlobalAcfConnection.
   */
  public long getOpened() {
    return this.opened;
  }

  /**
   * Sets the creation timestamp of the GlobalAcfConnection.
   * 
   * @param opened The creation timestamp.
   */
  public void setOpened(long opened) {
    this.opened = opened;
  }

  /**
   * Timestamp of the last connection activity.
   */
  @Column(name = "last_activity")
  private long lastActivity;

  /**
   * Gets the last activity of the GlobalAcfConnection.
   * 
   * @return The last activity of the GlobalAcfConnection.
   */
  public long getLastActivity() {
    return this.lastActivity;
  }

  /**
   * Sets the last activity of the GlobalAcfConnection.
   * 
   * @param lastActivity The last activity.
   */
  public void setLastActivity(long lastActivity) {
    this.lastActivity = lastActivity;
  }
}
