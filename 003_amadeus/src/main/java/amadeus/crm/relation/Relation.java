package amadeus.crm.relation;

import amadeus.common.Organization;

import java.io.Serializable;

/**
 * <code>Relation</code> is the "mother class" or super type of all relations
 * created between entities of the <code>amadeus.crm.relation</code> package,
 * e.g. profiles, addresses, etc.<br/>
 */
public interface Relation extends Serializable {
  
  /**
   * The id is unique only within its organization.
   */
  public int            getId();
  public Organization   getOrganization();
  public boolean        isConfirmed();
  public void           setConfirmed(boolean isConfirmed);
  public RelationType   getType();
  
  /**
   * Tells implementations apart without instanceof checks.
   */
  public static enum RelationType {
    PROFILE_ADDRESS_RELATION,
    PROFILE_PROFILE_RELATION
  }
  
}
