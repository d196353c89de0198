package amadeus.branch;

import amadeus.common.DomainObject;

import java.util.Collection;

/**
 * A menu card may be assigned to several sites.
 */
public interface MenuCard
	  extends DomainObject {

	  /**
   * Get all sites, that are assigned to this menucard.
   */
  public Collection<Site> getAssignedSites();

	public boolean isBankett();

}
