/*
 * Declares a detail category as a domain object tied to one category.
 */
package amadeus.branch.article;

import amadeus.common.DomainObject;

public interface DetailCategory extends DomainObject {

	Category getCategory();
}
