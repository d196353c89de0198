/*
 * Declares a gross category whose categories are listed through an application context.
 */
package amadeus.branch.article;

import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;

public interface GrossCategory extends DomainObject {

	Category[] getCategories(ApplicationContext applicationContext);
}
