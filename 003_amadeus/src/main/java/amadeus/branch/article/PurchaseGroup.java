/*
 * Declares a domain object that groups purchase articles and returns them as an array.
 */
package amadeus.branch.article;

import amadeus.common.DomainObject;

public interface PurchaseGroup extends DomainObject {

	PurchaseArticle[] getPurchaseArticles();
}
