package amadeus.common.impl;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite key of the per-organization entities: the id and the id of the organization that
 * owns the row (columns id and organization_id). A new key has the id Integer.MIN_VALUE, which
 * the DAOs read as "no id yet".
 */
@Embeddable
public class AmadeusPK implements Serializable {

  private static final long serialVersionUID = 1L;

  @Column(name = "id", nullable = false)
  private Integer amadeusId = Integer.MIN_VALUE;

  @Column(name = "organization_id", nullable = false)
  private Integer amadeusOrganizationId;

  public AmadeusPK() {
  }

  public AmadeusPK(Integer amadeusId, Integer amadeusOrganizationId) {
    this.amadeusId = amadeusId;
    this.amadeusOrganizationId = amadeusOrganizationId;
  }

  /**
   * Same field as getAmadeusId.
   */
  public Integer getId() {
    return amadeusId;
  }

  public Integer getAmadeusId() {
    return amadeusId;
  }

  public void setAmadeusId(Integer amadeusId) {
    this.amadeusId = amadeusId;
  }

  public Integer getAmadeusOrganizationId() {
    return amadeusOrganizationId;
  }

  public void setAmadeusOrganizationId(Integer amadeusOrganizationId) {
    this.amadeusOrganizationId = amadeusOrganizationId;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof AmadeusPK)) return false;
    AmadeusPK other = (AmadeusPK) obj;
    // A null part equals only a null part.
    return (amadeusId == null ? other.amadeusId == null : amadeusId.equals(other.amadeusId))
        && (amadeusOrganizationId == null ? other.amadeusOrganizationId == null
            : amadeusOrganizationId.equals(other.amadeusOrganizationId));
  }

  @Override
  public int hashCode() {
    // Consistent with equals; a null part counts as 0. Example: id 5, organization 2 gives 31*5+2
    // = 157.
    return 31 * (amadeusId == null ? 0 : amadeusId.hashCode())
        + (amadeusOrganizationId == null ? 0 : amadeusOrganizationId.hashCode());
  }

  @Override
  public String toString() {
    // Organization first, for example "2/5"; a new key shows its id as -2147483648.
    return amadeusOrganizationId + "/" + amadeusId;
  }
}
