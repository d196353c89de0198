/*
 * Time-constraint association that also exposes the site it is bound to.
 */
package amadeus.branch.constraints;

import amadeus.branch.Site;

public interface SiteTimeConstraintAssocation extends TimeConstraintAssociation {
	
	public Site getSite();

}
